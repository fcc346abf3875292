/*
 * A checked exception for email-sending failures, built either from a cause or from a message.
 */
package com.cyderel.ext.email;

public class EmailException extends Exception {

	private static final long serialVersionUID = -4914761547319152466L;

	public EmailException(Exception cause) {
		super(cause);
	}

	public EmailException(String msg) {
		super(msg);
	}

}
