/*
 * Checks a subject against caller-supplied context and returns the findings as a ValidationReport.
 */
package com.cyderel.common.validation;

public interface Validator<T, CONTEXT> {

	ValidationReport validate(T subject, CONTEXT context);
}
