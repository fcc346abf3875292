/*
 * Base API exception carrying a mandatory response payload and defaulting to 500; subclasses
 * override only the status.
 */
package com.cyderel.web.rest;

import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

import java.util.Objects;

public class DefaultApiException extends Exception implements ApiException {

  private static final long serialVersionUID = 1991324820796993872L;

  private final DefaultPayload payload;

  public DefaultApiException(DefaultPayload payload) {
    // A null payload fails here with NullPointerException. No message is passed to Exception, so
    // getMessage() returns null.
    Objects.requireNonNull(payload);
    this.payload = payload;
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.INTERNAL_SERVER_ERROR;
  }

  public Object getTrace() {
    return payload.getTrace();
  }

  @Override
  public DefaultPayload getPayload() {
    return payload;
  }
}
