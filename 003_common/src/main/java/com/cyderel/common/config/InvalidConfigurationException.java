/*
 * Unchecked exception thrown by Configuration.getInt and getLong when a stored value has an
 * unusable type.
 */
package com.cyderel.common.config;

public class InvalidConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 9169154344506736326L;

    public InvalidConfigurationException(String msg) {
        super(msg);
    }
}
