/*
 * Signals a missing resource, answered with 404 Not Found; the string constructor pairs
 * RESOURCE_NOT_FOUND, "%s not found", with the entity name.
 */
package com.cyderel.web.rest;

import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.core.Response;

/**
 * Exception signaled when a non existing resource is being fetched/updated
 * 
 */
public class ResourceNotFoundException extends DefaultApiException {

  private static final long serialVersionUID = 8532276420644403464L;

  public ResourceNotFoundException(DefaultPayload payload) {
    super(payload);
  }

  public ResourceNotFoundException(String entityName) {
    // Resource constants can be passed here, such as Resource.WIDGET.
    this(new DefaultPayload(ResponseCode.RESOURCE_NOT_FOUND, entityName));
  }

  @Override
  public Response.StatusType getHttpStatusCode() {
    return Response.Status.NOT_FOUND;
  }
}
