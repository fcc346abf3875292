/*
 * API exception for database failures, answered with the status held in
 * CyderelHttpCode.UNPROCESSABLE_ENTITY instead of the inherited 500.
 */
package com.cyderel.web.rest;

import com.cyderel.web.CyderelHttpCode;
import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

public class DatabaseException extends DefaultApiException {

  private static final long serialVersionUID = -1036389576398732040L;

  public DatabaseException(DefaultPayload payload) {
    super(payload);
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return CyderelHttpCode.UNPROCESSABLE_ENTITY;
  }
}
