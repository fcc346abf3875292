/*
 * Signals an action refused to an authenticated user, answered with 405 Method Not Allowed and a
 * payload tagged OPERATION_DENIED.
 */
package com.cyderel.web.rest;

import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

/**
 * Exception signaled when a unauthorized action is done by authenticated user
 * 
 */
public class OperationNotAllowedException extends DefaultApiException {

  private static final long serialVersionUID = 1L;

  public OperationNotAllowedException(String msg) {
    // The message is paired with OPERATION_DENIED, whose text is only the "%s" placeholder for it.
    super(new DefaultPayload(ResponseCode.OPERATION_DENIED, msg));
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.METHOD_NOT_ALLOWED;
  }

}
