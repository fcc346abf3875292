/*
 * Unchecked exception carrying only a message; getServerInfo throws it when the server isn't
 * running.
 */
package com.cyderel.bootstrap;

/**
 * Server not ready exception
 */
public class ServerNotReadyException extends RuntimeException {

    private static final long serialVersionUID = -514734389201353253L;

    public ServerNotReadyException(String msg) {
        super(msg);
    }

}
