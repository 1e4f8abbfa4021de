/*
 * Stand-in for the server framework's persistence initializer: only the members the migration
 * calls.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.util.Properties;

public class PersistenceInitializer {

    /** A PostgreSQL adapter initialized with the params. */
    public static DBAdapter createDBAdapter(Properties dbParams) {
        DBAdapter dbAdapter = new PostgresDBAdapter();
        dbAdapter.initialize(dbParams);
        return dbAdapter;
    }

    /** The plug-in class named, built from the params. */
    public static DefaultDataSourcePlugIn createDataSourcePlugIn(String plugInClass, Properties dbParams) throws Exception {
        return (DefaultDataSourcePlugIn) Class.forName(plugInClass).getConstructor(Properties.class).newInstance(dbParams);
    }
}
