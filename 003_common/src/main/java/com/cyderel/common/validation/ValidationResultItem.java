/*
 * Pairs a validation code with a message. toString prints "CODE:message", so a code named
 * MISSING_NAME with the message "required" prints "MISSING_NAME:required".
 */
package com.cyderel.common.validation;

import java.io.Serializable;
import java.util.Objects;

public class ValidationResultItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private ValidationCode code;
	private String message;

	public ValidationResultItem(ValidationCode code, String message) {
		Objects.nonNull(code);
		this.code = code;
		this.message = message;
	}

	public ValidationCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {

		return code.name() + ":" + message;
	}
}
