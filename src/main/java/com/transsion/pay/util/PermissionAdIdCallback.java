/*
 * Finishes the permission fallback by reporting the string form of AdIdManager's id to the
 * original caller.
 */
package com.transsion.pay.util;

import com.transsion.manager.utils.PermissionUtils;

class PermissionAdIdCallback implements PermissionUtils.PermissionCallback {
    final AdIdFetchCallback fetchCallback;

    PermissionAdIdCallback(AdIdFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onGranted() {
        String adId = AdIdManager.getInstance(this.fetchCallback.context.getApplicationContext()).getId().toString();
        this.fetchCallback.callback.onResult(adId);
    }

    @Override
    public void onDenied() {
        // A denial takes the same path as a grant, so the caller gets a result either way.
        String adId = AdIdManager.getInstance(this.fetchCallback.context.getApplicationContext()).getId().toString();
        this.fetchCallback.callback.onResult(adId);
    }
}
