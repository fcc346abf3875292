package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

/**
 * Exception signaled when an authenticated user is trying to fetch/update certain resource without
 * enough privileges/access rights
 * 
 */
public class InsufficientPrivilegeException extends DefaultApiException {
  private static final long serialVersionUID = -3013855130529149292L;

  public InsufficientPrivilegeException(DefaultPayload payload) {
    super(payload);
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.FORBIDDEN;
  }
}
