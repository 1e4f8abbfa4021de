/*
 * Stand-in for the server framework's PostgreSQL setup: the extensions the framework needs.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SetupPostgresDB {

    public void createExtensions(DBAdapter dbAdapter, String url, String userName, String password) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, userName, password);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
    }
}
