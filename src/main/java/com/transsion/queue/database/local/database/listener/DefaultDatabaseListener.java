/*
 * A DatabaseListener whose creation and upgrade hooks do nothing, so no table is made or changed
 * at either point.
 */
package com.transsion.queue.database.local.database.listener;

import android.database.sqlite.SQLiteDatabase;

/**
 * Does nothing: tables are created on first use by TableManager.
 */
public class DefaultDatabaseListener implements DatabaseListener {
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
