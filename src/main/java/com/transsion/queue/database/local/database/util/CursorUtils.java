/*
 * Turns SQLite query cursors into results: lists of entity objects filled by reflection from table
 * column metadata, or the first column of the first row as a string or a long. parseList always
 * closes the cursor it is given, and getFirstString closes it once it has rows, so a cursor should
 * not be reused after it is passed in. parseList throws on any mapping failure, while
 * getFirstString logs the failure and returns null.
 */
package com.transsion.queue.database.local.database.util;

import android.database.Cursor;

import com.transsion.queue.database.local.database.bean.ColumnInfo;
import com.transsion.queue.database.local.database.bean.TableInfo;
import com.transsion.queue.database.local.database.log.DbLog;
import com.transsion.queue.database.local.database.manager.TableManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CursorUtils {

    /**
     * True only for a non-null cursor with at least one row, and used as the guard before every
     * read below.
     */
    public static boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    /**
     * Skips null or already-closed cursors, so it can be called more than once on the same cursor.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 将查询结果对象集parse成java对象集
     *
     * @param cursor 查询结果游标
     * @param clazz  结果对象集合对应的Java类对象
     * @param <T>    Java对象类型
     */
    public static <T> List<T> parseList(Cursor cursor, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        // A null or empty cursor returns an empty list; the cursor is closed either way.
        if (!hasRows(cursor)) {
            closeCursor(cursor);
            return list;
        }
        // The row count is read once, and each row is then visited by absolute position from 0 to
        // count - 1.
        long count = cursor.getCount();
        TableInfo tableInfo = TableManager.getTableInfo(clazz);
        LinkedHashMap<String, ColumnInfo> columnMap = tableInfo.getColumns();
        ColumnInfo primaryColumnInfo = tableInfo.getPrimaryColumn();
        try {
            for (int i = 0; i < count; i++) {
                //将游标移动到指定的索引位置
                cursor.moveToPosition(i);
                //反射生成实例
                T result = clazz.newInstance();
                // The primary key is set first, then each column in the map's insertion order;
                // each ColumnInfo reads its own value from the current row into the new instance.
                primaryColumnInfo.setValue(result, cursor);
                for (String key : columnMap.keySet()) {
                    columnMap.get(key).setValue(result, cursor);
                }
                list.add(result);
            }
        } catch (Exception e) {
            DbLog.error("解析查询结果集出错", e);
            // Any reflection or read failure is logged and rethrown unchecked, and the finally
            // block still closes the cursor.
            throw new IllegalArgumentException(e);
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    public static long getLong(Cursor cursor) {
        String result = getFirstString(cursor);
        if (result == null) {
            result = "0";
        }
        // A missing value counts as 0, for example an empty cursor gives 0L; a non-numeric first
        // column makes parseLong throw NumberFormatException.
        return Long.parseLong(result);
    }

    public static String getFirstString(Cursor cursor) {
        if (!hasRows(cursor)) {
            return null;
        }
        String result = null;
        try {
            //将游标移动到第一行
            cursor.moveToFirst();
            result = cursor.getString(0);
        } catch (Exception e) {
            // A read failure is only logged, so the caller gets null just as for an empty cursor.
            DbLog.error("解析实体类第一列结果出错", e);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }
}
