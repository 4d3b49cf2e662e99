/*
 * Keeps one random UUID per install in private preferences and serves it through a lazily made
 * singleton. The first call reads or creates it, and later calls return the cached object.
 */
package com.transsion.pay.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's own id, used when no advertising id can be read: made once and kept.
 */
public class AdIdManager {
    private static AdIdManager instance;
    private final UUID id;

    private AdIdManager(Context context) {
        SharedPreferences sp = context.getSharedPreferences("aries_ad_id", Context.MODE_PRIVATE);
        String stored = sp.getString("id", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before the constructor returns and
            // a restart reads the same one.
            sp.edit().putString("id", stored).commit();
        }
        id = UUID.fromString(stored);
    }

    /**
     * Synchronized so two threads cannot both create the instance; only the first caller's context
     * is used.
     */
    public static synchronized AdIdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdIdManager(context);
        }
        return instance;
    }

    public UUID getId() {
        return id;
    }
}
