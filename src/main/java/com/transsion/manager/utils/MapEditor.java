/*
 * Null-tolerant reads and writes on raw maps, plus turning a map into JSON text. putEntry reports
 * whether the write happened, and put drops that result.
 */
package com.transsion.manager.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Small edits on the string maps that JsonMapUtils reads. A null map holds nothing and takes
 * nothing.
 */
public class MapEditor {

    public static String getEntryValue(Map map, Object key) {
        if (map == null) return null;
        Object value = map.get(key);
        // Values of any type come back as their toString text, e.g. an Integer 5 gives "5"; a
        // missing key and a null value both give null.
        return value == null ? null : value.toString();
    }

    public static boolean putEntry(Map map, Object key, Object value) {
        if (map == null) return false;
        map.put(key, value);
        return true;
    }

    public static void put(Map map, Object key, Object value) {
        putEntry(map, key, value);
    }

    public static String toJson(Map map) {
        return new JSONObject(map).toString();
    }
}
