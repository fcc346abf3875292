/*
 * Signals failed authentication, answered with 401 Unauthorized; the no-argument form uses the
 * fixed "Invalid credential" text.
 */
package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

public class UserAuthFailureException extends DefaultApiException {

  private static final long serialVersionUID = 6382559760979792468L;

  public UserAuthFailureException() {
    super(new DefaultPayload("Invalid credential"));
  }

  public UserAuthFailureException(String msg) {
    super(new DefaultPayload(msg));
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.UNAUTHORIZED;
  }
}
