package com.transsion.pay.bean;

import java.io.Serializable;

/**
 * Model class representing a single SMS record.
 * Maps to the AriesSmsInfo table.
 */
public class SmsRecord implements Serializable {

    /**
     * Each field maps to the AriesSmsInfo column of the same meaning. SmsDao.insert copies all of
     * them except extra.
     */
    private String shortcode;
    private String keyword;
    /**
     * Price is kept as text, as stored in the VARCHAR(10) price column.
     */
    private String price;
    private String smsContent;
    /**
     * Times are text too, held in VARCHAR(20) columns.
     */
    private String uplinkTime;
    private String status;
    private String downTime;
    private String version;
    private String extra = "";

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getUplinkTime() {
        return uplinkTime;
    }

    public void setUplinkTime(String uplinkTime) {
        this.uplinkTime = uplinkTime;
    }

    public String getDownTime() {
        return downTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
