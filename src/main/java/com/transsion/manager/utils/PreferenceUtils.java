/*
 * Typed put, get and remove for the "aries_date" preferences file, choosing the SharedPreferences
 * call from the simple class name of the value or default. String, Integer, Boolean, Float and
 * Long are supported; a put of any other type commits no change and a get returns null. A null
 * value or default throws from getClass.
 */
package com.transsion.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    public static <T> void putValue(Context context, String key, T value) {
        String classSimpleName = value.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("aries_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("String".equals(classSimpleName)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(classSimpleName)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(classSimpleName)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(classSimpleName)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(classSimpleName)) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    public static <T> T getValue(Context context, String key, T defaultValue) {
        // The default decides the type read, so it must match what was stored: getValue(context,
        // "count", 0) boxes 0 as an Integer and calls getInt, which throws ClassCastException if
        // "count" holds a String.
        String classSimpleName = defaultValue.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("aries_date", Context.MODE_PRIVATE);
        if ("String".equals(classSimpleName)) {
            return (T) sp.getString(key, (String) defaultValue);
        } else if ("Integer".equals(classSimpleName)) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) defaultValue));
        } else if ("Boolean".equals(classSimpleName)) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultValue));
        } else if ("Float".equals(classSimpleName)) {
            return (T) Float.valueOf(sp.getFloat(key, (Float) defaultValue));
        } else if ("Long".equals(classSimpleName)) {
            return (T) Long.valueOf(sp.getLong(key, (Long) defaultValue));
        }
        return null;
    }

    public static void removeValue(Context context, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences("aries_date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
