package com.transsion.pay.net;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the URL, content type, body stream and extra values of an HTTP exchange.
 */
public class HttpPayload {
    
    private String url;
    private String contentType;
    private Map<String, Object> extraParams;
    private boolean secure;
    private boolean cacheable;
    private int attempts;
    /**
     * priority starts at -1 in both constructors; setPriority accepts any value.
     */
    private int priority = -1;
    private InputStream bodyStream;
    
    public HttpPayload(String url) {
        this.url = url;
        this.attempts = 0;
        this.cacheable = false;
        this.secure = false;
        this.extraParams = new HashMap<>();
    }
    
    /**
     * Leaves url and contentType null and attempts at 0, but still creates extraParams.
     */
    public HttpPayload() {
        this.extraParams = new HashMap<>();
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public void addExtraParam(String key, String value) {
        // Both constructors create extraParams, so every value is stored.
        if (this.extraParams != null) {
            this.extraParams.put(key, value);
        }
    }
}
