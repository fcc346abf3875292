/*
 * Checked exception for realm failures, carrying a message, a wrapped cause, or both.
 */
package com.cyderel.ext.realm;

public class UserRealmException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserRealmException(String msg) {
		super(msg);
	}

	public UserRealmException(Exception cause) {
		super(cause);
	}

	public UserRealmException(String msg, Exception cause) {
		super(msg, cause);
	}
}
