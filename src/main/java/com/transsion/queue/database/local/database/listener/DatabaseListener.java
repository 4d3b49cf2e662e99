/*
 * Callbacks for a database's creation and version upgrade, each given the open SQLiteDatabase.
 */
package com.transsion.queue.database.local.database.listener;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseListener {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
