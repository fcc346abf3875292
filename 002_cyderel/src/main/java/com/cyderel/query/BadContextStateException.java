/*
 * Checked exception that signals a context in a bad state, built either from a cause or from a
 * message.
 */
package com.cyderel.query;

public class BadContextStateException extends Exception {

	private static final long serialVersionUID = 6030473961994640353L;

	public BadContextStateException(Exception er) {
        super(er);
    }

    public BadContextStateException(String msg) {
        super(msg);
    }
}
