/*
 * Writes an error and its stack trace to logcat under the tag DbLog.
 */
package com.transsion.queue.database.local.database.log;

import android.util.Log;

public class DbLog {
    public static void error(String message, Exception e) {
        Log.e("DbLog", message, e);
    }
}
