package com.cyderel.datasource.connection;

/**
 * Class for errors with a datasource's JDBC driver
 */
public class DriverException extends Exception {
	private static final long serialVersionUID = 6018372349180520417L;

	public DriverException(Exception cause) {
		super(cause);
	}

	public DriverException(String msg) {
		super(msg);
	}
}
