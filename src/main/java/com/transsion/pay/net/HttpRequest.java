package com.transsion.pay.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an HTTP request with connection settings.
 */
public class HttpRequest {

    private String url;

    private String body;

    private Map<String, String> headers;

    /**
     * Connection timeout in milliseconds.
     */
    private int connectTimeout = 30000;

    /**
     * Read timeout in milliseconds.
     */
    private int readTimeout = 30000;

    /**HTTP request params*/
    private Map<String, String> params = null;

    /**
     * Redirects and retries stay off unless a caller enables them.
     */
    private boolean followRedirects = false;

    private boolean retryEnabled = false;

    /**
     * Params form: body stays null and buildQueryString encodes these params.
     */
    public HttpRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        // headers always starts as an empty mutable map, so getHeaders never returns null and
        // callers add to it directly.
        this.headers = new HashMap<>();
    }

    /**
     * Body form: params stay null, so buildQueryString hands null to HttpClient.encodeParams.
     */
    public HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
        this.headers = new HashMap<>();
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        // Zero passes this check; only negative values are rejected.
        if (connectTimeout < 0) {
            throw new IllegalArgumentException("timeout can not be negative");
        }
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        if (readTimeout < 0) {
            throw new IllegalArgumentException("timeout can not be negative");
        }
        this.readTimeout = readTimeout;
    }

    public String buildQueryString() {
        return HttpClient.encodeParams(params);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
