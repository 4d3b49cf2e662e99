/*
 * Plain record of one order: its number, time, overdue value, extras, a tag holding TAG_SMS or
 * TAG_BANK, and a status code that starts as ORDER_STATUS_PAYING on every new instance.
 */
package com.transsion.manager.entity;

public class OrderEntity {

    public long overdue;
    public String orderNum;
    /**
     * @see #TAG_SMS
     * @see #TAG_BANK
     */
    public String tag;

    /**
     * @see #ORDER_STATUS_NOEXIT
     * @see #ORDER_STATUS_FAIL
     * @see #ORDER_STATUS_SUCCESS
     * @see #ORDER_STATUS_PAYING
     */
    public int orderStatus = ORDER_STATUS_PAYING;

    /**
     * 额外字段
     */
    public String extras;

    public String orderTime;

    public static final int ORDER_STATUS_PAYING = 0;
    public static final int ORDER_STATUS_SUCCESS = 1;
    public static final int ORDER_STATUS_FAIL = -1;
    /**
     * Not among the values listed in the orderStatus doc above.
     */
    public static final int ORDER_STATUS_TIME_OUT_FAIL = -2;
    public static final int ORDER_STATUS_NOEXIT = 404;

    public static final String TAG_BANK = "PaynicornH5";
    public static final String TAG_SMS = "Aries";
}
