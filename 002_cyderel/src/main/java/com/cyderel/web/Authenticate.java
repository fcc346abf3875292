/*
 * Name-binding annotation that ties resources to AuthFilter; type picks the scheme and defaults to
 * BEARER.
 */
package com.cyderel.web;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Authenticate {
	AuthenticationType type() default AuthenticationType.BEARER;
}
