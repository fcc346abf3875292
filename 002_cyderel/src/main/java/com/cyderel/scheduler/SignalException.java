/*
 * Checked exception carrying a message and optionally a cause; SignalGenerator.fetch throws it.
 */
package com.cyderel.scheduler;

public class SignalException extends Exception {

	private static final long serialVersionUID = 4326919229351616478L;

	public SignalException(String msg) {
	super(msg);
    }

    public SignalException(String msg, Exception cause) {
	super(msg, cause);
    }
}
