/*
 * The stage of a run kept in MigrationStatus, of which VERIFYING is the only one.
 */
package com.zoho.postgres.migrate;

public enum MigrationState {
    VERIFYING
}
