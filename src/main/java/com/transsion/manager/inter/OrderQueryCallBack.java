/*
 * Receives the outcome of an order query, with one method per order status plus netError for a
 * failed request.
 */
package com.transsion.manager.inter;

import com.transsion.manager.entity.OrderEntity;

public interface OrderQueryCallBack {

    void onSucess(OrderEntity order);

    void onFail(OrderEntity order);

    void onPaying(OrderEntity order);

    void notExit(OrderEntity order);

    void netError();

}
