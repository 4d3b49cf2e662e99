/*
 * Static entry point of the payment SDK. init sets up the core utilities and stores the app name,
 * client id and API key on the shared PayManager singleton, then starts both analytics clients.
 * startPay builds its Intent from CoreUtil.getContext(), so init runs first. startPay records the
 * requested country and currency on PayManager and opens PayActivity with the amount and order
 * reference as extras. Results reach callers only through IPayListener objects registered with
 * addListener.
 */
package com.transsion.ariespay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.transsion.ariespay.internal.Analytics;
import com.transsion.ariespay.internal.PayLog;
import com.transsion.ariespay.internal.PayManager;
import com.transsion.ariespay.activity.PayActivity;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;

public class AriesPay {

    /**
     * PayActivity finishes itself on onStart and onPayFail, and its cancel dialog sends onPayFail
     * with -1 to every registered listener.
     */
    public interface IPayListener{
        void onStart(int errorCode,String reference,String errorMsg);

        void onPayProcess(int result,String reference,String url,double amount);

        void onPayResult(int result,String referenceId,String orderId,double amount);

        /**
         * @param errorCode -1 user cancel
         */
        void onPayFail(int errorCode, String errorMsg, String errorType);
    }


    public static void init(final Context context, final String appName, final String clientId
            ,final String apikey, final boolean isDebug){
        CoreUtil.init(context);
        CoreUtil.setDebug(isDebug);
        CoreUtil.setLogForceOpen(isDebug);
        PayManager.getInstance().setAppName(appName).setClientId(clientId).setApiKey(apikey);
        Analytics.init();
        AthenaAnalytics.init(context,"aries", 1043,isDebug);
        Analytics.event().withInitInfo().setEventName("ar_null_init_ep").sendExposure();
    }

    /**
     * Runs the five-argument init, then sets the country callback only when one is given, so a
     * null leaves PayManager's current callback untouched.
     */
    public static void init(final Context context, final String appName, final String clientId
            ,final String apikey, final boolean isDebug,final ICountryCB countryCB){
        init(context,appName,clientId,apikey,isDebug);
        if(countryCB != null) {
            PayManager.getInstance().setCountryCallback(countryCB);
        }
    }

    /**
     * @param amount pay amount
     * @param orderNo pay order order
     */
    public static void startPay(final double amount,final String orderNo){
        // Empty country and currency pass the check in the overload below, so the page lets the
        // user pick a country.
        startPay(amount,orderNo,"","");
    }

    public static void startPay(final double amount,final String orderNo,String countryCode,String currency){
        // A currency without a country is refused: the call only logs and returns, so no page
        // opens, no state changes and no listener is told.
        if(!TextUtils.isEmpty(currency) && TextUtils.isEmpty(countryCode)){
            PayLog.logger.d("start pay: Because you chose the currency, please choose the right country code.");
            return;
        }
        PayManager.getInstance().setRequestedCountry(countryCode);
        PayManager.getInstance().setRequestedCurrency(currency);
        Analytics.amount = amount;
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not be an
        // Activity.
        Intent intent = new Intent(CoreUtil.getContext(), PayActivity.class);
        intent.putExtra("amount",amount);
        intent.putExtra("reference",orderNo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreUtil.getContext().startActivity(intent);
        Analytics.event().setEventName("ar_paymethod_startpay_ep").withCommonInfo().withCountryCode(countryCode).withCurrency(currency).sendExposure();
    }

    /**
     * Call this method when confirm success.
     */
    public static void confirm(final String orderNo,final String paymentId){
        PayManager.getInstance().confirm(orderNo,paymentId);
    }

    public static void addListener(final IPayListener iPayListener){
        PayManager.getInstance().addListener(iPayListener);
    }

    public static void removeListener(final IPayListener iPayListener){
        PayManager.getInstance().removeListener(iPayListener);
    }
}
