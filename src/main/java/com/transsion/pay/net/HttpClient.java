/*
 * Wraps the urlhttp client: get builds a query string from a map, and post sends JSON text, both
 * through a callback made by adapt. adapt reads the whole response body into memory in
 * parseResponse and wraps it in an HttpPayload with the URL. It then passes that payload, or null
 * on an error, to the caller's single onResult.
 */
package com.transsion.pay.net;

import com.transsion.pay.net.urlhttp.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Upload requests over the urlhttp transport. The callback hears once, on the main thread: a
 * payload holding the body on a 200 answer, null on any failure.
 */
public class HttpClient {

    /**
     * Subclass and override onResult; the default does nothing, so a plain instance ignores the
     * answer.
     */
    public static class HttpCallback {
        protected void onResult(HttpPayload result) {
        }
    }

    public static void get(String url, Map<String, String> params, HttpCallback callback) {
        String query = encodeParams(params);
        // The query is joined with "&" when the URL already holds "?", else with "?", e.g. "a?x=1"
        // and y=2 give "a?x=1&y=2"; no params leave the URL as it is.
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        // The full URL goes to adapt as well, so the payload records the URL with its query.
        com.transsion.pay.net.urlhttp.HttpClient.get(fullUrl, null, null, adapt(fullUrl, callback));
    }

    public static void post(String url, String json, Map<String, String> headers, HttpCallback callback) {
        com.transsion.pay.net.urlhttp.HttpClient.post(url, json, headers, adapt(url, callback));
    }

    /**
     * Keys and values URL-encoded as UTF-8 and joined with "&"; null or empty params give "".
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) encoded.append("&");
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // If this ran, the pairs built so far would be returned.
            e.printStackTrace();
        }
        return encoded.toString();
    }

    private static com.transsion.pay.net.urlhttp.HttpCallback<HttpPayload> adapt(final String url, final HttpCallback callback) {
        return new com.transsion.pay.net.urlhttp.HttpCallback<HttpPayload>() {
            @Override
            public HttpPayload parseResponse(HttpResponse httpResponse) {
                HttpPayload payload = new HttpPayload(url);
                try {
                    // The body is copied whole into memory so the connection's stream can be
                    // closed before the payload is handed on.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = httpResponse.inputStream.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                    httpResponse.inputStream.close();
                    payload.setBodyStream(new ByteArrayInputStream(body.toByteArray()));
                } catch (Exception e) {
                    // A read failure still returns a payload, with no body set, so onSuccess gets
                    // a non-null payload.
                    e.printStackTrace();
                }
                return payload;
            }

            @Override
            public void onSuccess(HttpPayload data) {
                callback.onResult(data);
            }

            @Override
            public void onError(int code, String msg) {
                // The error code and message are dropped; the caller only sees null.
                callback.onResult(null);
            }
        };
    }
}
