/*
 * Base type for a payment channel, used in two steps: init must call back onSuccess before
 * startPay is called, and startPay reports exactly one result through PayCallback. ChannelManager
 * fills channelBean after creating the instance.
 */
package com.transsion.proxy;

import android.app.Activity;

import com.transsion.manager.entity.OrderEntity;
import com.transsion.proxy.bean.ChannelInfo;
import com.transsion.proxy.bean.PayRequest;

public abstract class ChannelPayment {

  public ChannelInfo channelBean = new ChannelInfo();

  public abstract void init(PayRequest payRequest, InitCallback initCallback);

  public abstract void startPay(Activity activity, PayRequest payRequest, PayCallback payCallback);

  public interface InitCallback {
    void onSuccess();
  }

  public interface PayCallback {
    void onFailure(int code, String msg);
    void onPaySuccess(OrderEntity orderEntity);
    void onPaying(OrderEntity orderEntity);
  }

  /**
   * Returns null when the request or its statistics is missing. Otherwise it copies the order
   * number and timestamp and tags the order with this channel's name.
   */
  public OrderEntity baseOrderEntityCreater(PayRequest payRequest){
    if (payRequest != null && payRequest.statistics != null) {
      OrderEntity orderEntity = new OrderEntity();
      orderEntity.orderNum = payRequest.statistics.orderNum;
      orderEntity.orderTime = payRequest.statistics.timestamp;
      orderEntity.tag = channelBean.name;
      return orderEntity;
    }
    return null;
  }
}
