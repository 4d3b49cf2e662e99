/*
 * Holds one lazily created, process-wide set of public settings: the Context used for preference
 * access, UI flags, the Paynicorn switches and SMS retry values. PayLimitConfig and SmsRetryConfig
 * overwrite these fields from remote or saved config, and other code reads them directly.
 */
package com.transsion.manager;

import android.content.Context;

public class GlobalCache {
    private static class SingletonHolder {
        /**
         * Built by class initialization on the first getInstance call.
         */
        private static final GlobalCache instance = new GlobalCache();
    }

    public static GlobalCache getInstance() {
        return SingletonHolder.instance;
    }

    public Context context;
    public String adId;
    public boolean payFailToastEnabled = true;
    public boolean payResultDialogEnabled = true;
    public int smsRetryInterval = 15;
    /**
     * Counts the first attempt too, because SmsRetryConfig stores the remote value plus one.
     */
    public int smsRetryTime = 3;
    public boolean reserved = false;
    public boolean paynicornH5Enabled = false;
    public boolean paynicornDebug = false;
    public void setPaynicornDebug(boolean isDebug){
        this.paynicornDebug = isDebug;
    }
    public boolean testMode = false;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String customApiKey = "";
}
