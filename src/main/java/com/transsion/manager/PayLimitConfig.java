/*
 * Rate-limits calls to the payment entry point. allowPayAttempt counts calls in each
 * limitDuring-second period against limitTime, and requires each call to come more than
 * limitInterval seconds after the previous one. updateConfig sets those limits from a remote JSON
 * string and saves valid values to preferences, or reloads the saved values when the string is
 * empty. The remote JSON also sets the toast, result-dialog and Paynicorn H5 flags on GlobalCache.
 * The counters live in the singleton and are written to preferences after each admitted call.
 */
package com.transsion.manager;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.manager.utils.PreferenceUtils;

import org.json.JSONObject;

public class PayLimitConfig {
    //默认5分钟可以支付5次
    public long limitDuring = 5 * 60;
    /**
     * limitDuring and limitInterval are in seconds, matching the clock in allowPayAttempt;
     * limitTime is a call count.
     */
    public long limitTime = 5;
    public long limitInterval = 0;

    public long firstPayTime = 0;  //当前周期内第一次调用支付接口的时间
    public long lastPayTime = 0;  //最后一次调用支付接口的时间
    public long payHistoryTime = 0; //当前周期内调用支付接口的次数

    private static class SingletonHolder {
        private static final PayLimitConfig instance = new PayLimitConfig();
    }

    public static PayLimitConfig getInstance() {
        return SingletonHolder.instance;
    }

    public void updateConfig(String remoteConfig) {
        if (TextUtils.isEmpty(remoteConfig)) {
            loadLimitFromCache();
        } else {
            parseLimitJson(remoteConfig);
            parsePaynicornFlag(remoteConfig);
        }
    }

    private void loadLimitFromCache() {
        try {
            // The current field values serve as defaults for missing keys, and any exception
            // resets all three limits to 300, 5 and 0.
            limitDuring = PreferenceUtils.getValue(GlobalCache.getInstance().context, "limitDuring", limitDuring);
            limitTime = PreferenceUtils.getValue(GlobalCache.getInstance().context, "limitTime", limitTime);
            limitInterval = PreferenceUtils.getValue(GlobalCache.getInstance().context, "limitInterval", limitInterval);
        } catch (Exception e) {
            e.printStackTrace();
            limitDuring = 5 * 60;
            limitTime = 5;
            limitInterval = 0;
        }

    }

    private void parseLimitJson(String remoteConfig) {
        try {
            JSONObject jsonObject = new JSONObject(remoteConfig);
            // getLong throws if any of these three keys is missing, which skips the flag updates
            // and the saving below entirely.
            long during = jsonObject.getLong("limitDuring");
            long time = jsonObject.getLong("limitTime");
            long interval = jsonObject.getLong("limitInterval");
            try {
                // A missing or non-integer value enables the toast, and any integer other than 1
                // disables it.
                GlobalCache.getInstance().payFailToastEnabled = jsonObject.getInt("showPayFailToast") == 1;
            } catch (Exception e) {
                GlobalCache.getInstance().payFailToastEnabled = true;
            }
            try {
                GlobalCache.getInstance().payResultDialogEnabled = jsonObject.getInt("showPayResultDialog") == 1;
            } catch (Exception e) {
                e.printStackTrace();
                GlobalCache.getInstance().payResultDialogEnabled = true;
            }

            // Invalid limits are neither applied nor saved, though both flags above are already
            // set by this point. A limitTime of 0 passes this check, and then only the first call
            // of each period is admitted.
            if (during <= 0 || time < 0 || interval < 0) return;
            limitDuring = during;
            limitTime = time;
            limitInterval = interval;

            PreferenceUtils.putValue(GlobalCache.getInstance().context, "limitDuring", limitDuring);
            PreferenceUtils.putValue(GlobalCache.getInstance().context, "limitTime", limitTime);
            PreferenceUtils.putValue(GlobalCache.getInstance().context, "limitInterval", limitInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void parsePaynicornFlag(String remoteConfig) {
        try {
            JSONObject jsonObject = new JSONObject(remoteConfig);
            // A missing key throws here, which leaves paynicornH5Enabled as it was.
            int paynicornFlag = jsonObject.getInt("initPaynicornH5");
            Log.i("TranssionPay", "initPaynicornH5:" + paynicornFlag);
            if (paynicornFlag == 1) {
                GlobalCache.getInstance().paynicornH5Enabled = true;
            } else {
                GlobalCache.getInstance().paynicornH5Enabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example with limits 300/5/0: calls at t=1000 to 1004 are admitted (count 1 to 5), the call
     * at 1005 is refused because the count is no longer below 5, and a call at 1301 starts a new
     * period. With limitInterval 0, a second call within the same second is refused, because the
     * gap must exceed the interval.
     */
    public boolean allowPayAttempt() {
        long nowTime = System.currentTimeMillis() / 1000;
        if (firstPayTime == 0) {
            //首次支付，初始化
            firstPayTime = nowTime;
            lastPayTime = nowTime;
            payHistoryTime = 1;
            saveTimestamps();
            return true;
        } else if (nowTime - firstPayTime > limitDuring) {
            //周期时间已过，开始新的计费周期
            firstPayTime = nowTime;
            lastPayTime = nowTime;
            payHistoryTime = 1;
            saveTimestamps();
            return true;
        } else if (nowTime - lastPayTime > limitInterval && payHistoryTime < limitTime) {
            //支付次数未超过最大限制，并且与上次支付时间超过了最小时间间隔
            lastPayTime = nowTime;
            payHistoryTime++;
            saveTimestamps();
            return true;
        }
        return false;
    }

    /**
     * These keys are only written here and this class never reads them back, so the in-memory
     * counters start from zero in each process.
     */
    private void saveTimestamps() {
        PreferenceUtils.putValue(GlobalCache.getInstance().context, "firstPayTime", firstPayTime);
        PreferenceUtils.putValue(GlobalCache.getInstance().context, "lastPayTime", lastPayTime);
        PreferenceUtils.putValue(GlobalCache.getInstance().context, "payHistoryTime", payHistoryTime);
    }
}
