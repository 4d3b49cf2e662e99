/*
 * Order outcome: id, status, amount, currency, reference and pay time.
 */
package com.transsion.ariespay.bean;

public class SPResultBean {

    public String orderId;
    public int status;
    public double amount;
    public String currency;
    public String reference;
    public long payTime;
}
