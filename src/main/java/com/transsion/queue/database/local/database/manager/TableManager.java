/*
 * Builds and caches a TableInfo per record class by reflection, then turns it into a CREATE TABLE
 * IF NOT EXISTS statement run through SqlManager. getTableInfo fills the cache on the first call
 * under the class lock, so later calls for the same class return the same TableInfo. Both
 * createTableIfNotExists overloads and getEntityTable go through getTableInfo.
 */
package com.transsion.queue.database.local.database.manager;

import com.transsion.queue.database.local.database.annotation.Column;
import com.transsion.queue.database.local.database.annotation.PrimaryKey;
import com.transsion.queue.database.local.database.bean.ColumnInfo;
import com.transsion.queue.database.local.database.bean.TableInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a record class once into a TableInfo: the table is named after the class, every public
 * instance field is a column, and the @PrimaryKey field keys the row.
 */
public class TableManager {
    /**
     * Shared by all callers and never cleared; guarded by the synchronized getTableInfo.
     */
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    public static synchronized TableInfo getTableInfo(Class<?> clazz) {
        TableInfo info = tables.get(clazz);
        if (info != null) {
            return info;
        }
        ColumnInfo primary = null;
        LinkedHashMap<String, ColumnInfo> columns = new LinkedHashMap<>();
        for (Field field : clazz.getFields()) {
            // getFields returns public fields, inherited ones included; static ones are skipped so
            // constants never become columns.
            if (Modifier.isStatic(field.getModifiers())) continue;
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            Column column = field.getAnnotation(Column.class);
            if (key != null) {
                // The key column takes no default and is left out of the columns map.
                primary = new ColumnInfo(field, null, key.autoIncrement());
            } else {
                columns.put(field.getName(), new ColumnInfo(field, column == null ? null : column.defaultValue(), false));
            }
        }
        if (primary == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
        }
        info = new TableInfo(clazz.getSimpleName(), primary, columns);
        tables.put(clazz, info);
        return info;
    }

    public static TableInfo getEntityTable(Object entity) {
        return getTableInfo(entity.getClass());
    }

    public static void createTableIfNotExists(SqlManager sqlManager, Object entity) {
        createTableIfNotExists(sqlManager, entity.getClass());
    }

    public static void createTableIfNotExists(SqlManager sqlManager, Class<?> clazz) {
        TableInfo info = getTableInfo(clazz);
        // For example, a class Task with @PrimaryKey(autoIncrement = true) long id, String url and
        // @Column(defaultValue = "NULL") int size gives CREATE TABLE IF NOT EXISTS Task (id
        // INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, size INTEGER DEFAULT NULL), with the
        // columns in map order.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.getTableName())
                .append(" (").append(info.getPrimaryColumn().getName()).append(" INTEGER PRIMARY KEY")
                .append(info.getPrimaryColumn().isAutoIncrement() ? " AUTOINCREMENT" : "");
        for (ColumnInfo column : info.getColumns().values()) {
            sql.append(", ").append(column.getDefinition());
        }
        sqlManager.execute(sql.append(")").toString());
    }
}
