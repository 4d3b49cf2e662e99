package com.transsion.manager.inter;

/**
 * The configuration result arrives only as an int code.
 */
public interface QueryBillingPointCallBack {
    void initPayCofigureResult(int resultCode);
}
