/*
 * Stand-in for the server framework's database adapter interface: only the members the
 * migration calls.
 */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface DBAdapter {

    /** The parts of a JDBC URL under Server, Port and DBName. */
    Properties splitConnectionURL(String url);

    void initialize(Properties dbProps);

    Properties getDBProps();

    /** Starts the server of db.home/data on the port of the URL. */
    void startDB(String url, String userName, String password) throws Exception;

    void shutDownDB(String url, String userName, String password) throws Exception;

    /** Creates the database the URL names, unless it exists. */
    void createDB(String url, String userName, String password) throws SQLException;

    void prepareDatabase(Connection connection) throws SQLException;

    void validateVersion(Connection connection) throws SQLException;

    /** The tables of the connection's schema, in a list the caller may change. */
    List<String> getTables(Connection connection) throws SQLException;

    SQLGenerator getSQLGenerator();
}
