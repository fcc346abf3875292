/*
 * Names a validation outcome; since enums already define name(), they can implement this directly.
 */
package com.cyderel.common.validation;

public interface ValidationCode {

	String name();
}
