/*
 * Static helpers the tests share to set up the device and the library: they start the local
 * PaymentServer, grant permissions, install a SIM with an SMS service, initialize AriesPay or
 * AriesPayManager, and open the pay page. The waits run Robolectric's main looper themselves while
 * sleeping on the real clock, so work posted by background threads lands on the test thread.
 * initSmsBilling calls grantAll and setSim before initAriesPay.
 */
package com.transsion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.activity.PayActivity;
import com.transsion.manager.AriesPayManager;
import com.transsion.manager.GlobalCache;
import com.transsion.manager.PayLimitConfig;
import com.transsion.stub.PaymentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What a host app and its device give the library in tests: the server stand-in, granted
 * permissions, a SIM, and a main thread that runs until an answer arrives.
 */
public class TestHost {

    public static PaymentServer server() {
        try {
            // Any failure to start becomes an unchecked IllegalStateException, so callers need no
            // throws clause.
            return PaymentServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        // Grants the SMS, phone-state and storage permissions at once, so the library's permission
        // checks pass.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A SIM of this operator ("" for none) in a phone that sends SMS. */
    public static void setSim(String operator) {
        // Robolectric's package manager reports the telephony-messaging feature, so the phone
        // counts as able to send SMS.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The phone's SMS service: SmsManager asks it before Robolectric's shadow takes the send.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            // Returned from asBinder, so the registered service has a binder to hand out.
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /** initAriesPay with the stand-in's known app on an MTN Nigeria SIM, once per process. */
    public static void initSmsBilling() {
        server();
        grantAll();
        setSim("62130");
        // Initializes only while no supported pay info is held, so later tests in the same process
        // reuse the first result; 1000 is the code this setup must answer.
        if (AriesPayManager.getsInstance().getCurrentSupportPayInfo() == null) {
            int[] result = {0};
            AriesPayManager.getsInstance().initAriesPay(app(), "1001", "2001", "key-1001", code -> result[0] = code);
            waitUntil(() -> result[0] != 0);
            assertEquals(1000, result[0]);
        }
        // Robolectric gives each test a new Application; the library keeps the one it was given.
        GlobalCache.getInstance().context = app();
        // Each payment starts past the 1.5 s windows (on the real clock) and in a fresh pay-limit window.
        sleep(1600);
        PayLimitConfig.getInstance().firstPayTime = 0;
    }

    /** AriesPay.init with the stand-in's known pay-page client, on an MTN Nigeria SIM. */
    public static void initPayPage() {
        server();
        setSim("62130");
        AriesPay.init(app(), "Demo Game", "client-1", "pay-key-1", true);
    }

    /** What startPay opened, created and shown; null when it opened nothing. */
    public static PayActivity openPayPage(double amount, String orderNo, String countryCode, String currency) {
        AriesPay.startPay(amount, orderNo, countryCode, currency);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the last one.
        return intent == null ? null : Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /** Runs the main thread's due work until the condition holds (at most 20 s). */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 2000 rounds of a looper idle plus a 10 ms real sleep, about 20 s; the sleep lets
        // background threads finish, and the final assert fails with "timed out" if the condition
        // still does not hold.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** waitUntil while the main thread's clock moves on, so its delayed work runs too. */
    public static void waitAdvancing(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each check moves the main looper's clock 100 ms and runs what falls due, so 2000
            // checks can cover 200 s of delayed posts; a round query due 20 s later runs after
            // about 200 checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
