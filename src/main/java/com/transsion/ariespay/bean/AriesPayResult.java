/*
 * Parsed payment-request response: status, message and, inside data, a web URL, order id and round
 * status.
 */
package com.transsion.ariespay.bean;

public class AriesPayResult {

    public int status;
    public String message;
    public DataBean data;

    public static class DataBean {

        public String webUrl;
        public String orderId;
        public int roundStatus;
    }
}
