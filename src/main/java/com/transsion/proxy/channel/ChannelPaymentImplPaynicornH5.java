/*
 * Pays through a web checkout page. startPay shows a waiting dialog, submits a pre-order and, on
 * status 200, opens PaynicornActivityH5 at the returned webUrl. Results from the page or from the
 * pre-order pass through a wrapper callback. While handler exists, the wrapper confirms each
 * result with a server order query posted as message 1 on the main looper. A pending answer to
 * that first query schedules one recheck as message 3 five seconds later, and a pending answer to
 * the recheck counts as failure. Every final outcome dismisses the dialog, reports statistics and
 * posts message 2, which clears handler.
 */
package com.transsion.proxy.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;

import com.transsion.manager.AriesPayManager;
import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.inter.OrderQueryCallBack;
import com.transsion.manager.statistics.StatisticsReporter;
import com.transsion.manager.utils.StartPayDialog;
import com.transsion.proxy.ChannelPayment;
import com.transsion.proxy.bean.PayRequest;
import com.transsion.proxy.channel.paynicornh5.PaynicornActivityH5;
import com.transsion.proxy.channel.paynicornh5.PreOrderRequester;

import org.json.JSONObject;

public class ChannelPaymentImplPaynicornH5 extends ChannelPayment {

  /**
   * startPay calls submitPreOrder on this field, so init must run first.
   */
  private PreOrderRequester preOrderRequester;

  /**
   * Created only when null, so its message code keeps the payRequest and payCallback of the
   * startPay call that created it until message 2 clears the field.
   */
  private Handler handler;
  /**
   * Reused by showDialog until dissmisDialog nulls it; the next show then builds a new dialog for
   * the given activity.
   */
  private Dialog waitingDialog = null;

  private void showDialog(Activity activity) {
    if (waitingDialog == null) {
      waitingDialog = StartPayDialog.createStartPayDialog(activity);
      waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
        }
      });
      // Consumes the back key so the user cannot close the waiting dialog that way.
      waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
          }
          return false;
        }
      });
    }
    waitingDialog.show();
  }

  private void dissmisDialog() {
    if (waitingDialog == null) {
      return;
    }
    waitingDialog.dismiss();
    waitingDialog = null;
  }

  @Override
  public void init(PayRequest payRequest, InitCallback initCallback) {
    // Init always calls back success synchronously.
    if (preOrderRequester == null) {
      preOrderRequester = new PreOrderRequester();
    }
    initCallback.onSuccess();
  }

  @Override
  public void startPay(final Activity activity, final PayRequest payRequest,
      PayCallback payCallback) {
    // Shown while the pre-order is in flight and dismissed when its reply arrives.
    showDialog(activity);
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
          super.handleMessage(msg);
          Log.i("TranssionPay", "handleMessage:" + msg.what);
          final int type = msg.what;
          // Rebuilt from the request for each message and null when the request has no statistics.
          final OrderEntity orderEntity = baseOrderEntityCreater(payRequest);
          // Trace for a page that reports pending: message 1 arrives 5 s later, the query says
          // pending, and message 3 follows 5 s after that. If that query also says pending, the
          // payment fails.
          if (type == 1 || type == 3) {
            AriesPayManager.getsInstance().queryOrderStatus(orderEntity, new OrderQueryCallBack() {
              public void onSucess(OrderEntity orderInfo) {
                Log.i("TranssionPay", "ChannelPaymentImplPaynicornH5-success:");
                dissmisDialog();
                StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, 0, "success");
                payCallback.onPaySuccess(orderEntity);
                if (handler != null) {
                  handler.sendEmptyMessage(2);
                }
              }

              public void onFail(OrderEntity orderInfo) {
                Log.i("TranssionPay", "ChannelPaymentImplPaynicornH5-onFail:");
                dissmisDialog();
                StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, AriesPayManager.PAY_FAIL, "payfail");
                payCallback.onFailure(AriesPayManager.PAY_FAIL, "payFail");
                if (handler != null) {
                  handler.sendEmptyMessage(2);
                }
              }

              public void onPaying(OrderEntity orderInfo) {
                Log.i("TranssionPay", "ChannelPaymentImplPaynicornH5-onPaying:" + type);
                StatisticsReporter.trackPaynicornPreOrder(payRequest.statistics, -1, "onPaying");
                if (type == 3) {
                  dissmisDialog();
                  payCallback.onFailure(AriesPayManager.PAY_FAIL, "payFail");
                  if (handler != null) {
                    handler.sendEmptyMessage(2);
                  }
                } else {
                  if (handler != null) {
                    handler.sendEmptyMessageDelayed(3, 5000);
                  } else {
                    payCallback.onFailure(AriesPayManager.PAY_FAIL, "payFail");
                  }
                }
              }

              public void notExit(OrderEntity orderInfo) {
                Log.i("TranssionPay", "ChannelPaymentImplPaynicornH5-notExit:");
                dissmisDialog();
                StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, 1112, "notExit");
                payCallback.onFailure(AriesPayManager.PAY_FAIL, "payFail");
                if (handler != null) {
                  handler.sendEmptyMessage(2);
                }
              }

              public void netError() {
                dissmisDialog();
                StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, 1113, "netError");
                payCallback.onFailure(AriesPayManager.PAY_FAIL, "payFail");
                if (handler != null) {
                  handler.sendEmptyMessage(2);
                }
              }
            });
          }
          // Once handler is null, the wrapper reports page results straight to payCallback without
          // a query.
          if (type == 2) {
            handler = null;
          }
        }
      };
    }

    // Each branch first detaches the page's result listener so it cannot report again.
    final PayCallback callback = new PayCallback() {
      public void onFailure(int code, String msg) {
        StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, code, msg);
        PaynicornActivityH5.clearResultListener();
        // While handler exists, a failure is re-checked by an order query rather than passed on at
        // once.
        if (handler == null) {
          payCallback.onFailure(code, msg);
        } else {
          showDialog(activity);
          handler.sendEmptyMessage(1);
        }
      }

      public void onPaySuccess(OrderEntity orderEntity) {
        StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, 0, "success");
        PaynicornActivityH5.clearResultListener();
        if (handler == null) {
          OrderEntity entity = baseOrderEntityCreater(payRequest);
          payCallback.onPaySuccess(entity);
        } else {
          showDialog(activity);
          handler.sendEmptyMessage(1);
        }
      }

      public void onPaying(OrderEntity orderEntity) {
        PaynicornActivityH5.clearResultListener();
        if (handler == null) {
          // With no handler to query later, a pending result is reported as failure code -1.
          StatisticsReporter.trackPaynicornH5Result(payRequest.statistics, -1, "payfail");
          payCallback.onFailure(-1, "payfail");
        } else {
          showDialog(activity);
          // Waits 5 s before the first order query, giving the pending payment time to settle.
          handler.sendEmptyMessageDelayed(1, 5000);
        }
      }
    };

    preOrderRequester.submitPreOrder(payRequest, "2.0.03.00", new ChannelCallback<String>() {
      public void onSuccess(String response) {
        dissmisDialog();
        try {
          JSONObject jsonObject = new JSONObject(response);
          // A non-200 reply passes the server's status and message on as the failure code and
          // text.
          if (jsonObject.getInt("status") != 200) {
            callback
                .onFailure(jsonObject.getInt("status"), jsonObject.getString("message"));
            return;
          }
          String h5Url = jsonObject.getString("webUrl");
          StatisticsReporter.trackPaynicornH5PreOrder(payRequest.statistics, 0, "success");
          PaynicornActivityH5.start(activity, h5Url, callback);
        } catch (Exception e) {
          e.printStackTrace();
          StatisticsReporter.trackPaynicornH5PreOrder(payRequest.statistics, AriesPayManager.PAY_FAIL, e.getMessage());
          callback.onFailure(AriesPayManager.PAY_FAIL, e.getMessage());
        }
      }

      // This failure also goes through the wrapper, so while handler exists it leads to an order
      // status query rather than an immediate failure.
      public void onFailure(int code, String msg) {
        StatisticsReporter.trackPaynicornH5PreOrder(payRequest.statistics, code, msg);
        dissmisDialog();
        callback.onFailure(code, msg);
      }
    });
  }
}
