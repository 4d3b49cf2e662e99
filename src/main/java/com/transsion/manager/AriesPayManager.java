/*
 * Runs a carrier-billing payment SDK as a process-wide singleton. initAriesPay gets the ad id,
 * asks for the phone-state permission and then queries the billing points. startRequestPay then
 * sends each payment through several stages. startPayAfterCheck may go straight to a third-party
 * channel chain. Otherwise startPayWithDialog shows a blocking dialog, checks SMS permissions and
 * runs checkPayAndStart and retryPay, which try each active SIM and then repeat rounds up to the
 * configured retry count. If the SMS route fails and a matching price entry exists, the
 * third-party chain is tried. The paying flag, payCore.sending and two static timestamps guard
 * against overlapping or rapid calls. All outcomes reach the caller through dispatchPayResult,
 * sometimes after a result dialog.
 */
package com.transsion.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.transsion.core.CoreUtil;
import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.entity.SupportPayInfoEntity;
import com.transsion.manager.inter.OrderQueryCallBack;
import com.transsion.manager.inter.QueryBillingPointCallBack;
import com.transsion.manager.inter.RequestDataCallBack;
import com.transsion.manager.inter.StatisticsSynchroListener;
import com.transsion.manager.statistics.OrderStats;
import com.transsion.manager.statistics.StatisticsReporter;
import com.transsion.manager.utils.AppConfig;
import com.transsion.manager.utils.AriesUtils;
import com.transsion.manager.utils.JsonMapUtils;
import com.transsion.manager.utils.MapEditor;
import com.transsion.manager.utils.NetworkTypeUtils;
import com.transsion.manager.utils.PermissionUtils;
import com.transsion.manager.utils.StartPayDialog;
import com.transsion.pay.PayUtil;
import com.transsion.pay.PayManager;
import com.transsion.pay.config.SdkConfig;
import com.transsion.pay.util.AdIdHelper;
import com.transsion.pay.util.ResultCallback;
import com.transsion.proxy.ChannelChain;
import com.transsion.proxy.bean.PayRequest;
import com.transsion.queue.task.TaskUploader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AriesPayManager {
    /**
     * Codes from 100 upward are this SDK's own. getResultMessage and logStaticCheckFail treat
     * codes below 100 as SMS send results. PAY_FAIL is also the code reported for every
     * third-party channel failure.
     */
    public static final int PAY_FAIL = 112;
    //没有短信发送权限，请授权短信权限
    public static final int NOT_PERMISSION_SEND_SMS = 111;
    //计费点支付次数达到当日或当月上限
    public static final int OVER_DAY_OR_MONTH_LIMIT = 101;
    //请插入有效的 SIM 卡
    public static final int INVAILD_IMSI = 102;
    //无效的 ap_id
    public static final int INVAILD_AP_ID = 103;
    //无效的 cp_id
    public static final int INVAILD_CP_ID = 104;
    //无效的 api_key
    public static final int INVAILD_API_KEY = 105;
    //该国家和运营商未配置支付计费点
    public static final int INVAILD_CONFIGURE = 106;
    //无效的支付金额
    public static final int INVAILD_MONEY = 107;
    //上次付款未完成
    public static final int LAST_PAY_NOT_DONE = 108;
    //发起支付放到非主线程
    public static final int FAIL_IS_MAIN_THREAD = 100;
    // 无权限授权：读取手机信息
    public static final int NOT_PERMISSION_READ_PHONE_STATE = 110;

    //支付取消
    public static final int PAY_CANCEL = 114;
    //短信超时
    public static final int PAY_OVERTIME = 115;
    //支持方式配置错误
    public static final int PAY_CONFIG_WRONG = 116;
    //支付过于频繁
    public static final int PAY_TOO_OFTEN = 117;

    //当前未初始化，请先初始化
    public static final int PAY_NEED_INIT = 118;

    /**
     * Separate timestamps for the two throttles. A call within 1.5 s of the last accepted one is
     * refused and does not move the timestamp.
     */
    private static long lastSendTime = 0;
    private static long lastPayTime = 0;

    /**
     * Set to the application context by initAriesPay, then replaced by the paying activity in
     * requestPayPermitted. onAriesPaySmsReceiver and checkSimAndQuery use whatever is stored last.
     */
    Context context;
    /**
     * Null until initAriesPay runs on the main thread. queryOrderStatus, getCurrentSupportPayInfo
     * and notifyPayResult check for null; the pay path relies on initialized instead.
     */
    PayManager payCore;
    /**
     * Set true as soon as initialization starts, before the billing query answers. Payments are
     * accepted while that query is still pending.
     */
    boolean initialized = false;
    /**
     * Set in both the granted and the denied outcome of the phone-permission request.
     */
    private boolean permissionGranted;

    /**
     * Holds the stats of the most recent startRequestPay call and is replaced on each new payment.
     */
    OrderStats payStatistics = null;
    /**
     * This allows only one payment from startRequestPay at a time. It is cleared when the wrapped
     * callback reports an outcome, or when a repeat call is dropped.
     */
    boolean paying = false;

    /**
     * Guards registerLifecycleCallbacks so the application-level callbacks are added once per
     * process. It is set only after registration succeeds.
     */
    private boolean lifecycleRegistered = false;

    /**
     * Holder idiom: INSTANCE is created when getsInstance first loads this class, and the JVM's
     * class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final AriesPayManager INSTANCE = new AriesPayManager();
    }

    private AriesPayManager() {
    }

    public static AriesPayManager getsInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialization continues the same way whether the user grants or denies READ_PHONE_STATE.
     * Each outcome sets the flag and runs the continuation.
     */
    private void requestPhonePermission(Context context, Runnable runnable) {
        PermissionUtils.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                permissionGranted = true;
                runnable.run();
            }

            @Override
            public void onDenied() {
                permissionGranted = true;
                runnable.run();
            }
        });
    }

    /**
     * Called only after the ad id is stored, because the init order and the billing query both
     * read it. The caller's callback always runs on the main thread, after the "init" event is
     * tracked.
     */
    void initPayInternal(Context context, String apId, String cpId, String apiKey, String countryCode, QueryBillingPointCallBack callBack) {

        // The order is created with placeholder amount -1 and country "-1". It reads the ad id,
        // so the ad id must already be stored before this runs.
        OrderStats stats = OrderStats.createOrder(apId, cpId, apiKey, -1, "-1", GlobalCache.getInstance().adId);
        // Wraps the caller's callback so every result is tracked first. The success code 1000 is
        // recorded as 0 and any other code is recorded as is.
        QueryBillingPointCallBack trackingCallBack = new QueryBillingPointCallBack() {
            @Override
            public void initPayCofigureResult(int result) {
                Map params = new HashMap();
                StatisticsReporter.trackEvent(stats, "init", result == 1000 ? 0 : result, params);
                callBack.initPayCofigureResult(result);
            }
        };

        // Starts the background uploader with the application context stored by initAriesPay, so
        // queued statistics go out at init.
        TaskUploader.getInstance().init(GlobalCache.getInstance().context);
        TaskUploader.getInstance().triggerUpload();

        // Counts app opens per UTC day before the configs are saved and the limit and retry
        // configs are refreshed.
        recordPaySession();
        // Uses the field context, which initAriesPay has just set to the application context.
        saveConfigs(this.context, apId, cpId, apiKey);

        PayLimitConfig.getInstance().updateConfig(null);
        SmsRetryConfig.getInstance().updateConfig(null);
        // The query may answer on any thread; for example, checkSimAndQuery answers synchronously
        // when there is no SIM operator. The result is posted to the main thread before tracking.
        queryPayConfigure(context, apId, cpId, apiKey, countryCode, new QueryBillingPointCallBack() {
            @Override
            public void initPayCofigureResult(int result) {
                AriesUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        trackingCallBack.initPayCofigureResult(result);
                    }
                });
            }
        });
    }

    /**
     * Keeps a JSON map from today's UTC-midnight millis to an open count. If nothing is stored, or
     * today has no entry, a new entry is appended. If today has an entry, its value is parsed as
     * an int and incremented, e.g. "3" becomes "4", and it is saved only when putEntry reports the
     * change.
     */
    private void recordPaySession() {
        String str = AriesUtils.getGameOpenTime(context);
        String strTime = Long.toString(AriesUtils.getTodayUtcMillis());
        if (TextUtils.isEmpty(str)) {
            String s = AriesUtils.appendJsonEntry(str, strTime);
            AriesUtils.saveGameOpenTime(context, s);
        } else {
            Map entries = JsonMapUtils.parseJsonToMap(str);
            String entryValue = MapEditor.getEntryValue(entries, strTime);
            if (!TextUtils.isEmpty(entryValue)) {
                if (MapEditor.putEntry(entries, strTime, (Integer.parseInt(entryValue) + 1) + "")) {
                    String s = MapEditor.toJson(entries);
                    AriesUtils.saveGameOpenTime(context, s);
                }
            } else {
                String s = AriesUtils.appendJsonEntry(str, strTime);
                AriesUtils.saveGameOpenTime(context, s);
            }
        }
    }

    /**
     * Only non-empty values are persisted, so an empty or null argument keeps the value saved
     * earlier.
     */
    private void saveConfigs(Context context, String apId, String cpId, String apiKey) {
        if (!TextUtils.isEmpty(apId)) {
            AriesUtils.saveApId(context, apId);
        }
        if (!TextUtils.isEmpty(cpId)) {
            AriesUtils.saveCpId(context, cpId);
        }
        if (!TextUtils.isEmpty(apiKey)) {
            AriesUtils.saveApiKey(context, apiKey);
        }
    }

    /**
     * Hands the request to the pay core, which reports through dataCallBack. The return value is a
     * constant true.
     */
    private boolean requestPayCore(String productName, String productId, String currency, double price,
                                   String country, final OrderStats orderStats, final RequestDataCallBack dataCallBack) {
        payCore.startRequestPay(context, productName, productId, currency,
                price, country, orderStats, dataCallBack);

        return true;
    }

    /**
     * Interval check for the SMS stage. With lastSendTime 10,000 ms, a call at 11,000 ms gives
     * 1,000 and is refused, leaving the stamp at 10,000. A call at 11,600 gives 1,600, passes and
     * moves the stamp. An interval of zero or less, such as a clock set back, is not counted as
     * too frequent.
     */
    private static boolean isSendTooFrequent() {
        long nowTime = System.currentTimeMillis();
        long interval = nowTime - lastSendTime;
        if (0 < interval && interval < 1500) {
            return true;
        }
        lastSendTime = nowTime;
        return false;
    }

    /**
     * Same rule as isSendTooFrequent but with its own timestamp. startPayAfterCheck and then
     * startPayWithDialog can each pass their own check within one payment.
     */
    private static boolean isPayTooFrequent() {
        long nowTime = System.currentTimeMillis();
        long interval = nowTime - lastPayTime;
        if (0 < interval && interval < 1500) {
            return true;
        }
        lastPayTime = nowTime;
        return false;
    }

    /**
     * Dialog-and-SMS stage. A cascade of three callbacks wraps dataCallBack. pipeCallback
     * dismisses the dialog and may fall back to the third-party chain. resultCallback clears
     * payCore.sending and dispatches with 0 for success or 1001 for paying.
     */
    private void startPayWithDialog(final Activity activity, final String productName,
                                    final String productId, final String currency, final double price,
                                    final String country, final OrderStats orderStats, final RequestDataCallBack dataCallBack) {

        if (!initialized) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataCallBack.payFail(PAY_NEED_INIT);
                }
            });
            return;
        }

        // No callback fires here, so the caller's callback stays silent while the paying flag is
        // cleared for the next attempt.
        if (isPayTooFrequent()) {
            // Repeated calls within 1.5 s are dropped without a callback, and end the payment.
            paying = false;
            return;
        }
        // Fills the shared context when the host pays before initAriesPay stored one.
        if (GlobalCache.getInstance().context == null) {
            GlobalCache.getInstance().context = activity.getApplicationContext();
        }
        // Start-pay is tracked again here, even when startPayAfterCheck has already tracked it for
        // the same order.
        StatisticsReporter.trackStartPay(orderStats);
        // Failures in registration are only printed, so they never stop the payment.
        try {
            registerLifecycleCallbacks(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Dialog dialog = StartPayDialog.createStartPayDialog(activity);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        // Consumes the back key, so the user cannot dismiss the progress dialog. Only the
        // pipeCallback outcomes dismiss it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { //按了返回键

                    return true;

                } else {
                    return false;
                }
            }
        });

        dialog.show();


        // The last step before the caller: it frees payCore.sending so a later payment can pass
        // checkPayAndStart, then maps the outcome to a dispatch code.
        RequestDataCallBack resultCallback = new RequestDataCallBack() {

            @Override
            public void payFail(int resultCode) {
                payCore.sending = false;
                dispatchPayResult(activity, resultCode, null, dataCallBack);
            }

            @Override
            public void sendSmsSuccess(OrderEntity orderEntity) {
                payCore.sending = false;
                dispatchPayResult(activity, 0, orderEntity, dataCallBack);
            }

            @Override
            public void onPaying(OrderEntity orderEntity) {
                payCore.sending = false;
                dispatchPayResult(activity, 1001, orderEntity, dataCallBack);
            }

        };

        // Receives the raw SMS-stage outcome. A failure first uploads the order status, then tries
        // the third-party channel when a price entry matches the amount.
        RequestDataCallBack pipeCallback = new RequestDataCallBack() {
            @Override
            public void payFail(int resultCode) {
                //通知支付结果
                notifyPayResult(resultCode, orderStats.orderNum);

                dialog.dismiss();
                // The lookup is by amount only. With no entry, the SMS failure goes straight to
                // the caller.
                final SupportPayInfoEntity checkthirdPay = payCore.findPayInfoByPrice(price);
                Log.i("NovaPay", "checkthirdPay:" + checkthirdPay);
                if (checkthirdPay != null) {
                    payThirdParty(activity, currency, productId, currency, price, country, orderStats, checkthirdPay.mcc, checkthirdPay.mnc, resultCode, new RequestDataCallBack() {
                        @Override
                        public void payFail(int thirdPayResult) {
                            // Reports the SMS failure code, not the third-party one
                            resultCallback.payFail(resultCode);
                        }

                        @Override
                        public void sendSmsSuccess(OrderEntity orderEntity) {
                            resultCallback.sendSmsSuccess(orderEntity);
                        }

                        @Override
                        public void onPaying(OrderEntity orderEntity) {
                            resultCallback.onPaying(orderEntity);
                        }
                    });
                } else {
                    resultCallback.payFail(resultCode);
                }

            }

            @Override
            public void sendSmsSuccess(OrderEntity orderEntity) {
                dialog.dismiss();
                resultCallback.sendSmsSuccess(orderEntity);
            }

            @Override
            public void onPaying(OrderEntity orderEntity) {
                dialog.dismiss();
                resultCallback.onPaying(orderEntity);
            }
        };

        // Flags 1, 2 and 3 tag the permission statistics with the stage: the first check, after
        // the system request, and after the explanatory dialog. When all three permissions are
        // already held, the payment starts at once.
        if (checkPermissions(activity, 1, orderStats) == 0) {
            checkPayAndStart(activity, productName, productId, currency, price, country, pipeCallback, orderStats);
        } else {

            // On denial, an explanatory dialog asks once more. A second denial fails with the code
            // from the last check: 111 when SEND_SMS is missing, otherwise 110.
            requestSmsPermissions(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    checkPermissions(activity, 2, orderStats);
                    checkPayAndStart(activity, productName, productId, currency, price, country, pipeCallback, orderStats);
                }

                @Override
                public void onDenied() {
                    checkPermissions(activity, 2, orderStats);
                    requestPayPermission(activity, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            checkPermissions(activity, 3, orderStats);
                            checkPayAndStart(activity, productName, productId, currency, price, country, pipeCallback, orderStats);
                        }

                        @Override
                        public void onDenied() {
                            int permissionResult = checkPermissions(activity, 3, orderStats);
                            pipeCallback.payFail(permissionResult);
                        }
                    });
                }
            });
        }

    }

    /**
     * Entry stage after startRequestPay. If the H5 switch is on and the network is supported, a
     * price-matched third-party entry is paid through the channel chain without the dialog. In
     * every other case the payment goes to startPayWithDialog.
     */
    private void startPayAfterCheck(final Activity activity, final String productName,
                                    final String productId, String currency, final double price,
                                    final String country, final OrderStats orderStats, final RequestDataCallBack dataCallBack) {

        if (!initialized) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataCallBack.payFail(PAY_NEED_INIT);
                }
            });
            return;
        }

        // Refused calls send nothing to the callback. They only clear the paying flag.
        if (isSendTooFrequent()) {
            // Repeated calls within 1.5 s are dropped without a callback, and end the payment.
            paying = false;
            return;
        }
        if (GlobalCache.getInstance().context == null) {
            GlobalCache.getInstance().context = activity.getApplicationContext();
        }
        StatisticsReporter.trackStartPay(orderStats);
        try {
            registerLifecycleCallbacks(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (GlobalCache.getInstance().paynicornH5Enabled && NetworkTypeUtils.isSupportedNetwork(activity)) {

            final SupportPayInfoEntity checkthirdPay = payCore.findPayInfoByPrice(price);
            if (checkthirdPay == null) {
                startPayWithDialog(activity, productName, productId, currency, price, country, orderStats, dataCallBack);
                return;
            }

            // Uses PAY_FAIL as the fallback code. On this direct path the chain's "paying" outcome
            // is reported to the caller as a PAY_FAIL failure with no order.
            payThirdParty(activity, productName, productId, currency, price, country, orderStats, checkthirdPay.mcc,
                    checkthirdPay.mnc, PAY_FAIL, new RequestDataCallBack() {
                        @Override
                        public void payFail(int resultCode) {
                            payCore.sending = false;
                            dispatchPayResult(activity, resultCode, null, dataCallBack);
                        }

                        @Override
                        public void sendSmsSuccess(OrderEntity orderEntity) {
                            payCore.sending = false;
                            dispatchPayResult(activity, 0, orderEntity, dataCallBack);
                        }

                        @Override
                        public void onPaying(OrderEntity orderEntity) {
                            payCore.sending = false;
                            dispatchPayResult(activity, PAY_FAIL, null, dataCallBack);
                        }
                    });
        } else {
            startPayWithDialog(activity, productName, productId, currency, price, country, orderStats, dataCallBack);
        }
    }

    /**
     * Registers application-wide callbacks once. Each resumed activity with a network connection
     * re-triggers the statistics uploader. If registration throws, the flag stays false and the
     * next payment tries again.
     */
    private void registerLifecycleCallbacks(final Activity context) {
        if (context == null) return;
        if (lifecycleRegistered) {
            return;
        }
        TaskUploader.getInstance().init(context.getApplicationContext());
        TaskUploader.getInstance().triggerUpload();
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Log.i("NovaPay", "1");
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.i("NovaPay", "1");
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (AriesUtils.isNetworkAvailable(activity)) {
                    TaskUploader.getInstance().init(activity.getApplicationContext());
                    TaskUploader.getInstance().triggerUpload();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.i("NovaPay", "1");
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.i("NovaPay", "1");
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
        lifecycleRegistered = true;
    }


    /**
     * Builds a PayRequest from the arguments and the SIM codes of the matched price entry. The
     * chain's success, paying and failure map to sendSmsSuccess, onPaying and payFail. Any failure
     * becomes PAY_FAIL, and the chain's own code and message only go to the log.
     */
    private void payThirdParty(final Activity activity, final String productName,
                               final String productId, String currency, final double price, String country, final OrderStats orderStats, String mcc, String mnc,
                               int resultCode, final RequestDataCallBack dataCallBack) {
        PayRequest request = new PayRequest();
        request.productName = productName;
        request.productId = productId;
        request.currency = currency;
        request.amount = price;
        request.country = country;
        request.statistics = orderStats;
        request.mcc = mcc;
        request.mnc = mnc;

        ChannelChain.getInstance().pay(activity, request, new ChannelChain.ChainCallback() {
            @Override
            public void onSuccess(OrderEntity result) {
                dataCallBack.sendSmsSuccess(result);
            }

            @Override
            public void onPaying(OrderEntity orderNum) {
                dataCallBack.onPaying(orderNum);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.i("NovaPay", "thirdPayFail:" + errorCode + ",message:" + errorMsg);
                dataCallBack.payFail(PAY_FAIL);
            }
        });
    }

    /**
     * The result code is only logged. The upload uses just the order number, and its exceptions
     * are printed, never passed on.
     */
    private void notifyPayResult(int resultCode, String orderNum) {
        Log.i("AriesPayManager", "payResult:" + resultCode);
        if (payCore == null) return;
        try {
            payCore.uploadPaymentStatus(orderNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gatekeeper for the SMS send. It fails with PAY_TOO_OFTEN when the limit config refuses an
     * attempt, and with LAST_PAY_NOT_DONE while another send is in flight. Otherwise it marks
     * sending and starts at SIM 0, attempt 0. The starting lastResult of 200 is at least 100, so
     * the first real failure code replaces it.
     */
    private void checkPayAndStart(final Activity activity, final String productName,
                                  final String productId, String currency, final double price,
                                  final String country, final RequestDataCallBack dataCallBack, final OrderStats orderStats) {
        if (!PayLimitConfig.getInstance().allowPayAttempt()) {
            logStaticCheckFail(orderStats, PAY_TOO_OFTEN);
            dataCallBack.payFail(PAY_TOO_OFTEN);
        } else if (payCore.sending) {
            Log.i("AriesPayManager", "OnPaying: ");
            dataCallBack.payFail(LAST_PAY_NOT_DONE);
        } else {
            payCore.sending = true;
            // Reset before retryPay sets the 1-based attempt number for each try.
            SimUtils.sendTryNumber = -1;
            retryPay(activity, productName, productId, currency, price, country, dataCallBack, orderStats, 0, 0, 200);
        }
    }

    /**
     * Walks SIM slots first, then rounds. With two active SIMs and smsRetryTime 2, the failures go
     * (0,0) → (1,0) → (0,1) → (1,1) and then report. A code below 100 from the SMS layer, once
     * seen, is kept over later codes; otherwise the newest code wins. With one SIM and a retry
     * time of 1 or less, the first failure is final.
     */
    private void retryPay(final Activity activity, final String productName, final String productId,
                          String currency, final double price, final String country, final RequestDataCallBack dataCallBack,
                          final OrderStats orderStats, final int simIndex, final int tryNum, final int lastResult) {
        Log.i("NovaPay", "retryPay:currentSimIndex:" + simIndex + ",,currentTryPayNum:" + tryNum + ",orderNum:" + orderStats.orderNum);
        // Publishes the slot and the 1-based attempt in the shared SimUtils fields for the send
        // that follows.
        SimUtils.simSlotIndex = simIndex;
        SimUtils.sendTryNumber = tryNum + 1;
        final int activeSimCount = SimUtils.getActiveSimCount(activity);
        final int maxTry = GlobalCache.getInstance().smsRetryTime;
        requestPayPermitted(activity, productName, productId, currency, price, country, orderStats, new RequestDataCallBack() {
            @Override
            public void payFail(int resultCode) {
                Log.i("NovaPay", "retryPay:payFail:" + resultCode + ",lastResult:" + lastResult);
                logStaticCheckFail(orderStats, resultCode);
                // This branch gives the final failure once the last SIM and the last round are
                // both reached.
                if (simIndex >= activeSimCount - 1 && tryNum >= maxTry - 1) {
                    dataCallBack.payFail(lastResult >= 100 ? resultCode : lastResult);
                } else if (simIndex >= activeSimCount - 1 && tryNum != maxTry - 1) {
                    retryPay(activity, productName, productId, currency, price, country, dataCallBack, orderStats, 0, tryNum + 1, lastResult >= 100 ? resultCode : lastResult);
                } else {
                    retryPay(activity, productName, productId, currency, price, country, dataCallBack, orderStats, simIndex + 1, tryNum, lastResult >= 100 ? resultCode : lastResult);
                }
            }

            @Override
            public void sendSmsSuccess(OrderEntity orderEntity) {
                dataCallBack.sendSmsSuccess(orderEntity);
            }

            // A "paying" outcome from the SMS stage is dropped here, so it never reaches the
            // caller through this path.
            @Override
            public void onPaying(OrderEntity orderEntity) {
            }
        });
    }

    /**
     * Maps the outcome to the caller: 0 is success, 1001 is paying and anything else is a failure.
     * When result dialogs are on, the callback is deferred until the user taps OK. Success passes
     * 1000 to showResultDialog because that method uses 1000, not 0, as its success code.
     */
    private void dispatchPayResult(Activity activity, int resultCode, OrderEntity orderEntity, RequestDataCallBack dataCallBack) {
        if (resultCode == 0) { // success
            if (GlobalCache.getInstance().payResultDialogEnabled) {
                showResultDialog(activity, "send message success", 1000, orderEntity, dataCallBack);
            } else {
                Log.i("NovaPay", "result-paySuccess:");
                dataCallBack.sendSmsSuccess(orderEntity);
            }
        } else if (resultCode == 1001) {
            if (GlobalCache.getInstance().payResultDialogEnabled) {
                showResultDialog(activity, getResultMessage(resultCode, activity), resultCode, orderEntity, dataCallBack);
            } else {
                Log.i("NovaPay", "result-paySuccess:");
                dataCallBack.onPaying(orderEntity);
            }
        } else {
            String result = getResultMessage(resultCode, activity);
            if (GlobalCache.getInstance().payResultDialogEnabled) {
                showResultDialog(activity, result, resultCode, orderEntity, dataCallBack);
            } else {
                dataCallBack.payFail(resultCode);
                // The toast is extra: the failure callback has already fired.
                if (GlobalCache.getInstance().payFailToastEnabled) {
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every listed case is 100 or above, so each code of 100 and up is tracked as a check failure.
     * SMS-layer codes below 100 are neither tracked nor logged here.
     */
    private void logStaticCheckFail(OrderStats orderStats, int resultCode) {
        switch (resultCode) {
            case LAST_PAY_NOT_DONE:
            case FAIL_IS_MAIN_THREAD:
            case OVER_DAY_OR_MONTH_LIMIT:
            case INVAILD_IMSI:
            case INVAILD_AP_ID:
            case INVAILD_CP_ID:
            case INVAILD_API_KEY:
            case INVAILD_CONFIGURE:
            case INVAILD_MONEY:
            case NOT_PERMISSION_SEND_SMS:
            case PAY_CANCEL:
            case PAY_OVERTIME:
            case PAY_CONFIG_WRONG:
            case PAY_TOO_OFTEN:
                Log.i("AriesPayManager", "staticDataCheckFail:" + resultCode);
                StatisticsReporter.trackPayCheck(orderStats, resultCode, "");
                break;
            default:
                if (resultCode >= 100) {
                    Log.i("AriesPayManager", "staticDataCheckFail-default:" + resultCode);
                    StatisticsReporter.trackPayCheck(orderStats, resultCode, "");
                }
        }
    }

    /**
     * Final gate before the pay core. Off the main thread it fails with FAIL_IS_MAIN_THREAD,
     * posted to the UI thread. On it, SMS permissions are requested again before each send. It
     * also replaces the field context with the paying activity.
     */
    private void requestPayPermitted(final Activity activity, final String productName, final String productId, String currency,
                                     final double price, final String country, final OrderStats orderStats,
                                     final RequestDataCallBack dataCallBack) {
        context = activity;
        saveConfigs(context, productName, productId, currency);
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.i("AriesPayManager", "startRequestPay: is not main thread");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataCallBack.payFail(FAIL_IS_MAIN_THREAD);
                }
            });
        } else {
            requestSmsPermissions(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (!requestPayCore(productName, productId, currency, price, country, orderStats, dataCallBack)) {
                        dataCallBack.payFail(PAY_FAIL);
                    }
                }

                @Override
                public void onDenied() {
                    dataCallBack.payFail(NOT_PERMISSION_SEND_SMS);
                }
            });
        }
    }

    /**
     * Clears AppConfig.enabled before each request. The returned string is constant and no caller
     * reads it.
     */
    private String requestSmsPermissions(Activity activity, PermissionUtils.PermissionCallback permissionCallback) {
        final String[] permissions = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};
        AppConfig.enabled = false;
        PermissionUtils.requestPermissions(activity, permissions, permissionCallback);
        return "success";
    }

    private void queryPayConfigure(Context context, String apId, String cpId, String apiKey, String countryCode, QueryBillingPointCallBack dataCallBack) {
        checkSimAndQuery(apId, cpId, apiKey, countryCode, dataCallBack);
    }

    /**
     * Without a SIM operator, it answers INVAILD_CONFIGURE synchronously on the calling thread.
     * Otherwise the billing query runs with the stored ad id and the field context. Both paths
     * return true.
     */
    private boolean checkSimAndQuery(final String apId, final String cpId, final String apiKey, final String countryCode,
                                     final QueryBillingPointCallBack dataCallBack) {
        if (TextUtils.isEmpty(PayUtil.getSimOperator(GlobalCache.getInstance().context))) {
            dataCallBack.initPayCofigureResult(INVAILD_CONFIGURE);
            return true;
        }
        payCore.queryBillingPoint(context, apId, cpId, apiKey, countryCode, GlobalCache.getInstance().adId, dataCallBack);
        return true;
    }

    private void requestPayPermission(Activity activity, PermissionUtils.PermissionCallback permissionCallback) {
        String hintMessage = activity.getResources().getString(R.string.aries_alert_pay_need_permission);
        showPermissionDialog(activity, hintMessage, permissionCallback);
    }

    /**
     * Turns a result code into user text. Any code below 100 is replaced by the SIM-card resource
     * string, and all the SmsManager error constants listed are below 100. An unlisted code of 100
     * or more gives "Unknow wrong".
     */
    private String getResultMessage(int resultCode, Activity activity) {
        String result = "";
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                result = "Generic failure";
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                result = "Radio off";
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                result = "Null PDU";
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                result = "No SIM service";
                break;
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                result = "Reached the sending queue limit";
                break;
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                result = "Premium short codes denied1";
                break;
            case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                result = "Premium short codes denied2";
                break;
            case PAY_FAIL:
                result = "Payment fail";
                break;
            case NOT_PERMISSION_SEND_SMS:
                result = "Please grand the SEND_SMS permssion to make payment，Thank you.";
                break;
            case OVER_DAY_OR_MONTH_LIMIT:
                result = "Payment times exceed the daily or monthly limit";
                break;
            case INVAILD_IMSI:
                result = "Invalid IMSI,please insert a valid sim card";
                break;
            case INVAILD_AP_ID:
                result = "Invalid AP_ID";
                break;
            case INVAILD_CP_ID:
                result = "Invalid CP_ID";
                break;
            case INVAILD_API_KEY:
                result = "Invalid API_KEY";
                break;
            case INVAILD_CONFIGURE:
                result = "Countries and operators are mismatched";
                break;
            case INVAILD_MONEY:
                result = "Invalid payment amount";
                break;
            case LAST_PAY_NOT_DONE:
                result = "Previous payment is not completed yet";
                break;
            case FAIL_IS_MAIN_THREAD:
                result = "The method is not excuted on the main thread";
                break;
            case NOT_PERMISSION_READ_PHONE_STATE:
                result = "Please grand the READ_PHONE_STATE permssion to make payment，Thank you.";
                break;
            case PAY_OVERTIME:
                result = " Sending SMS timeout，Please try again";
                break;
            case PAY_CANCEL:
                result = "Payment Canceled";
                break;
            case PAY_CONFIG_WRONG:
                result = "Payment configuration error";
                break;
            case PAY_TOO_OFTEN:
                result = "Payments too frequent";
                break;
            case 1001:
                result = "Payment result is being confirmed";
                break;
            default:
                result = "Unknow wrong";
        }
        if (resultCode < 100) {
            return activity.getResources().getString(R.string.aries_alert_pay_sim_card_wrong);
        }
        return result;
    }

    /**
     * The dialog cannot be cancelled. OK is the only way on, and it re-requests SEND_SMS and
     * READ_PHONE_STATE without RECEIVE_SMS.
     */
    private void showPermissionDialog(final Activity activity, final String message, final PermissionUtils.PermissionCallback permissionCallback) {
        final String[] permissions = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.requestPermissions(activity, permissions, permissionCallback);
                    }
                })
                .show();
    }

    /**
     * Shows the outcome text and delivers the callback only when OK is pressed. Here 1000 means
     * success, 1001 means paying, and anything else is a failure with the optional toast.
     */
    private void showResultDialog(final Context context, final String message, final int resultCode, final OrderEntity orderEntity, final RequestDataCallBack dataCallBack) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultCode == 1000) {
                            dataCallBack.sendSmsSuccess(orderEntity);
                        } else if (resultCode == 1001) {
                            dataCallBack.onPaying(orderEntity);
                        } else {
                            dataCallBack.payFail(resultCode);
                            if (GlobalCache.getInstance().payFailToastEnabled) {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * The first denied permission, in the order SEND_SMS, RECEIVE_SMS, READ_PHONE_STATE, decides
     * the code. For example, SEND_SMS granted but RECEIVE_SMS denied gives 110 and is tracked as a
     * SIM-permission failure. With all granted, both statistics are recorded with 0 and 0 is
     * returned.
     */
    private int checkPermissions(Context context, int currentFlag, OrderStats orderStats) {
        int code = 0;
        String[] permissions = new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                code = permission.equals(Manifest.permission.SEND_SMS) ? AriesPayManager.NOT_PERMISSION_SEND_SMS : AriesPayManager.NOT_PERMISSION_READ_PHONE_STATE;
                break;
            }
        }

        if (code != 0) {
            if (code == AriesPayManager.NOT_PERMISSION_SEND_SMS) {
                StatisticsReporter.trackPermissionSms(orderStats, code, currentFlag + "");
            } else {
                StatisticsReporter.trackPermissionSim(orderStats, code, currentFlag + "");
            }
        } else {
            StatisticsReporter.trackPermissionSms(orderStats, 0, currentFlag + "");
            StatisticsReporter.trackPermissionSim(orderStats, 0, currentFlag + "");
        }
        return code;
    }

    /**
     * Reads the version from the app manifest meta-data. A missing package or meta-data bundle
     * gives the empty string, while an absent key gives null, as Bundle.get does.
     */
    static String getSdkVersion(Context context) {
        String version = "";
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                version = (String) info.metaData.get("tran_aries_sdk_version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 如果发生包名未找到异常，打印堆栈信息
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Static field, so the listener is shared by every report in the process.
     */
    public void setStatisticsSynchroListener(StatisticsSynchroListener statisticsSynchroListener) {
        StatisticsReporter.synchroListener = statisticsSynchroListener;
    }

    /**
     * An empty key is ignored and the earlier custom key is kept.
     */
    public void setCustomApiKey(String apiKey) {
        if (!TextUtils.isEmpty(apiKey)) {
            GlobalCache.getInstance().customApiKey = apiKey;
        }
    }

    /**
     * The lock covers only posting to the main thread, where the real work runs. If payCore
     * already has billing points, the method reports 1000 and does nothing else. Otherwise it
     * stores the context and sets up the core, then chains the ad-id lookup, the phone-permission
     * request and initPayInternal with a null country code.
     */
    public synchronized void initAriesPay(final Context context, final String apId, final String cpId, final String apiKey, final QueryBillingPointCallBack callBack) {
        final Context applicationContext = context.getApplicationContext();
        AriesUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (payCore != null && payCore.getSupportPayInfos() != null && payCore.getSupportPayInfos().size() > 0) {
                    Log.w("NovaPay", "initAriesPay already init or initing：" + payCore.getSupportPayInfos().size());
                    callBack.initPayCofigureResult(1000);
                } else {
                    Log.i("NovaPay", "initAriesPay:a:" + apId + ",c:" + cpId + ",k:" + apiKey);
                    initialized = true;
                    GlobalCache.getInstance().context = applicationContext.getApplicationContext();
                    StatisticsReporter.init(GlobalCache.getInstance().context);
                    // The web channel's page takes its context from CoreUtil.
                    CoreUtil.init(applicationContext);
                    AriesPayManager.this.context = applicationContext.getApplicationContext();
                    payCore = PayManager.getInstance();
                    Log.w("NovaPay", "initAriesPay:" + payCore);
                    SdkConfig.sdkVersion = getSdkVersion(applicationContext);
                    // The ad id must be stored in GlobalCache before initPayInternal runs,
                    // because orders and the billing query read it.
                    AdIdHelper.getAdId(GlobalCache.getInstance().context, new ResultCallback() {
                        @Override
                        public void onResult(String adId) {
                            GlobalCache.getInstance().adId = adId;
                            requestPhonePermission(applicationContext, new Runnable() {
                                @Override
                                public void run() {
                                    initPayInternal(applicationContext, apId, cpId, apiKey, null, new QueryBillingPointCallBack() {
                                        @Override
                                        public void initPayCofigureResult(int result) {
                                            Log.w("NovaPay", "initAriesPayRs:" + result);
                                            callBack.initPayCofigureResult(result);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null before initialization. Otherwise the core's list is fetched a second time for
     * the return value.
     */
    public List<SupportPayInfoEntity> getCurrentSupportPayInfo() {
        Log.i("NovaPay", "start getCurrentSupportPayInfo");
        if (payCore == null) return null;
        List<SupportPayInfoEntity> supportPayInfos = payCore.getSupportPayInfos();
        if (supportPayInfos == null) {
            Log.i("NovaPay", "getCurrentSupportPayInfo:null");
        } else {
            Log.i("NovaPay", "getCurrentSupportPayInfoSize:" + supportPayInfos.size());
        }
        return payCore.getSupportPayInfos();
    }

    /**
     * Before initialization, the order is reported as not existing. With no stored context it is
     * reported as still paying. Otherwise the uploader is triggered and the core answers the
     * query.
     */
    public void queryOrderStatus(OrderEntity orderEntity, OrderQueryCallBack callBack) {
        if (payCore == null) {
            callBack.notExit(orderEntity);
            return;
        }
        if (GlobalCache.getInstance().context == null) {
            callBack.onPaying(orderEntity);
            return;
        }
        TaskUploader.getInstance().init(GlobalCache.getInstance().context);
        TaskUploader.getInstance().triggerUpload();
        payCore.queryOrder(orderEntity, callBack);
    }

    /**
     * Returns the new order number at once, before any payment outcome. It returns null when not
     * initialized, with PAY_NEED_INIT posted to the callback, or when another payment is in
     * progress, in which case nothing is called back.
     */
    public synchronized String startRequestPay(final Activity activity, final String productName,
                                               final String productId, final String currency, final double price,
                                               final String country, final RequestDataCallBack callback) {
        if (!initialized) {
            Log.w("NovaPay", "need init arie");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.payFail(PAY_NEED_INIT);
                }
            });
            return null;
        }
        if (paying) {
            return null;
        }

        payStatistics = OrderStats.createOrder(productName, productId, currency, price, country, GlobalCache.getInstance().adId);
        paying = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wrapper clears the paying flag after the caller's callback returns, for each
                // of the three outcomes.
                startPayAfterCheck(activity, productName, productId, currency, price, country, payStatistics, new RequestDataCallBack() {
                    @Override
                    public void payFail(int resultCode) {
                        callback.payFail(resultCode);
                        paying = false;
                    }

                    @Override
                    public void sendSmsSuccess(OrderEntity orderEntity) {
                        callback.sendSmsSuccess(orderEntity);
                        paying = false;
                    }

                    @Override
                    public void onPaying(OrderEntity orderEntity) {
                        callback.onPaying(orderEntity);
                        paying = false;
                    }
                });
            }
        });
        return payStatistics.orderNum;
    }

    /**
     * Needs initAriesPay to have run, because payCore is null until then. Uses the most recently
     * stored context, which may be the last paying activity.
     */
    public void onAriesPaySmsReceiver(Intent intent) {
        payCore.onIntent(context, intent);
    }
}
