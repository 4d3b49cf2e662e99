/*
 * Performs one blocking request with HttpURLConnection and packs the outcome into an HttpResponse.
 * get and post share openConnection, applyHeaders and readResponse. Any exception, from opening
 * the connection through reading the status, is caught by buildErrorResponse. It becomes a
 * response whose statusCode stays 0 and whose exception is set, so callers get a response instead
 * of a throw.
 */
package com.transsion.pay.net.urlhttp;

import android.text.TextUtils;

import com.transsion.pay.net.HttpConnectionHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

class HttpRequester {

    private static final String boundary = UUID.randomUUID().toString();

    private HttpURLConnection openConnection(String urlStr, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Connecting waits up to 10 s and each read up to 15 s; a timeout throws and ends in
        // buildErrorResponse.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        return conn;
    }

    private void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers != null) {
            for (String k : headers.keySet()) {
                conn.setRequestProperty(k, headers.get(k));
            }
        }
    }

    /**
     * getResponseCode blocks until the status line arrives. For status 400 and above
     * getInputStream throws, so such replies keep their code and give only the error stream.
     */
    private HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        HttpResponse response = new HttpResponse();
        response.statusCode = conn.getResponseCode();
        response.contentLength = conn.getContentLength();
        if (response.statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            response.inputStream = conn.getInputStream();
        }
        response.errorStream = conn.getErrorStream();
        return response;
    }

    /**
     * Disconnects only when a connection was opened. The returned response has no streams, so
     * HttpCallback.deliverError falls through to the exception's message.
     */
    private HttpResponse buildErrorResponse(HttpURLConnection conn, Exception e) {
        if (conn != null) conn.disconnect();
        e.printStackTrace();
        HttpResponse response = new HttpResponse();
        response.exception = e;
        return response;
    }

    HttpResponse get(String urlStr, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(urlStr, "GET");
            conn.setDoInput(true);
            if (headers != null) applyHeaders(conn, headers);
            conn.connect();
            return readResponse(conn);
        } catch (Exception e) {
            return buildErrorResponse(conn, e);
        }
    }

    HttpResponse post(String urlStr, String body, String contentType, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(urlStr, "POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Content-Type and the other request properties must be set before connect(), because
            // HttpURLConnection rejects them afterwards.
            if (!TextUtils.isEmpty(contentType)) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) applyHeaders(conn, headers);
            // configure receives the connection and its URL before connect, so anything it sets
            // applies to this request; get does not call it.
            HttpConnectionHelper.configure(conn, new URL(urlStr));
            conn.connect();
            // The body is written and the writer closed before readResponse, since asking for the
            // status code ends the request; a null or empty body sends nothing.
            if (!TextUtils.isEmpty(body)) {
                BufferedWriter w = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                w.write(body);
                w.close();
            }
            return readResponse(conn);
        } catch (Exception e) {
            return buildErrorResponse(conn, e);
        }
    }
}
