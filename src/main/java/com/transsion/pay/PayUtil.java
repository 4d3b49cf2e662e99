/*
 * Static helpers that read the default SIM's operator code and subscriber id, load the billing
 * table text, and forward the network check. With testMode on, the SIM readers return the fixed
 * test fields and never ask the device.
 */
package com.transsion.pay;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.transsion.manager.utils.AriesUtils;
import com.transsion.manager.utils.AssetCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * SIM, network and billing-table helpers. In testMode the SIM values come from the test fields
 * instead of the device.
 */
public class PayUtil {
    public static boolean testMode = false;
    /**
     * Returned by getSimOperator while testMode is on.
     */
    public static String testMccMnc = "62130";
    public static String testMccMncAlt = "62120";
    /**
     * Returned by getImsi while testMode is on.
     */
    public static String testImsi = "621300000000001";
    public static String testImsiAlt = "621200000000001";

    /**
     * MCC followed by MNC of the default SIM, or "" when there is none.
     */
    public static String getSimOperator(Context context) {
        if (testMode) return testMccMnc;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator both come out as "", so callers always
        // get a string, never null.
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /**
     * The default SIM's subscriber id, or "" when it can't be read.
     */
    public static String getImsi(Context context) {
        if (testMode) return testImsi;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the subscriber id throws when the app lacks the needed phone permission; the
            // catch logs it and returns "".
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            Log.i("TranssionPay", "getImsi: " + e.getMessage());
            return "";
        }
    }

    /**
     * The billing table: files/config, which PaySupportParser keeps up to date, when it exists,
     * else the shipped asset default2mnc.
     */
    public static String loadDefaultConfig(Context context) {
        File config = new File(AssetCopier.getFilesDirPath(context), "config");
        // Once written, files/config always wins over the asset, so the shipped table is read only
        // before the first write.
        if (config.exists()) {
            return AssetCopier.readFile(config.getAbsolutePath());
        }
        try (InputStream in = context.getAssets().open("default2mnc")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 only after all are read, so a multi-byte character
            // split across two buffer reads stays whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or unreadable asset gives null, unlike the "" that the SIM readers return.
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return AriesUtils.isNetworkAvailable(context);
    }
}
