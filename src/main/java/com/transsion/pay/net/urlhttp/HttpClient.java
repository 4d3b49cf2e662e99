/*
 * Static entry points that start each request on its own thread: get appends params to the query
 * string, and post sends the given JSON as the body.
 */
package com.transsion.pay.net.urlhttp;

import java.util.Map;

public class HttpClient {
    public static void get(String url, Map<String, String> params, Map<String, String> headers,
                           HttpCallback callback) {
        new HttpTask("GET", url, params, headers, callback).start();
    }

    public static void post(String url, String json, Map<String, String> headers,
                            HttpCallback callback) {
        new HttpTask(url, json, headers, callback).start();
    }

}
