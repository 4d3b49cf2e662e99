/*
 * Holds the billing state for the whole process in one instance. queryBillingPoint fetches the
 * server config, keeps the server's country rows and the web channel's prices, rewrites the
 * offline table, and builds supportPayInfos; on any error it uses the local table instead.
 * startRequestPay then finds the operator's SMS template for a price and sends it. The sent
 * broadcast comes back through AriesPayManager to onIntent, which answers the waiting callback.
 * Waiting sends are kept by order number, each with a main-thread timeout, and the sent receiver
 * stays registered only while some send waits.
 */
package com.transsion.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.AriesPayManager;
import com.transsion.manager.GlobalCache;
import com.transsion.manager.PayLimitConfig;
import com.transsion.manager.PaySupportParser;
import com.transsion.manager.SimUtils;
import com.transsion.manager.SmsRetryConfig;
import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.entity.PriceEntity;
import com.transsion.manager.entity.SupportPayInfoEntity;
import com.transsion.manager.inter.OrderQueryCallBack;
import com.transsion.manager.inter.QueryBillingPointCallBack;
import com.transsion.manager.inter.RequestDataCallBack;
import com.transsion.manager.statistics.OrderStats;
import com.transsion.manager.statistics.StatisticsReporter;
import com.transsion.pay.bean.Country;
import com.transsion.pay.bean.CountryList;
import com.transsion.pay.bean.CountryResponse;
import com.transsion.pay.bean.MoneyInfo;
import com.transsion.pay.bean.OperatorInfo;
import com.transsion.pay.bean.PayResult;
import com.transsion.pay.bean.SmsRecord;
import com.transsion.pay.bean.SmsTemplate;
import com.transsion.pay.config.SdkConfig;
import com.transsion.pay.db.SmsDao;
import com.transsion.pay.json.JsonParser;
import com.transsion.pay.net.urlhttp.HttpCallback;
import com.transsion.pay.net.urlhttp.HttpClient;
import com.transsion.queue.task.TaskFactory;
import com.transsion.queue.task.TaskUploader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SMS billing core behind AriesPayManager: it loads the SIM operator's billing points from the
 * server (or the local table when the server can't be reached), sends the paying SMS and hears its
 * sent result, and asks the server about orders.
 */
public class PayManager {
    /**
     * The action carries the order number out with the PendingIntent; the receiver adds the result
     * code under EXTRA_RESULT_CODE before handing the intent on.
     */
    static final String ACTION_SMS_SENT = "com.transsion.pay.SMS_SENT";
    static final String EXTRA_ORDER_NUM = "orderNum";
    static final String EXTRA_RESULT_CODE = "resultCode";

    /**
     * True while an SMS payment runs; AriesPayManager sets and clears it.
     */
    public boolean sending = false;

    /**
     * Replaced by a new list on each billing answer, with the operator's entry first when found
     * and the web channel's after it.
     */
    private List<SupportPayInfoEntity> supportPayInfos;
    /** The web channel's prices for the SIM's MCC. */
    private SupportPayInfoEntity webPayInfo;
    /** The server's billing rows for the SIM's MCC; null when they came from the local table. */
    private Country netCountry;
    /**
     * Order number to its waiting send. An entry lives from just before the SMS goes out until its
     * sent result, its timeout or a send exception removes it.
     */
    private final Map<String, PendingSms> pendingSms = new HashMap<>();
    /**
     * Bound to the main looper, so every timeout Runnable runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Registered while a paying SMS waits for its sent result. */
    private BroadcastReceiver sentReceiver;
    /**
     * Kept so that unregistering uses the same application context the receiver was registered on.
     */
    private Context receiverContext;

    /**
     * Holder idiom: the instance is made on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final PayManager INSTANCE = new PayManager();
    }

    private PayManager() {
    }

    public static PayManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static String url(String path) {
        // GlobalCache's testMode picks one of the two hosts; the path is appended as it is.
        return (GlobalCache.getInstance().testMode ? "https://test.payment-api.example" : "https://payment-api.example") + path;
    }

    /**
     * The SIM operator's prices and the web channel's after a billing query, null before.
     */
    public List<SupportPayInfoEntity> getSupportPayInfos() {
        return supportPayInfos;
    }

    /**
     * Asks the server for the SIM operator's billing config and answers 1000 when the operator or
     * the web channel has prices, 106 when neither has, or the server's code for unknown ids.
     */
    public void queryBillingPoint(final Context context, String apId, String cpId, String apiKey, String countryCode,
                                  String adId, final QueryBillingPointCallBack callBack) {
        // The default SIM's MCC plus MNC is read once and used in the request and in every
        // fallback, so all answers describe the same operator.
        final String operator = PayUtil.getSimOperator(context);
        JSONObject params = new JSONObject();
        try {
            params.put("apId", apId).put("cpId", cpId).put("apiKey", apiKey).put("mccmnc", operator)
                    .put("countryCode", countryCode).put("adId", adId).put("sdkVersion", SdkConfig.sdkVersion);
        } catch (Exception e) {
            // A failure here is only logged; the request is still sent with whatever fields were
            // added.
            e.printStackTrace();
        }
        HttpClient.post(url("/aries-data/online/billing-config"), params.toString(), null, new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject answer = new JSONObject(json);
                    int code = answer.getInt("code");
                    // Any other code is passed straight to the caller, and the stored billing
                    // state is left untouched.
                    if (code != 1000) {
                        callBack.initPayCofigureResult(code);
                        return;
                    }
                    applyBillingConfig(context, operator, answer, callBack);
                } catch (Exception e) {
                    e.printStackTrace();
                    useLocalTable(context, operator, callBack);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.i("TranssionPay", "queryBillingPoint: " + code + "," + msg);
                // Without the server, the offline table decides and the web channel is left out.
                useLocalTable(context, operator, callBack);
            }
        });
    }

    private void applyBillingConfig(final Context context, String operator, JSONObject answer,
                                    final QueryBillingPointCallBack callBack) {
        String config = answer.optString("config", "{}");
        String limit = answer.optString("limit");
        // The same limit text feeds both the pay-limit and the SMS-retry configs.
        PayLimitConfig.getInstance().updateConfig(limit);
        SmsRetryConfig.getInstance().updateConfig(limit);
        CountryResponse response = JsonParser.parseCountryResponse(config);
        // Kept for findOperator, which prefers these rows over the local table.
        netCountry = response == null ? null : response.getCountry();
        webPayInfo = PaySupportParser.parseNetPriceInfo(context, answer.optString("prices"));
        // Parsed before the offline file is rewritten, so this answer does not depend on that
        // write.
        final SupportPayInfoEntity operatorInfo = PaySupportParser.parseCacheConfig(context, operator, config);
        // The answer replaces the MCC's entry in files/config, the table used when offline.
        PaySupportParser.requestConfigChain(context, Collections.singletonList(operator.substring(0, 3)),
                Collections.singletonList(config), 0, new PaySupportParser.ResultCallback() {
                    // Success or failure of the file write gives the caller the same answer; the
                    // write only affects later offline lookups.
                    @Override
                    public void onSuccess() {
                        answer(operatorInfo, callBack);
                    }

                    @Override
                    public void onFailure() {
                        answer(operatorInfo, callBack);
                    }
                });
    }

    private void useLocalTable(Context context, String operator, QueryBillingPointCallBack callBack) {
        // Both server fields are cleared so that rows from an earlier server answer never mix with
        // the local table.
        netCountry = null;
        webPayInfo = null;
        answer(PaySupportParser.getSupportPayInfo(context, operator), callBack);
    }

    private void answer(SupportPayInfoEntity operatorInfo, QueryBillingPointCallBack callBack) {
        List<SupportPayInfoEntity> infos = new ArrayList<>();
        if (operatorInfo != null) {
            infos.add(operatorInfo);
        }
        if (webPayInfo != null) {
            infos.add(webPayInfo);
        }
        supportPayInfos = infos;
        // One or two entries give 1000; an empty list, e.g. no row for this operator and no web
        // prices, gives INVAILD_CONFIGURE.
        callBack.initPayCofigureResult(infos.size() > 0 ? 1000 : AriesPayManager.INVAILD_CONFIGURE);
    }

    /**
     * The web channel's prices when they hold this price, else null.
     */
    public SupportPayInfoEntity findPayInfoByPrice(double price) {
        // Only the web channel is searched, and prices must be exactly equal as doubles.
        if (webPayInfo == null) return null;
        for (PriceEntity p : webPayInfo.priceEntities) {
            if (p.price == price) return webPayInfo;
        }
        return null;
    }

    private OperatorInfo findOperator(Context context, String operator) {
        // The server's country is used when the operator code starts with its country code;
        // otherwise the local table's countries are scanned with the same prefix test.
        Country country = netCountry;
        if (country == null || !operator.startsWith(String.valueOf(country.getCountryCode()))) {
            country = null;
            CountryList local = PaySupportParser.getLocalSupportInfo(context);
            if (local != null && local.getCountries() != null) {
                for (Country c : local.getCountries()) {
                    // The scan does not stop at a match, so when several countries match, the last
                    // one in the list is used.
                    if (c != null && operator.startsWith(String.valueOf(c.getCountryCode()))) country = c;
                }
            }
        }
        if (country == null || country.getOperators() == null) return null;
        for (OperatorInfo info : country.getOperators()) {
            // Everything after the first three characters is compared as a number with the row's
            // MNC, e.g. operator "12345" compares 45, so "045" and "45" match.
            if (Integer.parseInt(info.getMnc()) == Integer.parseInt(operator.substring(3))) return info;
        }
        return null;
    }

    /**
     * Sends the SMS of this price's billing point on the current SIM slot's operator. The outcome
     * arrives later through dataCallBack: sendSmsSuccess when the SMS went out, payFail with the
     * carrier's code, or PAY_OVERTIME when no result comes within the retry interval.
     */
    public void startRequestPay(Context context, String apId, String cpId, String apiKey, double price,
                                String extrasJson, final OrderStats orderStats, final RequestDataCallBack dataCallBack) {
        // This is the operator of the slot held in SimUtils.simSlotIndex, not the default SIM that
        // queryBillingPoint read.
        String operator = SimUtils.getSimOperatorByIndex(context, SimUtils.simSlotIndex);
        // Fewer than four characters cannot hold a three-digit MCC plus an MNC, so the payment
        // stops before any lookup.
        if (TextUtils.isEmpty(operator) || operator.length() < 4) {
            dataCallBack.payFail(AriesPayManager.INVAILD_IMSI);
            return;
        }
        OperatorInfo operatorInfo = findOperator(context, operator);
        if (operatorInfo == null || operatorInfo.getMoneys() == null) {
            dataCallBack.payFail(AriesPayManager.INVAILD_CONFIGURE);
            return;
        }
        SmsTemplate template = null;
        for (MoneyInfo money : operatorInfo.getMoneys()) {
            // Table prices are parsed from text and compared as doubles; a matching row gives its
            // first keycode, and a later matching row replaces an earlier one.
            if (Double.parseDouble(money.getMoney()) == price && money.getKeycodes() != null) {
                template = money.getKeycodes().get(0);
            }
        }
        if (template == null) {
            dataCallBack.payFail(AriesPayManager.INVAILD_MONEY);
            return;
        }
        final String orderNum = orderStats.orderNum;
        // The keyword routes the SMS at the operator, the order number matches it to the order.
        PayResult payResult = new PayResult();
        payResult.setOrderId(orderNum);
        payResult.setDestinationNumber(template.getShortCode());
        payResult.setMessagePrefix(template.getKeyword());
        payResult.setMessageSuffix(orderNum);

        // Registered before sending so the sent broadcast cannot arrive unheard; only the first
        // call registers, and later ones reuse the same receiver.
        registerSentReceiver(context.getApplicationContext());
        // setPackage keeps the broadcast inside this app, and the order number travels with it so
        // onIntent can find the waiting send.
        Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName()).putExtra(EXTRA_ORDER_NUM, orderNum);
        // The order number's hash as request code gives each order its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an equal one, and FLAG_IMMUTABLE is required
        // when targeting API 31 and later.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, orderNum.hashCode(), sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final PendingSms pending = new PendingSms(orderStats, dataCallBack);
        pending.timeout = new Runnable() {
            @Override
            public void run() {
                // Acts only when this same entry is still waiting; if onIntent already removed it,
                // nothing happens. The receiver is released only when no other send waits.
                if (pendingSms.remove(orderNum) == pending) {
                    stopListening();
                    dataCallBack.payFail(AriesPayManager.PAY_OVERTIME);
                }
            }
        };
        // Stored before sending, so a result that comes back at once still finds its entry.
        pendingSms.put(orderNum, pending);
        try {
            SimUtils.sendSms(context, payResult, sentIntent);
        } catch (Exception e) {
            e.printStackTrace();
            pendingSms.remove(orderNum);
            stopListening();
            dataCallBack.payFail(AriesPayManager.PAY_FAIL);
            return;
        }
        SmsRecord record = new SmsRecord();
        record.setShortcode(template.getShortCode());
        record.setKeyword(template.getKeyword());
        record.setPrice(String.valueOf(price));
        // The stored content is keyword and order number joined by a space, e.g. keyword "ABC" and
        // order "42" give "ABC 42".
        record.setSmsContent(payResult.getMessagePrefix() + " " + payResult.getMessageSuffix());
        record.setUplinkTime(String.valueOf(System.currentTimeMillis()));
        record.setStatus("sent");
        record.setVersion(SdkConfig.sdkVersion);
        new SmsDao(context.getApplicationContext()).insert(record);
        StatisticsReporter.trackPaySendSms(orderStats, 0, template.getSpId(), SimUtils.sendTryNumber);
        // smsRetryInterval is in seconds, e.g. 30 gives 30000 ms; the 1000L keeps the product a
        // long.
        handler.postDelayed(pending.timeout, GlobalCache.getInstance().smsRetryInterval * 1000L);
    }

    private void registerSentReceiver(Context appContext) {
        // One receiver serves every waiting send, so a second registration is skipped.
        if (sentReceiver != null) return;
        receiverContext = appContext;
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode is the sender's result, such as RESULT_OK; it is copied into the
                // intent because onIntent reads it from there.
                intent.putExtra(EXTRA_RESULT_CODE, getResultCode());
                AriesPayManager.getsInstance().onAriesPaySmsReceiver(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // NOT_EXPORTED keeps other apps from delivering this action to it.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(sentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(sentReceiver, filter);
        }
    }

    private void stopListening() {
        // Unregisters only when no send waits, so one order ending does not stop another order's
        // result from being heard.
        if (sentReceiver != null && pendingSms.isEmpty()) {
            receiverContext.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
    }

    /**
     * The sent result of a paying SMS; only its first part's result counts.
     */
    public void onIntent(Context context, Intent intent) {
        // An order number that is unknown or already answered, by its timeout or an earlier
        // broadcast, finds no entry and is ignored.
        PendingSms pending = pendingSms.remove(intent.getStringExtra(EXTRA_ORDER_NUM));
        if (pending == null) return;
        // Cancelling the timeout keeps the order from also failing with PAY_OVERTIME.
        handler.removeCallbacks(pending.timeout);
        stopListening();
        // A missing result code counts as RESULT_CANCELED and takes the failure path.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        if (resultCode == Activity.RESULT_OK) {
            OrderEntity order = new OrderEntity();
            order.orderNum = pending.orderStats.orderNum;
            order.orderTime = pending.orderStats.timestamp;
            order.tag = OrderEntity.TAG_SMS;
            pending.callBack.sendSmsSuccess(order);
        } else {
            // The raw result code goes to payFail unchanged.
            pending.callBack.payFail(resultCode);
        }
    }

    /**
     * Asks the server for the order's status and answers by it; no answer gives netError.
     */
    public void queryOrder(final OrderEntity order, final OrderQueryCallBack callBack) {
        JSONObject params = new JSONObject();
        try {
            params.put("orderNum", order.orderNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpClient.post(url("/aries-data/online/order-query"), params.toString(), null, new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // The status is written into the caller's order object before the switch, so
                    // every callback sees it set.
                    order.orderStatus = new JSONObject(json).getInt("orderStatus");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks orderStatus is reported like no answer at
                    // all.
                    callBack.netError();
                    return;
                }
                switch (order.orderStatus) {
                    case OrderEntity.ORDER_STATUS_SUCCESS:
                        callBack.onSucess(order);
                        break;
                    case OrderEntity.ORDER_STATUS_FAIL:
                    case OrderEntity.ORDER_STATUS_TIME_OUT_FAIL:
                        callBack.onFail(order);
                        break;
                    case OrderEntity.ORDER_STATUS_NOEXIT:
                        callBack.notExit(order);
                        break;
                    // Any other status value counts as still paying.
                    default:
                        callBack.onPaying(order);
                }
            }

            @Override
            public void onError(int code, String msg) {
                callBack.netError();
            }
        });
    }

    /**
     * Queues the report that this order failed; TaskUploader posts it when there is a network.
     */
    public void uploadPaymentStatus(String orderNum) {
        JSONObject body = new JSONObject();
        try {
            // The status sent is always ORDER_STATUS_FAIL; this method reports failures only.
            body.put("orderNum", orderNum).put("status", OrderEntity.ORDER_STATUS_FAIL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TaskUploader.getInstance().addTask(TaskFactory.createTask(url("/aries-data/online/pay-status"), "POST",
                body.toString(), null, null, 0, 30, 0));
    }

    /**
     * One waiting send: the stats and callback that onIntent answers, and the timeout, which is
     * set after construction because it refers to this object.
     */
    private static class PendingSms {
        final OrderStats orderStats;
        final RequestDataCallBack callBack;
        Runnable timeout;

        PendingSms(OrderStats orderStats, RequestDataCallBack callBack) {
            this.orderStats = orderStats;
            this.callBack = callBack;
        }
    }
}
