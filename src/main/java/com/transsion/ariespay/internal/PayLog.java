/*
 * One shared logger whose d() writes a debug line to the platform log under a fixed tag.
 */
package com.transsion.ariespay.internal;

import android.util.Log;

/**
 * The pay page's log, under the tag "AriesPay".
 */
public class PayLog {
    public static final PayLog logger = new PayLog();

    public void d(String message) {
        Log.d("AriesPay", message);
    }
}
