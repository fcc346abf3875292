/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package com.cyderel.cluster;

public class InvalidStateUpdateException extends RuntimeException {
	private static final long serialVersionUID = 7333426316895274081L;

	public InvalidStateUpdateException(String msg) {
		super(msg);
	}
}
