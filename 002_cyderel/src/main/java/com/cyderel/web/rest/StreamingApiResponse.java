/*
 * Abstract response that subclasses stream by implementing StreamingOutput's write method.
 */
package com.cyderel.web.rest;

import jakarta.ws.rs.core.StreamingOutput;

public abstract class StreamingApiResponse extends ApiResponse implements StreamingOutput {

  public StreamingApiResponse(ApiResponseHeader header) {
    super(header);
  }
}
