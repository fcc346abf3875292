/*
 * Runtime-retained marker, with no attributes, for fields and parameters whose value must not be
 * null.
 */
package com.cyderel.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredNotNull {}
