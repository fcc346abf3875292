/*
 * Validation codes for web checks: missing values or a failed constraint.
 */
package com.cyderel.web;

import com.cyderel.common.validation.ValidationCode;

public enum WebValidationCode implements ValidationCode {
  MISSING_VALUES, CONSTRAINT_FAILURE
}
