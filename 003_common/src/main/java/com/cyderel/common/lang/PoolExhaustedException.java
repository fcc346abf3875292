/*
 * Unchecked exception that carries only a message.
 */
package com.cyderel.common.lang;

public class PoolExhaustedException extends RuntimeException {

	private static final long serialVersionUID = 7514451796457174344L;

	public PoolExhaustedException(String msg) {
		super(msg);
	}
}
