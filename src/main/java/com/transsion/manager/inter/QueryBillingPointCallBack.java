package com.transsion.manager.inter;

/**
 * The configuration result arrives only as an int index.
 */
public interface QueryBillingPointCallBack {
    void initPayCofigureResult(int mnoIndex);
}
