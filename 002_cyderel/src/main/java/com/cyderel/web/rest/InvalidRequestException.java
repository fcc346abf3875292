/*
 * Signals a malformed request, answered with 400 Bad Request; the string constructor wraps the
 * text in a plain payload.
 */
package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

public class InvalidRequestException extends DefaultApiException {
  private static final long serialVersionUID = -6494588107816963595L;

  public InvalidRequestException(String msg) {
    this(new DefaultPayload(msg));
  }

  public InvalidRequestException(DefaultPayload payload) {
    super(payload);
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.BAD_REQUEST;
  }
}
