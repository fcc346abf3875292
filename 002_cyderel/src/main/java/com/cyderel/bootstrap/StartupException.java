/*
 * Checked exception for failed bootstrap stages; the Throwable constructor lets bootstrap code
 * wrap anything it catches, errors included.
 */
package com.cyderel.bootstrap;

/**
 * bootstrap stage exception thrown
 */
public class StartupException extends Exception {

    private static final long serialVersionUID = -5259952170677187344L;

    public StartupException(Throwable cause) {
        super(cause);
    }

    public StartupException(String msg) {
        super(msg);
    }

    public StartupException(String msg, Exception cause) {
        super(msg, cause);
    }

}
