/*
 * Two access validation codes, usable wherever a ValidationCode is expected.
 */
package com.cyderel.query.security;

import com.cyderel.common.validation.ValidationCode;

public enum AccessValidationCode implements ValidationCode {

    NO_PRIVILEGES_ASSIGNED, INSUFFICIENT_PRIVILEGES

}
