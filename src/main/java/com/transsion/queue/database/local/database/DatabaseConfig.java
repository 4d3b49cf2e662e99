/*
 * Mutable settings for one database: a context, a directory, a file name, a schema version and a
 * listener for create and upgrade callbacks. New configs start from the static defaults and a
 * default listener. The factory restores empty names, empty directories and negative versions from
 * those defaults before opening.
 */
package com.transsion.queue.database.local.database;

import android.content.Context;

import com.transsion.queue.database.local.database.listener.DatabaseListener;
import com.transsion.queue.database.local.database.listener.DefaultDatabaseListener;

/**
 * Desc ：数据库配置对象
 */
public final class DatabaseConfig {
    /**
     * Static and public, so changing these alters the values later configs start from and the
     * fallbacks the factory applies.
     */
    public static String defaultDir = "/TigerDB/";
    public static String defaultName = "Tiger.db";
    public static int defaultVersion = 1;

    private Context context;
    private String dir = defaultDir;
    private String name = defaultName;
    private int version = defaultVersion;
    private DatabaseListener listener;

    public DatabaseConfig(Context context) {
        this.context = context;
        listener = new DefaultDatabaseListener();
    }

    public Context getContext() {
        return context;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public DatabaseListener getListener() {
        return listener;
    }

    public void setListener(DatabaseListener listener) {
        this.listener = listener;
    }
}
