/*
 * Pairs each response outcome with a message text; codes whose text is only "%s" or holds "%s"
 * expect a detail from the caller, as ResourceNotFoundException does by passing an entity name
 * with RESOURCE_NOT_FOUND.
 */
package com.cyderel.web;

/**
 * A standard set of response messages/error codes
 * 
 */
public enum ResponseCode {
  SYNTAX_ERROR("%s"),
  OPERATION_SUCCESSFUL("Successful"),
  OPERATION_FAILED("%s"),
  OPERATION_DENIED("%s"),
  OPERATION_NOT_ALLOWED("%s"),
  MISSING_AUTH_INFO("Insufficient authorization info"),
  INVALID_AUTH_HEADER("Failed to extract credentials from auth header"),
  INVALID_CREDENTIALS("Invalid Credentials"),
  INSUFFICIENT_PRIVILEGE("User does not have enough permissions"),
  INCORRECT_SESSION_INFO("Incorrect session info"),
  INVALID_REQUEST("Request validation failed"),
  INVALID_HOST_ADDRESS("Host adress is invalid"),
  RESOURCE_NOT_FOUND("%s not found"),
  CONNECTION_NOT_FOUND("Connection with key %s not found"),
  BAD_CONTEXT_STATE("SQL Execution context is in bad state");

  /**
   * Set once by the constructor and returned unchanged by val().
   */
  private String val;

  private ResponseCode(String msg) {
    val = msg;
  }

  public String val() {
    return val;
  }
}
