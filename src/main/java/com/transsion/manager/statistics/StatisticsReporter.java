/*
 * Sends payment events to an analytics library and, when set, to synchroListener. Each track
 * method starts from OrderStats.toBundle, adds order fields, then calls fillCommonParams, which
 * refreshes timestamp, mcc, mnc, code, message and network for the SIM at SimUtils.simSlotIndex.
 * Most methods then submit the bundle under an event name with a fixed numeric id; the two H5
 * methods only notify the listener. The static enabled flag gates init and every track method.
 */
package com.transsion.manager.statistics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.manager.AriesPayManager;
import com.transsion.manager.GlobalCache;
import com.transsion.manager.SimUtils;
import com.transsion.manager.inter.StatisticsSynchroListener;
import com.transsion.manager.utils.NetworkTypeUtils;

import java.util.Map;

public class StatisticsReporter {

    /**
     * When false, init and all track methods return before building anything; the three methods
     * wrapped in a try still log first.
     */
    static boolean enabled = true;

    /**
     * Registers with the analytics library using fixed arguments, and does nothing when disabled.
     */
    public static void init(Context context) {
        if (!enabled) return;
        AthenaAnalytics.init(context, "ariesPay", 7431, false);
    }

    /**
     * Optional mirror of every event. It receives "aries_" plus the event name and, for every
     * method except trackStartPay, the code, so event "pay_check" with code 3 arrives as
     * "aries_pay_check3".
     */
    public static StatisticsSynchroListener synchroListener;

    /**
     * The map entries go in last, so they can replace any key set by toBundle or fillCommonParams.
     * A null map throws NullPointerException before anything is sent.
     */
    public static void trackEvent(OrderStats orderStats, String eventName, int code, Map<String, String> map) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        fillCommonParams(bundle,code);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName + code, bundle);
        }
        new AthenaCust(eventName, 743160000001l)
                .trackCommon(bundle, null).submit();
    }

    /**
     * Always reports code 0, so the message is "Success", and the listener name carries no code
     * suffix.
     */
    public static void trackStartPay(OrderStats orderStats) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        String eventName = "start_pay";
        bundle.putString("ordernum",orderStats.orderNum);
        bundle.putString("fgid",orderStats.getFgid());
        bundle.putString("billingpoint",orderStats.getBillingPoint());
        bundle.putString("money",orderStats.money+"");
        fillCommonParams(bundle,0);
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName, bundle);
        }
        new AthenaCust(eventName, 743160000002l)
                .trackCommon(bundle, null).submit();
    }

    /**
     * status must be a decimal integer string. Otherwise Integer.parseInt throws
     * NumberFormatException, nothing here catches it, and no event is sent.
     */
    public static void trackPermissionSim(OrderStats orderStats, int code, String status) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        String eventName = "permission_sim";
        bundle.putString("ordernum",orderStats.orderNum);
        bundle.putString("fgid",orderStats.getFgid());
        bundle.putString("billingpoint",orderStats.getBillingPoint());
        bundle.putString("money",orderStats.money+"");
        bundle.putInt("status",Integer.parseInt(status));
        fillCommonParams(bundle,code);
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName + code, bundle);
        }
        new AthenaCust(eventName, 743160000003l)
                .trackCommon(bundle, null).submit();
    }

    public static void trackPermissionSms(OrderStats orderStats, int code, String status) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        String eventName = "permission_sms";
        bundle.putString("ordernum",orderStats.orderNum);
        bundle.putString("fgid",orderStats.getFgid());
        bundle.putString("billingpoint",orderStats.getBillingPoint());
        bundle.putString("money",orderStats.money+"");
        bundle.putInt("status",Integer.parseInt(status));
        fillCommonParams(bundle,code);
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName + code, bundle);
        }
        new AthenaCust(eventName, 743160000004l)
                .trackCommon(bundle, null).submit();
    }

    /**
     * The status argument is stored under "spid", and simindex is 1-based: simSlotIndex 0 reports
     * "sim1".
     */
    public static void trackPayCheck(OrderStats orderStats, int code, String status) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        String eventName = "pay_check";
        bundle.putString("ordernum",orderStats.orderNum);
        bundle.putString("spid",status);
        bundle.putString("fgid",orderStats.getFgid());
        bundle.putString("billingpoint",orderStats.getBillingPoint());
        bundle.putString("money",orderStats.money+"");
        bundle.putString("simindex","sim"+(SimUtils.simSlotIndex+1)+"");
        fillCommonParams(bundle,code);
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName + code, bundle);
        }
        new AthenaCust(eventName, 743160000005l)
                .trackCommon(bundle, null).submit();
    }

    /**
     * Switch labels must be distinct compile-time constants, so none of the listed AriesPayManager
     * codes equals 0 or another listed code. Any other value yields the default text.
     */
    private static String getResultMessage(int code) {
        String result = "";
        switch (code) {
            case 0:
                result = "Success";
                break;
            case AriesPayManager.FAIL_IS_MAIN_THREAD:
                result = "The method is not excuted on the main thread";
                break;
            case AriesPayManager.OVER_DAY_OR_MONTH_LIMIT:
                result = "Payment times exceed the daily or monthly limit";
                break;
            case AriesPayManager.INVAILD_IMSI:
                result = "Invalid IMSI,please insert a valid sim card";
                break;
            case AriesPayManager.INVAILD_AP_ID:
                result = "Invalid AP_ID";
                break;
            case AriesPayManager.INVAILD_CP_ID:
                result = "Invalid CP_ID";
                break;
            case AriesPayManager.INVAILD_API_KEY:
                result = "Invalid API_KEY";
                break;
            case AriesPayManager.INVAILD_CONFIGURE:
                result = "Countries and operators are mismatched";
                break;
            case AriesPayManager.INVAILD_MONEY:
                result = "Invalid payment amount";
                break;
            case AriesPayManager.LAST_PAY_NOT_DONE:
                result = "Previous payment is not completed yet";
                break;
            case AriesPayManager.NOT_PERMISSION_READ_PHONE_STATE:
                result = "Please grand the READ_PHONE_STATE permssion to make payment，Thank you.";
                break;
            case AriesPayManager.NOT_PERMISSION_SEND_SMS:
                result = "Please grand the SEND_SMS permssion to make payment，Thank you.";
                break;
            case AriesPayManager.PAY_FAIL:
                result = "Payment Fail";
                break;
            case AriesPayManager.PAY_CANCEL:
                result = "Payment Canceled";
                break;
            case AriesPayManager.PAY_OVERTIME:
                result = " Sending SMS timeout，Please try again";
                break;
            case AriesPayManager.PAY_CONFIG_WRONG:
                result = "Payment configuration error";
                break;
            case AriesPayManager.PAY_TOO_OFTEN:
                result = "Payments too frequent";
                break;
            default:
                result = "Unknow wrong";
                break;
        }
        return result;
    }

    /**
     * status is put after fillCommonParams, and here spid is a separate argument rather than the
     * status.
     */
    public static void trackPaySendSms(OrderStats orderStats, int code, String spid, int status) {
        if (!enabled) return;
        Bundle bundle = orderStats.toBundle();
        String eventName = "pay_send_sms";
        bundle.putString("ordernum",orderStats.orderNum);
        bundle.putString("spid",spid);
        bundle.putString("fgid",orderStats.getFgid());
        bundle.putString("billingpoint",orderStats.getBillingPoint());
        bundle.putString("money",orderStats.money+"");
        bundle.putString("simindex","sim"+(SimUtils.simSlotIndex+1)+"");
        fillCommonParams(bundle,code);
        bundle.putInt("status",status);
        if (synchroListener != null) {
            synchroListener.track("aries_" + eventName + code, bundle);
        }
        new AthenaCust(eventName, 743160000006l)
                .trackCommon(bundle, null).submit();
    }

    /**
     * Unlike the earlier track methods, everything including bundle building is inside a try, so
     * failures are only printed. After fillCommonParams, message is replaced with the caller's
     * extras, so the text from getResultMessage does not reach the event.
     */
    public static void trackPaynicornPreOrder(OrderStats orderStats, int code, String extras) {
        try {
            Log.i("AriesBroadcastReceiver", "------------------staticPaynicornPreOrder:" + code);
            if (!enabled) return;
            Bundle bundle = orderStats.toBundle();
            String eventName = "pay_paynicorn_result";
            bundle.putString("ordernum",orderStats.orderNum);
            bundle.putString("fgid",orderStats.getFgid());
            bundle.putString("billingpoint",orderStats.getBillingPoint());
            bundle.putString("money",orderStats.money+"");
            fillCommonParams(bundle,code);
            bundle.putInt("code",code);
            bundle.putString("message",extras);
            if (synchroListener != null) {
                synchroListener.track("aries_" + eventName + code, bundle);
            }
            new AthenaCust(eventName, 743160000008l)
                    .trackCommon(bundle, null).submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null bundle returns at once. timestamp is overwritten with the time of sending, replacing
     * the creation time from toBundle, and mcc and mnc are recomputed for simSlotIndex. An
     * operator shorter than four characters leaves toBundle's earlier mnc in place (and its mcc
     * too when shorter than three), since containsKey is then true; the empty fallbacks apply only
     * to bundles lacking those keys. code, message and network are set outside the try, so they
     * are present even if the operator lookup throws.
     */
    private static void fillCommonParams(Bundle origin,int code){
        if(origin==null) return;
        try {
            origin.putString("timestamp",System.currentTimeMillis()+"");
            String simOperator = SimUtils.getSimOperatorByIndex(GlobalCache.getInstance().context,SimUtils.simSlotIndex);
            if(!TextUtils.isEmpty(simOperator)&&simOperator.length()>=3) {
                origin.putString("mcc", simOperator.substring(0, 3));
            }
            if(!TextUtils.isEmpty(simOperator)&&simOperator.length()>3){
                origin.putString("mnc",simOperator.substring(3));
            }
            if(!origin.containsKey("mcc")){
                origin.putString("mcc","");
            }
            if(!origin.containsKey("mnc")){
                origin.putString("mnc","");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        origin.putInt("code",code);
        origin.putString("message",getResultMessage(code));
        origin.putString("network", NetworkTypeUtils.getNetworkType(GlobalCache.getInstance().context)+"");
    }

    /**
     * Builds the same bundle as the pre-order method above under its own event name, but only
     * synchroListener receives it; no analytics event is submitted.
     */
    public static void trackPaynicornH5PreOrder(OrderStats orderStats, int code, String extras) {
        try {
            Log.i("AriesBroadcastReceiver", "------------------staticPaynicornH5PreOrder:" + code);
            if (!enabled) return;
            Bundle bundle = orderStats.toBundle();
            String eventName = "pay_paynicorn_h5_preorder";
            bundle.putString("ordernum",orderStats.orderNum);
            bundle.putString("fgid",orderStats.getFgid());
            bundle.putString("billingpoint",orderStats.getBillingPoint());
            bundle.putString("money",orderStats.money+"");
            fillCommonParams(bundle,code);
            bundle.putInt("code",code);
            bundle.putString("message",extras);
            if (synchroListener != null) {
                synchroListener.track("aries_" + eventName + code, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same way as the H5 pre-order method under a result event name, and again only the
     * listener is notified.
     */
    public static void trackPaynicornH5Result(OrderStats orderStats, int code, String extras) {
        try {
            Log.i("AriesBroadcastReceiver", "------------------staticPaynicornH5PayResult:" + code);
            if (!enabled) return;
            Bundle bundle = orderStats.toBundle();
            String eventName = "pay_paynicorn_h5_result";
            bundle.putString("ordernum",orderStats.orderNum);
            bundle.putString("fgid",orderStats.getFgid());
            bundle.putString("billingpoint",orderStats.getBillingPoint());
            bundle.putString("money",orderStats.money+"");
            fillCommonParams(bundle,code);
            bundle.putInt("code",code);
            bundle.putString("message",extras);
            if (synchroListener != null) {
                synchroListener.track("aries_" + eventName + code, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
