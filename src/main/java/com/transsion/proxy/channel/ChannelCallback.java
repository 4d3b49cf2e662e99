/*
 * Generic callback that delivers a typed response or a failure code and message.
 */
package com.transsion.proxy.channel;

public interface ChannelCallback<T> {
  void onSuccess(T response);

  void onFailure(int code, String msg);
}
