package com.zoho.postgres.exception;

/**
 * A step of the migration that failed.
 */
public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
