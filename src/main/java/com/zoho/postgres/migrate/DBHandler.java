package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

/**
 * Hooks run on the old and the new server around the data migration; both do nothing by default.
 */
public interface DBHandler {

    default void preHandle(DBAdapter dbAdapter, DataSource dataSource) throws Exception {
    }

    default void postHandle(DBAdapter dbAdapter, DataSource dataSource) throws Exception {
    }
}
