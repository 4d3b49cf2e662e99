/*
 * Thin wrapper over one SQLiteDatabase: execute runs statements such as TableManager's CREATE
 * TABLE, insert binds each argument by type, delete passes the arguments to execSQL, and query
 * converts them all to strings for rawQuery.
 */
package com.transsion.queue.database.local.database.manager;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.transsion.queue.database.local.database.SqlBuilder;
import com.transsion.queue.database.local.database.log.DbLog;

/**
 * Runs SqlBuilder statements on one database, their values bound as parameters.
 */
public class SqlManager {
    private final SQLiteDatabase database;

    public SqlManager(SQLiteDatabase database) {
        this.database = database;
    }

    public void execute(String sql) {
        database.execSQL(sql);
    }

    /**
     * Returns the new row id, or -1 when the row was not stored.
     */
    public long insert(SqlBuilder statement) {
        SQLiteStatement compiled = database.compileStatement(statement.getSql());
        try {
            Object[] args = statement.getArgs();
            // Placeholders are 1-based, hence i + 1; Long and Integer bind as integers, null binds
            // as NULL, and anything else binds as its toString text.
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    compiled.bindNull(i + 1);
                } else if (args[i] instanceof Long || args[i] instanceof Integer) {
                    compiled.bindLong(i + 1, ((Number) args[i]).longValue());
                } else {
                    compiled.bindString(i + 1, args[i].toString());
                }
            }
            return compiled.executeInsert();
        } catch (SQLException e) {
            DbLog.error("insert", e);
            return -1;
        } finally {
            // Closed on every path, including the -1 return, so the compiled statement is never
            // left open.
            compiled.close();
        }
    }

    public void delete(SqlBuilder statement) {
        database.execSQL(statement.getSql(), statement.getArgs());
    }

    public Cursor query(SqlBuilder statement) {
        Object[] args = statement.getArgs();
        // rawQuery takes only string arguments, so every value, numbers included, is passed as its
        // String.valueOf text.
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return database.rawQuery(statement.getSql(), strings);
    }
}
