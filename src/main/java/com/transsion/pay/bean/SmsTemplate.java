package com.transsion.pay.bean;

/**
 * One keycodes entry. A field stays null when the JSON omits its key; spId is read from "sp_id".
 */
public class SmsTemplate {
    private String keyword;
    private String config;
    private String shortCode; 
    private String message;
    private String spId;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(final String keyword) {
        this.keyword = keyword;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(final String config) {
        this.config = config;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(final String shortCode) {
        this.shortCode = shortCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getSpId() {
        return spId;
    }
    public void setSpId(final String spId) {
        this.spId = spId;
    }
}
