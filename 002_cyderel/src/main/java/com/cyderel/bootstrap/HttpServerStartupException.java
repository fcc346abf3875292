/*
 * Checked exception for fatal HTTP server startup problems, such as a missing keystore or an
 * out-of-range port; it takes a message, a cause or both.
 */
package com.cyderel.bootstrap;

/**
 * Fatal Http Server startup exception
 */
public class HttpServerStartupException extends Exception {

    private static final long serialVersionUID = 3028095650456015329L;

    public HttpServerStartupException(String msg) {
        super(msg);
    }

    public HttpServerStartupException(Exception cause) {
        super(cause);
    }

    public HttpServerStartupException(String msg, Exception cause) {
        super(msg, cause);
    }

}
