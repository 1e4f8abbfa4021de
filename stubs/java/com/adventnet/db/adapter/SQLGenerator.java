/*
 * Stand-in for the server framework's SQL generator: only the members the migration calls.
 */
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;

public interface SQLGenerator {

    String getDBSpecificTableName(String tableName);

    String getDBSpecificColumnName(String columnName);

    /** An SQL expression that encrypts the value, itself an SQL expression, for the column. */
    String getDBSpecificEncryptionString(Column column, String value);

    /** An SQL expression that decrypts the column. */
    String getDBSpecificDecryptionString(Column column, String columnName);
}
