/*
 * Reads the active network from ConnectivityManager and reduces it to one type number. Both checks
 * below build on that number, so a null context, a missing service and an unconnected network all
 * count as no network.
 */
package com.transsion.manager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager names it: TYPE_WIFI, TYPE_MOBILE, ... or -1 for none.
 */
public class NetworkTypeUtils {

    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is listed as active but not yet connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * Wi-Fi or mobile data, the networks a web payment page can be opened on.
     */
    public static boolean isSupportedNetwork(Context context) {
        int type = getNetworkType(context);
        // Other connected types give true from isNetworkAvailable but false here.
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != -1;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
