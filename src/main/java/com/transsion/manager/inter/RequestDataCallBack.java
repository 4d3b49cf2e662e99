/*
 * Reports an order as SMS sent, still paying, or failed with an int code.
 */
package com.transsion.manager.inter;

import com.transsion.manager.entity.OrderEntity;

public interface RequestDataCallBack {
    void sendSmsSuccess(OrderEntity entity);

    void onPaying(OrderEntity entity);

    void payFail(int payResult);
}
