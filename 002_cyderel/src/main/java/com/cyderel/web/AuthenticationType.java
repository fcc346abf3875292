/*
 * The credential schemes AuthFilter accepts: a bearer JWT, or Basic user and password.
 */
package com.cyderel.web;

public enum AuthenticationType {
	BEARER,
	BASIC;
}
