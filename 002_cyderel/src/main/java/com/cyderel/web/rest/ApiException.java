package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

/**
 * Standard interface describing server generated exception. The requestor will generally see some
 * or all information elements.
 * 
 */
public interface ApiException {

  DefaultPayload getPayload();

  Response.StatusType getHttpStatusCode();
}
