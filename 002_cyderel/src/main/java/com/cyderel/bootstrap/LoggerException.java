/*
 * Checked exception that only wraps a cause and takes no message of its own.
 */
package com.cyderel.bootstrap;

/**
 * Logger Exception
 */
public class LoggerException extends Exception {

    private static final long serialVersionUID = 708192223112395743L;

    public LoggerException(Exception cause) {
        super(cause);
    }

}
