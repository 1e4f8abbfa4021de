package com.zoho.postgres.migrate;

import java.util.Properties;

/**
 * Checks the migrated database against the old one; false fails the migration.
 */
public interface PostgreSQLSanity {
    boolean testSanity(Properties srcDbParams, Properties destDbParams) throws Exception;
}
