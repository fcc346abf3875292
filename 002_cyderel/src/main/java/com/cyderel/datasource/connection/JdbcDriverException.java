/*
 * Driver-loading failure, built from either a wrapped exception or a message.
 */
package com.cyderel.datasource.connection;

public class JdbcDriverException extends DriverException {

	private static final long serialVersionUID = 3803093570658105992L;

	public JdbcDriverException(Exception e) {
		super(e);
	}

	public JdbcDriverException(String msg) {
		super(msg);
	}

}
