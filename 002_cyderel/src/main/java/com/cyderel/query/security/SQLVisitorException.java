/*
 * Checked failure raised while walking a SQL tree, wrapping a cause or carrying a message.
 */
package com.cyderel.query.security;

public class SQLVisitorException extends Exception{

	private static final long serialVersionUID = 4635512653783961673L;

	public SQLVisitorException(Exception cause) {
		super(cause);
	}
	
	public SQLVisitorException(String msg) {
		super(msg);
	}
}
