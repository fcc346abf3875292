package com.cyderel.web.rest;

import lombok.Data;

/**
 * Model that captures meta information for an API response
 * 
 */
@Data
public class ApiResponseHeader {
  private boolean stale;
  private long ctime;

  public ApiResponseHeader() {
    this(System.currentTimeMillis(), false);
  }

  public ApiResponseHeader(long ctime, boolean stale) {
    this.ctime = ctime;
    this.stale = stale;
  }
}
