/*
 * Carries one order's identity and environment for statistics. createOrder fills it, toBundle
 * turns it into the base parameter bundle that StatisticsReporter extends, and the getters pull
 * values out of extrasJson or the current SIM. createOrder reads the default operator through
 * PayUtil. getMcc and getMnc re-read it for SimUtils.simSlotIndex and overwrite the simOperator
 * field, so later toBundle calls see that slot's value.
 */
package com.transsion.manager.statistics;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.GlobalCache;
import com.transsion.manager.SimUtils;
import com.transsion.manager.utils.NetworkTypeUtils;
import com.transsion.pay.PayUtil;
import com.transsion.pay.config.SdkConfig;

import org.json.JSONObject;

public class OrderStats {
    public String apid;
    public String cpid;
    public String appid;
    public String simOperator;
    public String timestamp;
    public String sdkVersion;
    public String orderNum = "-1";
    public double money;
    public String simSlot;//当前sim卡槽
    public String extrasJson;
    public String networkType;
    public String osVersion;
    public String deviceId;

    /**
     * orderNum is the current time in seconds followed by an 8-digit random number: 1 + 9*random
     * lies in [1, 10), and times 10^7 that gives 10000000 to 99999999. simSlot is always set to
     * "sim1" here.
     */
    public static OrderStats createOrder(String apid, String cpid,
                                         String appId, double price, String extrasJson, String deviceId) {
        Log.i("TranssionPay", "deviceId:" + deviceId);
        OrderStats orderStats = new OrderStats();
        orderStats.apid = apid;
        orderStats.cpid = cpid;
        orderStats.appid = appId;
        orderStats.money = price;
        orderStats.extrasJson = extrasJson;
        orderStats.simOperator = PayUtil.getSimOperator(GlobalCache.getInstance().context);
        orderStats.timestamp = System.currentTimeMillis() + "";
        orderStats.sdkVersion = SdkConfig.sdkVersion;
        orderStats.simSlot = "sim1";
        orderStats.networkType = NetworkTypeUtils.getNetworkType(GlobalCache.getInstance().context)+"";
        int randomNum = (int) ((1 + 9 * Math.random()) * Math.pow(10, 7));//8位随机数
        long timeStamp = System.currentTimeMillis() / 1000;
        orderStats.orderNum = timeStamp + "" + randomNum;
        orderStats.deviceId = deviceId;
        orderStats.osVersion = Build.VERSION.RELEASE;
        return orderStats;
    }

    /**
     * Splits simOperator into its first three characters as mcc and the rest as mnc, so "04507"
     * gives "045" and "07". A value of exactly three characters gives an empty mnc, and a shorter
     * or empty one gives both empty.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        try {
            bundle.putInt("code", 0);
            bundle.putString("message", "success");
            bundle.putString("timestamp", timestamp);
            bundle.putString("apid", apid);
            bundle.putString("cpid", cpid);//cpid
            bundle.putString("appid", appid);//应用
            if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
                bundle.putString("mcc", simOperator.substring(0, 3));
            } else {
                bundle.putString("mcc", "");
            }
            if (!TextUtils.isEmpty(simOperator) && simOperator.length() > 3) {
                bundle.putString("mnc", simOperator.substring(3));
            } else {
                bundle.putString("mnc", "");
            }
            bundle.putString("sdkversion", sdkVersion);//版本号
            bundle.putString("osversion", osVersion);
            bundle.putString("network", networkType);//网络状况
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Falls back to the raw extrasJson when it is not parseable JSON or lacks billingPoint;
     * getFgid instead falls back to an empty string.
     */
    public String getBillingPoint() {
        try {
            return new JSONObject(extrasJson).getString("billingPoint");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extrasJson;
    }

    public String getFgid() {
        try {
            return new JSONObject(extrasJson).getString("fgid");
        } catch (Exception e) {
        }
        return "";
    }

    public String getMcc() {
        simOperator = SimUtils.getSimOperatorByIndex(GlobalCache.getInstance().context, SimUtils.simSlotIndex);
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            return simOperator.substring(0, 3);
        }
        return "";
    }

    public String getMnc() {
        simOperator = SimUtils.getSimOperatorByIndex(GlobalCache.getInstance().context, SimUtils.simSlotIndex);
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() > 3) {
            return simOperator.substring(3);
        }
        return "";
    }

    /**
     * Right-pads a one- or two-character mnc with "x" to three, so "07" becomes "07x"; an empty or
     * longer mnc is unchanged.
     */
    public String getPaddedMnc() {
        String mnc = getMnc();
        if (mnc.length() > 0 && mnc.length() < 3) {
            for (int i = mnc.length(); i < 3; i++) {
                mnc += "x";
            }
        }
        return mnc;
    }
}
