/*
 * Builds INSERT, DELETE-by-key and SELECT-all statements from the table layout TableManager gives
 * for an entity or class. Table and column names go into the SQL text, while values go into args
 * in the same order as the "?" marks.
 */
package com.transsion.queue.database.local.database;

import com.transsion.queue.database.local.database.bean.ColumnInfo;
import com.transsion.queue.database.local.database.bean.TableInfo;
import com.transsion.queue.database.local.database.manager.TableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement with its values kept apart, to be bound as parameters by SqlManager.
 */
public class SqlBuilder {
    private final String sql;
    /**
     * Same order as the "?" marks in sql; empty when the statement has none.
     */
    private final Object[] args;

    private SqlBuilder(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * An auto-increment key is left for SQLite to fill; any other key is stored as given.
     */
    public static SqlBuilder buildInsert(Object entity) {
        TableInfo info = TableManager.getEntityTable(entity);
        List<ColumnInfo> columns = new ArrayList<>();
        // A non-auto-increment key comes first, then the other columns in getColumns' iteration
        // order, e.g. key id with name and age gives "(id, name, age) VALUES (?, ?, ?)".
        if (!info.getPrimaryColumn().isAutoIncrement()) {
            columns.add(info.getPrimaryColumn());
        }
        columns.addAll(info.getColumns().values());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[columns.size()];
        try {
            for (int i = 0; i < columns.size(); i++) {
                names.append(i == 0 ? "" : ", ").append(columns.get(i).getName());
                marks.append(i == 0 ? "?" : ", ?");
                // Values are read from the entity's fields by reflection; a field that can't be
                // accessed stops the build with IllegalArgumentException.
                args[i] = columns.get(i).getValue(entity);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return new SqlBuilder("INSERT INTO " + info.getTableName() + " (" + names + ") VALUES (" + marks + ")", args);
    }

    public static SqlBuilder buildDeleteByKey(Class<?> clazz, String key) {
        TableInfo info = TableManager.getTableInfo(clazz);
        // The key is bound as a string, whatever the key column's type.
        return new SqlBuilder("DELETE FROM " + info.getTableName() + " WHERE " + info.getPrimaryColumn().getName() + " = ?", new Object[]{key});
    }

    public static SqlBuilder buildQueryAll(Class<?> clazz) {
        // No args, because this statement has no "?" marks.
        return new SqlBuilder("SELECT * FROM " + TableManager.getTableInfo(clazz).getTableName(), new Object[0]);
    }
}
