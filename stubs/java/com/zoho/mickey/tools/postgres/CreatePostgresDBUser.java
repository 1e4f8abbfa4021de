/*
 * Stand-in for the server framework's PostgreSQL user creator: the application's login role,
 * allowed to create its database, with its password stored under the server's method.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import org.postgresql.PGConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class CreatePostgresDBUser implements CreateDBUser {

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String userType) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword);
             PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
            exists.setString(1, userName);
            try (ResultSet rs = exists.executeQuery(); Statement statement = connection.createStatement()) {
                if (!rs.next()) {
                    statement.execute("CREATE ROLE \"" + userName.replace("\"", "\"\"") + "\" LOGIN CREATEDB");
                }
            }
            connection.unwrap(PGConnection.class).alterUserPassword(userName, password.toCharArray(), null);
        }
    }
}
