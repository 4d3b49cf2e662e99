// Stand-in for the maker's core library: one named Android SharedPreferences file of the context
// given to CoreUtil.init.
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.CoreUtil;

public class SharedPreferencesUtil {
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(String name) {
        preferences = CoreUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(String name) {
        return new SharedPreferencesUtil(name);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
