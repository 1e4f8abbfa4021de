package com.zoho.postgres.exception;

/**
 * A migration setting, such as a plug-in class, that cannot be used.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
