/*
 * Turns any Throwable that reaches the JAX-RS runtime into a response. ApiException types are
 * checked first and supply their own status and payload.
 */
package com.cyderel.web.rest;

import com.cyderel.common.util.StringUtil;
import com.cyderel.web.rest.response.DefaultPayload;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class ResponseExceptionResolver implements ExceptionMapper<Throwable> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResponseExceptionResolver.class);

  private static final String MSG = "Something went wrong on server; please try later";

  @Override
  public Response toResponse(Throwable t) {
    if (t instanceof ApiException) {
      ApiException apiException = (ApiException) t;
      return Response.status(apiException.getHttpStatusCode()).entity(apiException.getPayload()).build();
    } else if (t instanceof WebApplicationException) {
      // A WebApplicationException already carries a built response, which is passed on unchanged.
      return ((WebApplicationException) t).getResponse();
    } else {
      LOGGER.error("Unexpected Exception", t);

      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
          .entity(new DefaultPayload(getMessage(t))).build();
    }
  }

  private String getMessage(Throwable t) {
    // A blank or null message, as a bare NullPointerException has, falls back to the generic MSG
    // text.
    return StringUtil.isBlank(t.getMessage()) ? MSG : t.getMessage();
  }
}
