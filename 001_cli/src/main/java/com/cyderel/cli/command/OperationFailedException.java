/*
 * Checked exception that pairs a message with the cause of a failure.
 */
package com.cyderel.cli.command;

public class OperationFailedException extends Exception {

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
