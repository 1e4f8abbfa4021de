/*
 * Stand-in for the server framework's data source plug-in: the PostgreSQL driver's own
 * DataSource for the url, username and password of the params.
 */
package com.adventnet.ds;

import org.postgresql.ds.PGSimpleDataSource;

import java.util.Properties;

import javax.sql.DataSource;

public class DefaultDataSourcePlugIn {

    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

    public DefaultDataSourcePlugIn(Properties dbParams) {
        dataSource.setUrl(dbParams.getProperty("url"));
        dataSource.setUser(dbParams.getProperty("username"));
        dataSource.setPassword(dbParams.getProperty("password"));
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
