/*
 * Adds a UTF-8 Accept-Charset header to a connection unless the caller has already set one.
 */
package com.transsion.pay.net;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Last settings on a connection before it connects. TLS stays the platform's own.
 */
public class HttpConnectionHelper {

    public static void configure(HttpURLConnection conn, URL url) {
        if (conn.getRequestProperty("Accept-Charset") == null) {
            conn.setRequestProperty("Accept-Charset", "UTF-8");
        }
    }
}
