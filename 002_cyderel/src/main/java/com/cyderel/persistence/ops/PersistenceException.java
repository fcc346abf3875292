/*
 * Checked exception carrying a message, a cause, or both, so callers must catch or declare it.
 */
package com.cyderel.persistence.ops;

/**
 * Checked failure of a store operation.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = -3412775310962245067L;

	public PersistenceException(String msg) {
		super(msg);
	}

	/**
	 * With no message given, getMessage returns the cause's toString, or null for a null cause.
	 */
	public PersistenceException(Throwable cause) {
		super(cause);
	}

	public PersistenceException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
