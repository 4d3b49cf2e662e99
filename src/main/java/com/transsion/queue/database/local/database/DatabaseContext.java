/*
 * Wraps a context so that the SQLite file goes under the app's cache directory, not the default
 * database folder, whenever the config names a directory. The open helper is built on this
 * wrapper, so its path lookups and open calls land here. getDatabasePath joins the cache root, the
 * configured directory and the file name, and creates missing parent folders first.
 */
package com.transsion.queue.database.local.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.transsion.pay.json.StringUtils;

import java.io.File;

/**
 * desc ：获取数据库路径和创建数据库
 */
public class DatabaseContext extends ContextWrapper {
    private DatabaseConfig config;

    public DatabaseContext(Context base, DatabaseConfig config) {
        super(base);
        this.config = config;
    }

    /**
     * Given the file path, creates the folders above it, recursing upward first so that each level
     * is made top-down; the file itself is not created.
     */
    private void ensureDirectory(String dir) {
        String parentPath = parentPath(dir);
        File file = new File(parentPath);
        if (!file.exists()) {
            ensureDirectory(parentPath);
            file.mkdir();
        }
    }

    /**
     * Drops one trailing slash and cuts at the last slash: "/a/b/" gives "/a", "/a" gives "/", and
     * "/" stays "/". A path with no slash makes lastIndexOf return -1, and substring throws.
     */
    public static String parentPath(String path) {
        if (path.equals("/"))
            return path;
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String rs = path.substring(0, path.lastIndexOf("/"));
        if (rs.equals(""))
            rs = "/";
        return rs;
    }

    // 获取数据库的路径
    @Override
    public File getDatabasePath(String name) {
        if (StringUtils.isEmpty(config.getDir())) {
            return super.getDatabasePath(name);
        }
        String rootPath = getRootPath();
        // A dir already under the root is used as it stands; otherwise it is appended to the
        // root. With root "/data/cache" and dir "/TigerDB/", the file is
        // "/data/cache/TigerDB/Tiger.db".
        boolean dirExist = (config.getDir() + "/").startsWith(rootPath + "/");
        String dir;
        if (dirExist) {
            dir = config.getDir();
        } else {
            dir = rootPath + config.getDir();
        }
        if (!config.getDir().endsWith("/"))
            dir += "/";
        String dbPath = dir + config.getName();
        ensureDirectory(dbPath);
        return new File(dbPath);
    }

    // 创建数据库
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        if (StringUtils.isEmpty(config.getDir())) {
            return super.openOrCreateDatabase(name, mode, factory);
        }
        // Mode and cursor factory are ignored, and getDatabasePath builds the path from the
        // config's name rather than the name given here.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    // 创建数据库
    @SuppressLint("NewApi")
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        if (StringUtils.isEmpty(config.getDir())) {
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);
        }
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    public String getRootPath() {
        // Recomputed on every call with the flag false, so the root is always the internal cache
        // directory.
        CachePath.init(false, getApplicationContext());
        Log.i("morstatistics", "rootPath:" + CachePath.path);
        return CachePath.path;
    }
}
