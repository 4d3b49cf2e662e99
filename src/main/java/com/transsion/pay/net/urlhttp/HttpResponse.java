/*
 * Plain holder filled by HttpRequester; statusCode stays 0 and exception is set when no reply
 * arrived.
 */
package com.transsion.pay.net.urlhttp;

import java.io.InputStream;

public class HttpResponse {
    public int statusCode;
    public long contentLength;
    public Exception exception;
    public InputStream inputStream;
    public InputStream errorStream;
}
