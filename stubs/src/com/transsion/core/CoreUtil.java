// Stand-in for the maker's core library (com.transsion.core), which no registry serves: it keeps
// the application context that AriesPay.init hands it; the debug flags change nothing here.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;

    public static void init(Context context) {
        CoreUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean debug) {
    }

    public static void setLogForceOpen(boolean logForceOpen) {
    }
}
