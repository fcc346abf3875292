/*
 * Unchecked exception for access-control failures, carrying only a message.
 */
package com.cyderel.query.security;

public class AccessControlException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AccessControlException(String msg) {
        super(msg);
    }
}
