/*
 * Checked exception that carries only a message and takes no cause.
 */
package com.cyderel.bootstrap;

public class LogConfigurationError extends Exception {

    private static final long serialVersionUID = -958478850551292053L;

    public LogConfigurationError(String msg) {
        super(msg);
    }

}
