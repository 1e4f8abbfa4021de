package com.zoho.postgres.password;

import com.zoho.postgres.migrate.MigrationConfig;

/**
 * Returns the superuser password kept in the source params under superuser_pass, or null when
 * it is absent.
 */
public class DefaultPasswordProvider implements PasswordProvider {

    @Override
    public String getPassword(MigrationConfig migrationConfig, String userName) {
        return migrationConfig.getSrcDbParams().getProperty("superuser_pass");
    }
}
