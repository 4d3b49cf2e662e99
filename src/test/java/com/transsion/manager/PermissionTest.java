/*
 * Tests PermissionUtils.requestPermissions. Permissions already granted answer the callback at
 * once. Otherwise a RequestPermissionsHelpActivity is started that asks for the missing ones,
 * answers once with denied or granted, and finishes. Answers are appended to one StringBuilder, so
 * their order is visible.
 */
package com.transsion.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.transsion.manager.utils.PermissionUtils;
import com.transsion.manager.utils.RequestPermissionsHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * A fresh record of callback answers for each test, each answer followed by a space.
     */
    private final StringBuilder answers = new StringBuilder();
    private final PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
        @Override
        public void onGranted() {
            answers.append("granted ");
        }

        @Override
        public void onDenied() {
            answers.append("denied ");
        }
    };

    @Test
    public void grantedPermissionsAnswerAtOnceWithoutAPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        PermissionUtils.requestPermissions(app, new String[]{Manifest.permission.SEND_SMS}, callback);
        assertEquals("granted ", answers.toString());
        // Nothing was started: no page was needed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePageAsksAndAnswersDeniedThenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        // Only READ_PHONE_STATE is granted, so the page should ask for SEND_SMS alone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        PermissionUtils.requestPermissions(app, asked, callback);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A second request while the first page is open: each page answers its own.
        PermissionUtils.requestPermissions(app, asked, callback);
        Intent second = shadowOf(app).getNextStartedActivity();
        // The first intent's page is built and run; the second request's page is not open yet.
        RequestPermissionsHelpActivity page = Robolectric.buildActivity(RequestPermissionsHelpActivity.class, intent).setup().get();
        String[] requested = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        // Only the missing permission is requested.
        assertEquals(1, requested.length);
        // A denial answers denied and finishes the page.
        page.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied ", answers.toString());
        assertEquals(true, page.isFinishing());

        // The second page answers its own request, so its grant is appended after the first page's
        // denial.
        page = Robolectric.buildActivity(RequestPermissionsHelpActivity.class, second).setup().get();
        page.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("denied granted ", answers.toString());
    }
}
