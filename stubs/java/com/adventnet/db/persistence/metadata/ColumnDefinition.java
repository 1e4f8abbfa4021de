/*
 * Stand-in for the server framework's column definition: only the members the migration calls.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private String columnName;
    private String dataType;

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
