/*
 * Stand-in for the server framework's PostgreSQL SQL generator: names stay as given, so
 * PostgreSQL folds them to lower case, and encrypted columns use pgcrypto with the stand-in
 * framework's key.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.Column;

public class PostgresSQLGenerator implements SQLGenerator {

    static final String CRYPT_KEY = "'stand-in-framework-key'";

    @Override
    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    @Override
    public String getDBSpecificEncryptionString(Column column, String value) {
        return "pgp_sym_encrypt(" + value + ", " + CRYPT_KEY + ")";
    }

    @Override
    public String getDBSpecificDecryptionString(Column column, String columnName) {
        return "pgp_sym_decrypt(" + columnName + ", " + CRYPT_KEY + ")";
    }
}
