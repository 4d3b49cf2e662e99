package com.transsion.pay.util;

import android.content.Context;

/**
 * Starts the fetch with the application context and keeps the original context for any later
 * permission request.
 */
public class AdIdHelper {
    public static void getAdId(Context context, final  ResultCallback callback) {
        AdIdFetcher.fetchAdvertisingId(context.getApplicationContext(), new AdIdFetchCallback(callback, context));
    }
}
