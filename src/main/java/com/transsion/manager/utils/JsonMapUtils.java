/*
 * Turns JSON object text into a flat map of string keys to string values: parseJsonToMap parses
 * the text, jsonToMap walks the top-level keys, and getStringOrDefault reads each value as text.
 * Empty text or invalid JSON gives null.
 */
package com.transsion.manager.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapUtils {
	/**
	 * @param jsonStr 源json字符串
	 * @return java.util.Map对象,解析错误则返回null
	 */
	public static Map<String, String> parseJsonToMap(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		try {
			return jsonToMap(new JSONObject(jsonStr));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, String> jsonToMap(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>();
		String key;
		String value;
		for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
			key = iter.next();
			value = getStringOrDefault(jsonObject, key, "");
			MapEditor.put(map, key, value);
		}
		return map;
	}

    public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        String result = defaultValue;
        try {
            // A missing key throws here and leaves the default; numbers, booleans and nested
            // values come back in their text form.
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
