/*
 * Request parameters of a network task, with query and header maps kept as flat strings so they
 * fit in text columns. Setters flatten a map into key'value pairs joined by '^', and getters split
 * the string back into an ordered map. Null or empty maps and strings turn into null both ways.
 */
package com.transsion.queue.task;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class TaskParams {
    public long startSecond;
    public long endSecond;
    public long speedSecond;
    public String body;
    public String query;
    public String headers;
    public String method;
    public String url;

    /**
     * For example {a=1, b=null} gives "a'1^b'": a null value is written as an empty string, and
     * the separator is appended only while more entries follow.
     */
    public static String mapToString(Map map) {
        if (map != null && map.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                stringBuffer.append(entry.getKey().toString())
                        .append("'")
                        .append(entry.getValue() == null ? "" : entry.getValue().toString())
                        .append(iterator.hasNext() ? "^" : "");
            }
            return stringBuffer.toString();
        }
        return null;
    }

    /**
     * StringTokenizer skips empty tokens, so "a'1^b'" splits into "a'1" and "b'", giving a -> "1"
     * and b -> null, and an empty value read back comes out as null. The LinkedHashMap keeps the
     * pairs in their written order.
     */
    public static Map stringToMap(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        } else {
            Map map = new LinkedHashMap();
            for (StringTokenizer items = new StringTokenizer(value, "^"); items.hasMoreTokens(); ) {
                StringTokenizer entrySt = new StringTokenizer(items.nextToken(), "'");
                map.put(entrySt.nextToken(), entrySt.hasMoreTokens() ? entrySt.nextToken() : null);
            }
            return map;
        }
    }

    public void setQuery(Map map) {
        this.query = mapToString(map);
    }

    public void setHeaders(Map map) {
        this.headers = mapToString(map);
    }

    /**
     * Empty or null strings give null instead of an empty map, and the same holds for headers.
     */
    public Map getQuery() {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        return stringToMap(query);
    }

    public Map getHeaders() {
        if (TextUtils.isEmpty(headers)) {
            return null;
        }
        return stringToMap(headers);
    }
}
