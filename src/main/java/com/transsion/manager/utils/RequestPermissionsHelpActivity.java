/*
 * Finds which of the asked permissions are missing. When any are, it files the callback under a
 * fresh request number in a shared map and opens this activity with the missing list and that
 * number. The activity asks the system in onCreate, then takes its callback out of the map by that
 * number and answers granted or denied once.
 */
package com.transsion.manager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An invisible page that asks Android for permissions and answers the waiting callback. When every
 * permission is already granted it is not opened and onGranted is called at once.
 */
public class RequestPermissionsHelpActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_REQUEST = "request";
    /** Each request's callback, so that two pages open at once both answer theirs. */
    private static final Map<Integer, PermissionUtils.PermissionCallback> pendingCallbacks = new ConcurrentHashMap<>();
    private static final AtomicInteger lastRequest = new AtomicInteger();

    public static void requestPermissions(Context context, String[] permissions, PermissionUtils.PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet held are asked for, so the system dialog never shows ones
            // already granted.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // Numbers start at 1 and rise with each call, so each open page finds its own callback in
        // the map.
        int request = lastRequest.incrementAndGet();
        pendingCallbacks.put(request, callback);
        Intent intent = new Intent(context, RequestPermissionsHelpActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.putExtra(EXTRA_REQUEST, request);
        // NEW_TASK lets a non-activity context, such as the application, start this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request code is always 1; the callback is found by the number in the intent, not by
        // this code.
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array counts as denied; otherwise every single result must be
        // PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // remove takes the callback out so it answers at most once; 0, used when the extra is
        // missing, is never handed out as a request number.
        PermissionUtils.PermissionCallback callback = pendingCallbacks.remove(getIntent().getIntExtra(EXTRA_REQUEST, 0));
        finish();
        if (callback != null) {
            if (granted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }
}
