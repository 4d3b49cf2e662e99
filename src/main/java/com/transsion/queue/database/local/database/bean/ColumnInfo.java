/*
 * Wraps one reflected field with its optional default, so TableManager can write the column's SQL
 * definition and rows can be copied between entities and cursors through the same field.
 */
package com.transsion.queue.database.local.database.bean;

import android.database.Cursor;

import java.lang.reflect.Field;

/**
 * One public field of a record and the column that stores it.
 */
public class ColumnInfo {
    private final Field field;
    private final String defaultValue;
    private final boolean autoIncrement;

    public ColumnInfo(Field field, String defaultValue, boolean autoIncrement) {
        this.field = field;
        this.defaultValue = defaultValue;
        this.autoIncrement = autoIncrement;
    }

    public String getName() {
        return field.getName();
    }

    public Field getField() {
        return field;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    /**
     * The column definition, e.g. "url TEXT DEFAULT ''"; "NULL" gives DEFAULT NULL.
     */
    public String getDefinition() {
        // Only String maps to TEXT; every other field type is declared INTEGER, including types
        // that setValue(Cursor) later rejects.
        String type = field.getType() == String.class ? "TEXT" : "INTEGER";
        if (defaultValue == null) {
            return getName() + " " + type;
        }
        // For example, a default of it's gives DEFAULT 'it''s', with the quote doubled as SQL
        // requires; only the exact text NULL is left unquoted.
        String value = "NULL".equals(defaultValue) ? "NULL" : "'" + defaultValue.replace("'", "''") + "'";
        return getName() + " " + type + " DEFAULT " + value;
    }

    public Object getValue(Object entity) throws IllegalAccessException {
        return field.get(entity);
    }

    public void setValue(Object entity, Object value) throws IllegalAccessException {
        field.set(entity, value);
    }

    /**
     * Copies this column of the cursor's current row into the entity's field.
     */
    public void setValue(Object entity, Cursor cursor) throws IllegalAccessException {
        // Throws IllegalArgumentException if the cursor has no column named after the field.
        int index = cursor.getColumnIndexOrThrow(getName());
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else {
            throw new IllegalArgumentException("unsupported column type " + type);
        }
    }
}
