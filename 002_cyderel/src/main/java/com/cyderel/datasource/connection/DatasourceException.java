/*
 * Checked exception for datasource-level errors, built from either a cause or a message.
 */
package com.cyderel.datasource.connection;

/**
 * Class for errors with data source
 */
public class DatasourceException extends Exception {
	private static final long serialVersionUID = -5433347562529368448L;
	
	public DatasourceException(Exception cause) {
		super(cause); }
	
	public DatasourceException(String msg) {
		super(msg); }
}
