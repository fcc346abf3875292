/*
 * JAX-RS resource at api/jdbc that passes the raw request body string to JdbcService. It copies
 * the Avatica handler's status code and response string into the HTTP response. Authenticate is
 * set to the BASIC type on this method.
 */
package com.cyderel.web.rest.resource;

import com.cyderel.jdbc.JdbcService;
import com.cyderel.web.Authenticate;
import com.cyderel.web.AuthenticationType;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.calcite.avatica.remote.Handler;

/**
 * The Avatica JSON endpoint for remote JDBC clients (serialization=JSON, authentication=BASIC).
 */
@Path("api/jdbc")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JdbcResource {

	@Inject
	private JdbcService service;

	/** The Avatica client posts its JSON as application/octet-stream. */
	@POST
	@Consumes(MediaType.WILDCARD)
	@Authenticate(type = AuthenticationType.BASIC)
	public Response handle(String request) {
		Handler.HandlerResponse<String> response = service.handle(request);
		// Status and body come straight from the HandlerResponse, so a handler error reaches the
		// client with the handler's own code.
		return Response.status(response.getStatusCode()).entity(response.getResponse()).build();
	}
}
