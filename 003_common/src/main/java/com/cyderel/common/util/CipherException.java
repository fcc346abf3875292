/*
 * Unchecked wrapper that carries a causing exception.
 */
package com.cyderel.common.util;

public class CipherException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	
	public CipherException(Exception cause) {
		super(cause);
	}
}
