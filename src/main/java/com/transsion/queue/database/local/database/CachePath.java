/*
 * Holds, in a shared static field, the directory chosen by init: the app's external cache
 * directory when the flag is set, otherwise its internal cache directory.
 */
package com.transsion.queue.database.local.database;

import android.content.Context;
import android.os.Environment;

public class CachePath {
    public static String path = "";

    public static void init(boolean isHasSDCard, Context mContext) {
        if (isHasSDCard) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory().getPath();
            }
            path = mContext.getExternalCacheDir().getAbsolutePath();
        } else {
            path = mContext.getCacheDir().getAbsolutePath();
        }
    }
}
