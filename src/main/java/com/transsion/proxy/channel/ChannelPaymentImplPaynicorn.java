/*
 * Channel implementation whose init and startPay bodies are empty, so neither method calls the
 * callback it receives.
 */
package com.transsion.proxy.channel;

import android.app.Activity;

import com.transsion.proxy.ChannelPayment;
import com.transsion.proxy.bean.PayRequest;

public class ChannelPaymentImplPaynicorn extends ChannelPayment {

  @Override
  public void init(PayRequest payRequest, InitCallback initCallback) {

  }

  @Override
  public void startPay(Activity activity, PayRequest payRequest, PayCallback payCallback) {

  }
}
