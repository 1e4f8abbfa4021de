package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.util.List;

/**
 * Names the tables whose rows are not migrated; they still get their schema, constraints and
 * indexes.
 */
public interface SkipTableHandler {
    List<String> getTablesToSkipData(Connection connection) throws Exception;
}
