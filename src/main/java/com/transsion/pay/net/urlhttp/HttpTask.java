/*
 * Builds one background thread per request and routes its result to the callback. The constructor
 * picks GET or POST and prepares the thread, but nothing runs until start(). The thread calls
 * HttpRequester, then deliverSuccess when the status is exactly 200 and deliverError otherwise,
 * including status 0 for a failed connection. Query strings and form bodies are URL-encoded as
 * UTF-8.
 */
package com.transsion.pay.net.urlhttp;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

class HttpTask {

    /**
     * Stays null for a method other than GET or POST, and then start() does nothing.
     */
    private Thread thread;

    HttpTask(String method, final String url, final Map<String, String> params,
             final Map<String, String> headers, final HttpCallback callback) {
        switch (method) {
            case "GET":
                startGet(url, params, headers, callback);
                break;
            case "POST":
                // Form POST: the params become the URL-encoded body.
                startPost(url, params, null, headers, callback);
                break;
            default:
                break;
        }
    }

    HttpTask(final String url, final String bodyJson, final Map<String, String> headers,
             final HttpCallback callback) {
        startPost(url, null, bodyJson, headers, callback);
    }

    private void startGet(final String url, final Map<String, String> params,
                          final Map<String, String> headers, final HttpCallback callback) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequester requester = new HttpRequester();
                HttpResponse response = requester.get(buildUrl(url, params), headers);
                // Only 200 counts as success; a 201 or 204 goes to deliverError, which then takes
                // its message from the response body.
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    callback.deliverSuccess(response);
                } else {
                    callback.deliverError(response);
                }
            }
        });
    }

    private void startPost(final String url, final Map<String, String> params, final String bodyJson,
                           final Map<String, String> headers, final HttpCallback callback) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequester requester = new HttpRequester();
                HttpResponse response = requester.post(url,
                        resolveBody(params, bodyJson),
                        contentType(params, bodyJson), headers);
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    callback.deliverSuccess(response);
                } else {
                    callback.deliverError(response);
                }
            }
        });
    }

    /**
     * For {a: "1 2"} the builder holds "url?a=1+2&" and the last character is cut, giving
     * "url?a=1+2". An empty map gives "url?", trimmed back to "url", and null params leave the URL
     * unchanged.
     */
    private String buildUrl(String url, Map<String, String> params) {
        if (params != null) {
            StringBuilder urlBuilder = new StringBuilder(url + "?");
            for (String k : params.keySet()) {
                String param = encode(k) + "=" + encode(params.get(k)) + "&";
                urlBuilder.append(param);
            }
            url = urlBuilder.toString().substring(0, urlBuilder.toString().length() - 1);
        }
        return url;
    }

    /**
     * URL-encoded as UTF-8, as encodeForm does, so a space, "&", "=" or non-ASCII text reaches the
     * server as given.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Params win over the body: a non-null map, even an empty one, yields form text; otherwise a
     * non-empty body is used; otherwise null is returned, so nothing is written.
     */
    private String resolveBody(Map<String, String> params, String body) {
        if (params != null) {
            return encodeForm(params);
        } else if (!TextUtils.isEmpty(body)) {
            return body;
        }
        return null;
    }

    /**
     * Pairs are joined with "&" and no trailing separator, so {a: "x", b: "y z"} gives
     * "a=x&b=y+z"; the order follows the map's iteration.
     */
    private String encodeForm(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        boolean first = true;
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) first = false;
                else encoded.append("&");
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encoded.append("=");
                encoded.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return encoded.toString();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Form bodies get no Content-Type here, so HttpRequester sets none, while JSON bodies are
     * labelled as UTF-8 JSON.
     */
    private String contentType(Map<String, String> params, String body) {
        if (params != null) {
            return null;
        } else if (!TextUtils.isEmpty(body)) {
            return "application/json;charset=utf-8";
        }
        return null;
    }

    void start() {
        if (thread != null) thread.start();
    }
}
