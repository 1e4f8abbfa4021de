/*
 * Entry point of a migration, given its whole config and returning its outcome.
 */
package com.zoho.postgres.migrate;

public interface PGMigrate {
    MigrationResult migrate(MigrationConfig migrationConfig);
}
