package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

/**
 * Exception signaled when a connection id does not match any known connection
 * 
 */
public class InvalidConnectionIdException extends DefaultApiException {
  private static final long serialVersionUID = 5886529220334808081L;

  public InvalidConnectionIdException(DefaultPayload payload) {
    super(payload);
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.NOT_FOUND;
  }
}
