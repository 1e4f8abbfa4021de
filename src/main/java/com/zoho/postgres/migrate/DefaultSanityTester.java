/*
 * Checks a migration by opening one connection to each server with the url, username and password
 * params. It then compares count(*) table by table over the list kept in the shared
 * MigrationStatus.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the row count of every migrated table on the old and the new server.
 */
public class DefaultSanityTester implements PostgreSQLSanity {

    private static final Logger LOGGER = Logger.getLogger(DefaultSanityTester.class.getName());

    @Override
    public boolean testSanity(Properties srcDbParams, Properties destDbParams) throws SQLException {
        // The list must have been set by the migration before this call. An empty list passes with
        // no query run.
        List<String> tables = MigrationStatus.getStatus().getTables();
        try (Connection src = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
             Connection dest = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
            for (String table : tables) {
                long oldCount = count(src, table);
                long newCount = count(dest, table);
                // The first mismatch is logged and returns false, and later tables are not
                // counted.
                if (oldCount != newCount) {
                    LOGGER.log(Level.SEVERE, "Row count of {0} differs :: old {1} :: new {2}", new Object[]{table, oldCount, newCount});
                    return false;
                }
            }
        }
        return true;
    }

    private long count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT count(*) FROM \"" + table.replace("\"", "\"\"") + "\"")) {
            // count(*) always yields exactly one row, so a single next() is enough.
            rs.next();
            return rs.getLong(1);
        }
    }
}
