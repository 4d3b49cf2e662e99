// Stand-in for the maker's analytics service (not served anywhere): it only notes which app id
// was initialised, in the Android log. Events go through AthenaCust.
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public class AthenaAnalytics {
    public static void init(Context context, String channel, int appId, boolean debug) {
        Log.i("AthenaAnalytics", "init " + channel + " " + appId);
    }
}
