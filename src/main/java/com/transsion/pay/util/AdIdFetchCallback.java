/*
 * Passes a non-empty advertising id straight to the caller. For a null or empty id it clears
 * AppConfig.enabled and asks for three permissions, and PermissionAdIdCallback then delivers the
 * fallback id.
 */
package com.transsion.pay.util;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.manager.utils.AppConfig;
import com.transsion.manager.utils.PermissionUtils;

final class AdIdFetchCallback implements AdIdFetcher.AdIdCallback {
    /**
     * Package-private so that PermissionAdIdCallback can reach the caller's callback and context.
     */
    final ResultCallback callback;
    final Context context;

    AdIdFetchCallback(ResultCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onResult(String adId) {
        if (!TextUtils.isEmpty(adId)) {
            this.callback.onResult(adId);
        } else {
            String[] permissions = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE"
            };
            AppConfig.enabled = false;
            PermissionUtils.requestPermissions(this.context, permissions, new PermissionAdIdCallback(this));
        }

    }
}
