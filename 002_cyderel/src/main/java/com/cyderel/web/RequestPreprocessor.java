package com.cyderel.web;

/**
 * Interface for any custom request pre-processing, especially those that can be triggered before
 * entering request processor chain
 *
 */
public interface RequestPreprocessor {

  String QUERY_PARAM_USER_ID = "userid";
  String QUERY_PARAM_SESSION_ID = "sessionid";
}
