/*
 * Finds the current process's name by matching its pid against the running app processes, so
 * callers can tell apart the processes of one app.
 */
package com.transsion.proxy.channel.paynicornh5;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessUtils {

    /**
     * The name of this process, or the package name when the system does not list it.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // The package name is also the default name of an app's main process.
        return context.getApplicationContext().getPackageName();
    }
}
