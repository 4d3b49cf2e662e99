/*
 * SQLiteOpenHelper built on the path-redirecting context, using the config's name and version and
 * passing create and upgrade callbacks to the config's listener when one is set.
 */
package com.transsion.queue.database.local.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Set only inside onCreate or onUpgrade; once set, getWritableDatabase returns it directly
     * instead of asking the base class again.
     */
    private SQLiteDatabase database = null;
    private DatabaseConfig config;

    public DatabaseOpenHelper(DatabaseConfig config) {
        super(new DatabaseContext(config.getContext(), config), config.getName(), null, config.getVersion());
        this.config = config;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (database != null) {
            return database;
        }
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        if (config.getListener() != null) {
            config.getListener().onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;
        if (config.getListener() != null) {
            config.getListener().onUpgrade(db, oldVersion, newVersion);
        }
    }
}
