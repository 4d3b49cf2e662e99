/*
 * Holder that TableManager builds once per record class; the primary column is kept apart from the
 * map, and the map's order is the order the columns are written in CREATE TABLE.
 */
package com.transsion.queue.database.local.database.bean;

import java.util.LinkedHashMap;

/**
 * A record class's table: its name, the @PrimaryKey column and every other column by name.
 */
public class TableInfo {
    private final String tableName;
    private final ColumnInfo primaryColumn;
    private final LinkedHashMap<String, ColumnInfo> columns;

    public TableInfo(String tableName, ColumnInfo primaryColumn, LinkedHashMap<String, ColumnInfo> columns) {
        this.tableName = tableName;
        this.primaryColumn = primaryColumn;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public LinkedHashMap<String, ColumnInfo> getColumns() {
        return columns;
    }

    public ColumnInfo getPrimaryColumn() {
        return primaryColumn;
    }

    /**
     * Returns the same column as getPrimaryColumn.
     */
    public ColumnInfo getPrimaryKey() {
        return primaryColumn;
    }
}
