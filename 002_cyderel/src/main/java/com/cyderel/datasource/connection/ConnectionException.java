/*
 * Checked exception for connection failures, built from either a cause or a message.
 */
package com.cyderel.datasource.connection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = -779579987923622535L;
	
	public ConnectionException(Exception e) {
		super(e); }
	
	public ConnectionException(String msg) {
		super(msg); }
}
