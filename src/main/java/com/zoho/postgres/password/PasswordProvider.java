package com.zoho.postgres.password;

import com.zoho.postgres.migrate.MigrationConfig;

/**
 * Gives the password of a database user for the migration.
 */
public interface PasswordProvider {
    String getPassword(MigrationConfig migrationConfig, String userName);
}
