/*
 * Parsed query response carrying a status, a message and one SPResultBean.
 */
package com.transsion.ariespay.bean;

public class SPQueryResult {

    public int status;
    public String message;
    public SPResultBean data;


}
