// Stand-in for the maker's core library (com.transsion.core), which no registry serves: it keeps
// the application context and the debug flags that AriesPay.init hands it.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    public static void init(Context context) {
        CoreUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean debug) {
        CoreUtil.debug = debug;
    }

    public static void setLogForceOpen(boolean logForceOpen) {
        CoreUtil.logForceOpen = logForceOpen;
    }
}
