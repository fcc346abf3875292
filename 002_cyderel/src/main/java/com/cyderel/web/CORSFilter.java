/*
 * Handles cross-origin requests in two passes. The request filter answers any OPTIONS request that
 * carries an Origin header with an empty 200 at once. The response filter copies the Origin into
 * Access-Control-Allow-Origin on every response to a request that has one. It adds the credential,
 * header and method permissions only for preflights.
 */
package com.cyderel.web;

import com.cyderel.common.util.StringUtil;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class CORSFilter implements ContainerResponseFilter,ContainerRequestFilter{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CORSFilter.class);
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		
		// Aborting means the resource method is not called, but JAX-RS still runs response filters
		// on the aborted response, so the preflight headers below are added to it.
		if(isPreflightRequest(requestContext)) {
			LOGGER.trace("Processing preflight...aborting");
			requestContext.abortWith(Response.ok().build());
			return;
		}
		
	}
	
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		if(StringUtil.isBlank(requestContext.getHeaderString("Origin"))) return;//not a cors request
		// Set the http Origin header to value of Access-Control-Allow-Origin
		responseContext.getHeaders().add("Access-Control-Allow-Origin", requestContext.getHeaderString("Origin"));
		
		if(isPreflightRequest(requestContext)) {
			LOGGER.debug("Adding preflight response headers");
			responseContext.getHeaders().add("Access-Control-Allow-Credentials", "true");
			// Copies back the headers the browser asked permission to send.
			responseContext.getHeaders().add("Access-Control-Allow-Headers", requestContext.getHeaderString("Access-Control-Request-Headers"));
			responseContext.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
		}
	}
	
	private boolean isPreflightRequest(ContainerRequestContext requestContext) {
		//if it has origin header and the method is OPTIONS
		return !StringUtil.isBlank(requestContext.getHeaderString("Origin")) && requestContext.getMethod().equalsIgnoreCase("OPTIONS");
	}
}
