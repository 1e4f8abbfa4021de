/*
 * The outcome that migrate() returns in place of throwing.
 */
package com.zoho.postgres.migrate;

public enum MigrationResult {
    SUCCESS, FAILURE
}
