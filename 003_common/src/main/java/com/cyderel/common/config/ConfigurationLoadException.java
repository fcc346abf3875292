/*
 * Checked exception from Configuration.loadConfigurations when the file is missing, is a
 * directory, cannot be read or is malformed YAML.
 */
package com.cyderel.common.config;

public class ConfigurationLoadException extends Exception {

    private static final long serialVersionUID = 1524447203435360938L;

    public ConfigurationLoadException(String msg) {
        super(msg);
    }

    public ConfigurationLoadException(Exception cause) {
        super(cause);
    }

    public ConfigurationLoadException(String msg, Exception cause) {
        super(msg, cause);
    }
}
