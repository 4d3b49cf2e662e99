/*
 * Reads per-SIM details (active count, operator code, subscriber id) and sends SMS through a
 * chosen subscription, with the shared simSlotIndex deciding which SIM sendSms and the statistics
 * code use. Each query has three paths. Before API 22 it defers to PayUtil's single-SIM helpers,
 * and in PayUtil.testMode it returns fixed test values. Otherwise it asks SubscriptionManager,
 * falling back to PayUtil when the list is null or the index is out of range. getSimImsi relies on
 * getSubscriberId, which reaches TelephonyManager by reflection through invokeTelephonyMethod and
 * findParameterTypes.
 */
package com.transsion.manager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.transsion.pay.PayUtil;
import com.transsion.pay.bean.PayResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SimUtils {

    /**
     * Shared position into the active subscription list. sendSms sends from it, and the statistics
     * classes read it for mcc, mnc and the 1-based simindex, so 0 reports as "sim1".
     */
    public static int simSlotIndex = 0;
    public static int sendTryNumber = 0;

    /**
     * Returns 1 before API 22, without READ_PHONE_STATE, or when the lookup throws (simCount keeps
     * its start value). Returns 2 in test mode. Otherwise it returns the live active subscription
     * count, which can be 0 with no SIM inserted.
     */
    public static int getActiveSimCount(Context context) {
        int simCount = 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return 1;
        } else {
            if (PayUtil.testMode) return 2;
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return simCount;
                }
                SubscriptionManager sm = SubscriptionManager.from(context);
                simCount = sm.getActiveSubscriptionInfoCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return simCount;
    }

    /**
     * Builds the operator code as a 3-digit mcc followed by an mnc of at least 2 digits, both
     * left-padded with zeros; mcc 45 and mnc 7 give "045" and "07", so "04507". Any exception,
     * including a null info for an empty slot, falls back to PayUtil.getSimOperator.
     */
    public static String getSimOperatorByIndex(Context context, int index) {
        String simOperator = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            simOperator = PayUtil.getSimOperator(context);
        } else {
            if (PayUtil.testMode) {
                if (index == 0) {
                    simOperator = PayUtil.testMccMnc;
                }else{
                    simOperator = PayUtil.testMccMncAlt;
                }
                return simOperator;
            }
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList == null) {
                    return PayUtil.getSimOperator(context);
                }
                // The list size only bounds the index here; the record itself is then fetched by
                // slot index, not by list position.
                if (index >= subscriptionInfoList.size()) return PayUtil.getSimOperator(context);
                if(index < 0 ) return PayUtil.getSimOperator(context);
                SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(index);
                String mcc = "" + info.getMcc();
                if (mcc.length() < 3) {
                    for (int i = mcc.length(); i < 3; i++) {
                        mcc = "0" + mcc;
                    }
                }
                String mnc = "" + info.getMnc();
                if (mnc.length() < 2) {
                    // The bound shrinks as mnc grows, so a one-digit mnc gets exactly one zero:
                    // "7" becomes "07".
                    for (int i = 0; i < 2 - mnc.length(); i++) {
                        mnc = "0" + mnc;
                    }
                }
                simOperator = mcc + mnc;
            } catch (Exception e) {
                e.printStackTrace();
                simOperator = PayUtil.getSimOperator(context);
            }
        }
        return simOperator;
    }

    /**
     * Unlike the other lookups, the non-test path here is not inside a try, so SubscriptionManager
     * exceptions reach the caller.
     */
    public static String getSimImsi(Context context,int index){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return PayUtil.getImsi(context);
        } else {
            if (PayUtil.testMode) {
                if (index == 0) {
                    return PayUtil.testImsi;
                }
                return PayUtil.testImsiAlt;
            }
        }
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfoList == null) {
            return PayUtil.getImsi(context);
        }
        if (index >= subscriptionInfoList.size() || index < 0){
            return PayUtil.getImsi(context);
        }
        // Here index is a position in the active list, and that entry's subscription id is what
        // the reflective lookup takes.
        int subscriptionId = subscriptionInfoList.get(index).getSubscriptionId();
        String imsi = getSubscriberId(subscriptionId,context);
        if(!TextUtils.isEmpty(imsi)) return imsi;
        // With no readable subscriber id, the result is built from the operator code plus the
        // index digit, padded with "1" to 15 characters. Operator "04507" and index 1 give
        // "045071" (6 characters), then nine 1s: "045071111111111". A value already 15 or more
        // characters long is returned unchanged.
        String simOperator = SimUtils.getSimOperatorByIndex(context,index);
        //构造15位imsi
        imsi = simOperator+index;
        int len = 15 - imsi.length();
        Log.i("xxx","needLength:"+len);
        if(imsi.length()<15){
            for (int i = 0; i < len; i++) {
                imsi += "1";
            }
        }
        return imsi;
    }

    /**
     * Joins prefix and suffix with a space and splits the text into SMS parts. The same
     * pendingIntent is passed once per part, so a sent callback can fire once per part; no
     * delivery intents are given. From API 22 it sends through the subscription at list position
     * simSlotIndex. A null list, or any exception such as that position being out of range, sends
     * through the default SmsManager instead.
     */
    public static void sendSms(Context context, PayResult payResult, PendingIntent pendingIntent) {
        String to = payResult.getDestinationNumber();
        String smsContext = payResult.getMessagePrefix() + " " + payResult.getMessageSuffix();

        SmsManager smsManager = SmsManager.getDefault();
        Log.i("TranssionPay", "sendMsg:" + smsContext + ",toNum:" + to);
        ArrayList<String> messages_content = smsManager.divideMessage(smsContext);
        int size = messages_content.size();
        ArrayList<PendingIntent> sentIntentList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            sentIntentList.add(pendingIntent);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            smsManager.sendMultipartTextMessage(to, null, messages_content, sentIntentList, null);
        } else {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList == null) {
                    smsManager.sendMultipartTextMessage(to, null, messages_content, sentIntentList, null);
                    return;
                }
                int subscriptionId = subscriptionInfoList.get(simSlotIndex).getSubscriptionId();
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                smsManager.sendMultipartTextMessage(to, null, messages_content, sentIntentList, null);
            } catch (Exception e) {
                e.printStackTrace();
                smsManager = SmsManager.getDefault();
                smsManager.sendMultipartTextMessage(to, null, messages_content, sentIntentList, null);
            }
        }
    }

    /**
     * Shows a long toast for any result code other than RESULT_OK and a short toast on success.
     */
    private static BroadcastReceiver sendResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AriesBroadcastReceiver", "send。。" + intent.getAction() + "---" + getResultCode() + "---" + getResultData());
            String msg = "";
            if (getResultCode() != Activity.RESULT_OK) {
                msg = "发送失败";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else {
                msg = "短信发送成功";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows a long toast whenever it fires, without checking the result code.
     */
    private static BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("AriesBroadcastReceiver", "receiver。。" + intent.getAction() + "---" + getResultCode() + "---" + getResultData());
            Toast.makeText(context, "对方接收成功", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Yields null when the reflective call fails, is skipped, or itself returns null.
     */
    public static String getSubscriberId(int subscriptionId,Context context){
        return (String)invokeTelephonyMethod(subscriptionId,"getSubscriberId",context);
    }

    /**
     * Invokes the named TelephonyManager method with the subscription id as its single argument.
     * It returns null before API 21, for a negative id, and whenever lookup or invocation throws,
     * for example when the method is not public or the parameter types found don't fit one int.
     */
    public static Object invokeTelephonyMethod(int subscriptionId,String methodName,Context context){
        Object result = null;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Method method = telephony.getClass().getMethod(methodName, findParameterTypes(methodName));
                if(subscriptionId>=0) {
                    result = method.invoke(telephony, subscriptionId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Parameter types of the first TelephonyManager method with this name that takes arguments
    public static Class[] findParameterTypes(String name){
        // If only zero-argument overloads match, the last one's empty array is returned; if none
        // match, the result is null, which getMethod treats as no parameters.
        Class[] types = null;
        try {
            Method[] methods = TelephonyManager.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if(name.equals(methods[i].getName())){
                    types = methods[i].getParameterTypes();
                    if(types.length>=1){
                        Log.i("AriesBroadcastReceiver","length:"+types.length);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return types;
    }
}
