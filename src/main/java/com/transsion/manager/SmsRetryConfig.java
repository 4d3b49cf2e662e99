/*
 * Sets the SMS retry interval and attempt count on GlobalCache from a remote JSON string and saves
 * them to preferences, or restores the saved values (defaults 15 and 3) when the string is empty
 * or can't be parsed.
 */
package com.transsion.manager;

import android.text.TextUtils;

import com.transsion.manager.utils.PreferenceUtils;

import org.json.JSONObject;

public class SmsRetryConfig {
    private static class SingletonHolder {
        private static final SmsRetryConfig instance = new SmsRetryConfig();
    }

    public static SmsRetryConfig getInstance() {
        return SingletonHolder.instance;
    }

    public void updateConfig(String remoteConfig) {
        if (TextUtils.isEmpty(remoteConfig)) {
            applySmsRetryDefaults();
        } else {
            parseSmsRetryConfig(remoteConfig);
        }
    }

    private void applySmsRetryDefaults() {
        GlobalCache.getInstance().smsRetryInterval = PreferenceUtils.getValue(GlobalCache.getInstance().context, "smsRetryInterval", 15);
        // The saved count includes the first try, as the applied one does.
        GlobalCache.getInstance().smsRetryTime = PreferenceUtils.getValue(GlobalCache.getInstance().context, "smsRetryTime", 3);
    }

    private void parseSmsRetryConfig(String remoteConfig) {
        try {
            JSONObject jsonObject = new JSONObject(remoteConfig);
            // If either key is missing or non-integer, the call throws before anything is applied,
            // so both values fall back to the saved ones together.
            int interval = jsonObject.getInt("smsRetryInterval");
            int retryTime = jsonObject.getInt("smsRetryTime");

            GlobalCache.getInstance().smsRetryInterval = interval;
            //retryTime包含第一次
            GlobalCache.getInstance().smsRetryTime = retryTime + 1;

            // Example: a remote smsRetryTime of 2 is applied and saved as 3, the same
            // total-attempt form that the fallback paths read back.
            PreferenceUtils.putValue(GlobalCache.getInstance().context, "smsRetryInterval", interval);
            PreferenceUtils.putValue(GlobalCache.getInstance().context, "smsRetryTime", retryTime + 1);
        } catch (Exception e) {
            e.printStackTrace();
            GlobalCache.getInstance().smsRetryInterval = PreferenceUtils.getValue(GlobalCache.getInstance().context, "smsRetryInterval", 15);
            GlobalCache.getInstance().smsRetryTime = PreferenceUtils.getValue(GlobalCache.getInstance().context, "smsRetryTime", 3);
        }
    }

}
