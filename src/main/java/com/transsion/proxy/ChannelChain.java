/*
 * Runs one payment through an ordered list of payment channels, falling back to the next channel
 * whenever one reports failure. pay asks ChannelManager for the list, then initChannelAt
 * initialises the channel at the given index and starts its payment once init succeeds. A failure
 * moves on to index + 1 until the list runs out, and only the last failure reaches the caller. A
 * success or pending result goes straight to the ChainCallback and no further channel is tried.
 */
package com.transsion.proxy;

import android.app.Activity;
import android.util.Log;

import com.transsion.manager.AriesPayManager;
import com.transsion.manager.entity.OrderEntity;
import com.transsion.proxy.bean.PayRequest;

import java.util.List;

public class ChannelChain {

  private static class ChannelChainHolder {
    private static final ChannelChain instance = new ChannelChain();
  }

  /**
   * Any exception thrown while this call runs, such as from channels.get, ends the whole chain
   * with PAY_FAIL and an empty message instead of trying the next channel.
   */
  final void initChannelAt(final Activity activity, final PayRequest payRequest,
      final List<ChannelPayment> channels, final int index, final ChainCallback callback) {
    try {
      final ChannelPayment channel = channels.get(index);
      channel.init(payRequest, new ChannelPayment.InitCallback() {
        @Override
        public void onSuccess() {
          channel.startPay(activity, payRequest, new ChannelPayment.PayCallback() {
            @Override
            public void onFailure(int code, String msg) {
              // With two channels, a failure at index 1 gives 2 >= 2, so the caller gets that
              // channel's own code and message.
              if (index + 1 >= channels.size()) {
                callback.onFailure(code, msg);
              } else {
                initChannelAt(activity, payRequest, channels, index + 1, callback);
              }
            }

            @Override
            public void onPaySuccess(OrderEntity orderEntity) {
              callback.onSuccess(orderEntity);
            }

            @Override
            public void onPaying(OrderEntity orderEntity) {
              callback.onPaying(orderEntity);
            }
          });
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      callback.onFailure(AriesPayManager.PAY_FAIL, "");
    }
  }

  public static ChannelChain getInstance() {
    return ChannelChainHolder.instance;
  }

  public void pay(final Activity activity, final PayRequest payRequest,
      final ChainCallback callback) {
    ChannelManager.getInstance().getChannels(new ChannelManager.ChannelListCallback() {
      @Override
      public void onChannelsLoaded(List<ChannelPayment> channels) {
        Log.i("TranssionPay", "initChannel1");
        // A null or empty list fails at once, since there is no channel to try.
        if (channels != null && channels.size() > 0) {
          initChannelAt(activity, payRequest, channels, 0, callback);
        } else {
          Log.i("TranssionPay", "initChannelEmpty");
          callback.onFailure(AriesPayManager.PAY_FAIL, "");
        }
      }
    });
  }

  public interface ChainCallback {
    void onSuccess(OrderEntity orderEntity);
    void onPaying(OrderEntity orderEntity);
    void onFailure(int code, String msg);
  }
}
