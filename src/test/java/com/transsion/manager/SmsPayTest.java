/*
 * Runs SMS payments end to end. Each test first calls initSmsBilling, pays through AriesPayManager
 * and then plays the carrier's part by firing, with a chosen result code, the sent PendingIntent
 * the SDK attached to its multipart SMS. The Recorder collects what the host app would hear. The
 * SMS table, the upload queue, the AthenaCust log tag and the server's kept orders show what the
 * SDK stored and reported. Settings that live in shared singletons are changed inside a test and
 * set back before it ends.
 */
package com.transsion.manager;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.initSmsBilling;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.setSim;
import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.transsion.manager.utils.RequestPermissionsHelpActivity;
import com.transsion.pay.db.SmsDatabaseHelper;
import com.transsion.queue.database.local.QueueDbManager;
import com.transsion.queue.database.local.model.TaskRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsPayTest {
    /**
     * One Recorder per test instance, so each test reads its answers from index 0.
     */
    private final Recorder recorder = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        initSmsBilling();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the dialog off, a success goes straight to the callback; the last test turns it on
        // to check the dialog path.
        GlobalCache.getInstance().payResultDialogEnabled = false;
    }

    /** 100 and 500 are the web channel's prices too: a failure at those prices goes on to it. */
    private String pay(double price) {
        // Returns the order number, or null when no order is made, as happens while another
        // payment is still running.
        return AriesPayManager.getsInstance().startRequestPay(activity, "1001", "2001", "key-1001", price, "{\"billingPoint\":\"gems\"}", recorder);
    }

    private static ShadowSmsManager.TextMultipartParams lastSms(SmsManager manager) {
        // The shadow keeps only the last multipart send of each SmsManager, so each subscription's
        // manager is read on its own.
        return shadowOf(manager).getLastSentMultipartTextMessageParams();
    }

    private static void sentResult(SmsManager manager, int code) throws Exception {
        // Fires the first sent intent with the code as its result, as the radio would after a
        // send. Clearing afterwards means the next read sees only a new send, and idling runs the
        // SDK's handling of the result on the main looper.
        lastSms(manager).getSentIntents().get(0).send(code);
        shadowOf(manager).clearLastSentMultipartTextMessageParams();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean queued(String orderNum) {
        // Scans every stored upload task and matches the order number inside its JSON body.
        for (TaskRecord record : QueueDbManager.getInstance().queryAll(TaskRecord.class)) {
            if (record.body.contains(orderNum)) return true;
        }
        return false;
    }

    @Test
    public void aPaymentSendsTheOperatorsSmsAndItsSentResultIsTheSuccess() throws Exception {
        String orderNum = pay(100);
        // With a single SIM the send goes through the default SmsManager.
        ShadowSmsManager.TextMultipartParams sms = lastSms(SmsManager.getDefault());
        assertEquals("32001", sms.getDestinationAddress());
        assertEquals("ARP " + orderNum, String.join("", sms.getParts()));
        // The SMS is recorded and reported.
        assertEquals(1, SmsDatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
                "SELECT _id FROM AriesSmsInfo WHERE shortcode = ? AND sms_content = ?", new String[]{"32001", "ARP " + orderNum}).getCount());
        // Only the prefix is checked, because further fields follow the space.
        assertTrue(ShadowLog.getLogsForTag("AthenaCust").toString().contains("pay_send_sms 743160000006 "));

        sentResult(SmsManager.getDefault(), Activity.RESULT_OK);
        waitUntil(() -> !recorder.answers.isEmpty());
        // The tag Aries marks an SMS success, as opposed to PaynicornH5 from the web channel.
        assertEquals("success " + orderNum + " Aries", recorder.answers.get(0));
    }

    @Test
    public void aCarrierCodeFailsAndTheFailureReachesTheServerOnceOnline() throws Exception {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline to the SDK.
        shadowOf(cm).setActiveNetworkInfo(null);
        // 50 is not one of the web prices, so the failure ends here and no web page follows.
        String orderNum = pay(50);
        sentResult(SmsManager.getDefault(), SmsManager.RESULT_ERROR_RADIO_OFF);
        // The carrier's own code reaches the app: RESULT_ERROR_RADIO_OFF is 2.
        assertEquals("fail 2", recorder.answers.get(0));
        assertEquals(app().getString(R.string.aries_alert_pay_sim_card_wrong), ShadowToast.getTextOfLatestToast());
        // Offline, the report stays in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queued(orderNum));
        // Null means the server has not kept the order at all.
        assertNull(server().order(orderNum));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The manifest's receiver hears the change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A task leaves the queue once it has been uploaded, so its absence marks delivery.
        waitUntil(() -> !queued(orderNum));
        // The server's pay-status handler stores the reported status for an unpaid order that did
        // not go to the web channel, so -1 is the failure the SDK sent.
        assertEquals(-1, server().order(orderNum).getInt("orderStatus"));
    }

    @Test
    public void noSentResultWithinTheRetryIntervalIsAnOvertime() {
        pay(200);
        // With no sent result fired, one second short of the retry interval nothing has been
        // heard; two more seconds take the clock past it, and only then does PAY_OVERTIME arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalCache.getInstance().smsRetryInterval - 1));
        assertTrue(recorder.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("fail " + AriesPayManager.PAY_OVERTIME, recorder.answers.get(0));
    }

    @Test
    public void theCoreRefusesAnUnofferedPriceAnOperatorWithoutBillingAndNoSim() {
        // Three refused payments, each on its own billing setup: price 77 is not offered, 62199
        // has no billing rows, and an empty operator means no SIM.
        pay(77);
        initSmsBilling();
        setSim("62199");
        pay(50);
        initSmsBilling();
        setSim("");
        pay(50);
        assertEquals("fail 107", recorder.answers.get(0));
        assertEquals("fail 106", recorder.answers.get(1));
        assertEquals("fail 102", recorder.answers.get(2));
    }

    @Test
    public void payingAgainTooSoonIsTooOftenOrDroppedAndDuringAPaymentGivesNoOrder() throws Exception {
        // Sets 60 s between payments; it is set back to 0 below because PayLimitConfig is a shared
        // singleton.
        PayLimitConfig.getInstance().limitInterval = 60;
        pay(100);
        // While the first payment waits for its sent result, a second one gets no order number and
        // adds no answer.
        assertNull(pay(100));
        sentResult(SmsManager.getDefault(), Activity.RESULT_OK);
        initSmsBilling();
        // Backdated by 5 s, so a payment now falls inside the 60 s limit and is refused as too
        // often.
        PayLimitConfig.getInstance().firstPayTime = System.currentTimeMillis() / 1000 - 5;
        pay(200);
        PayLimitConfig.getInstance().limitInterval = 0;
        // First the success of the first payment, then PAY_TOO_OFTEN; the call that returned null
        // added nothing.
        assertEquals(2, recorder.answers.size());
        assertEquals("fail " + AriesPayManager.PAY_TOO_OFTEN, recorder.answers.get(1));

        // A call within 1.5 s of the last is dropped unheard, and the payment after it is heard.
        initSmsBilling();
        // The second 77 call right after this one is dropped; after the re-init the third call is
        // heard, so two 107 answers follow the earlier two.
        pay(77);
        pay(77);
        initSmsBilling();
        pay(77);
        assertEquals(Arrays.asList("fail 107", "fail 107"), recorder.answers.subList(2, recorder.answers.size()));
    }

    @Test
    public void aDeniedSmsPermissionIsAskedTwiceThenFails() {
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        // The payment needs SEND_SMS first, so it opens a permission page.
        pay(50);
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // Between the two asks the user reads why the permission is needed.
                AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
                why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Each round consumes the started page's intent, so the second round gets the page
            // that opens after the rationale dialog.
            RequestPermissionsHelpActivity page = Robolectric.buildActivity(RequestPermissionsHelpActivity.class,
                    shadowOf(app()).getNextStartedActivity()).setup().get();
            page.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        assertEquals("fail " + AriesPayManager.NOT_PERMISSION_SEND_SMS, recorder.answers.get(0));
    }

    @Test
    public void failedSendsAreRetriedOverEverySimSlotThenEveryTryAndTheFirstCarrierCodeIsReported() throws Exception {
        // Two active SIMs, ids 1 and 2 in slots 0 and 1, on operators 62130 and 62120, whose
        // billing rows send to different shortcodes.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("621").setMnc("30").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("621").setMnc("20").buildSubscriptionInfo());
        // Two tries over two slots make four sends in all; it is set back to 1, the server's
        // value, afterwards.
        GlobalCache.getInstance().smsRetryTime = 2;
        pay(50);
        int[] codes = {SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NULL_PDU,
                SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_NO_SERVICE};
        StringBuilder destinations = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // i % 2 + 1 gives subscriptions 1, 2, 1, 2, which is the order in which the SDK sends:
            // each try walks every slot.
            SmsManager manager = SmsManager.getSmsManagerForSubscriptionId(i % 2 + 1);
            destinations.append(lastSms(manager).getDestinationAddress()).append(' ');
            // Each send fails with the next code, so the SDK moves on to the next slot or the next
            // try.
            sentResult(manager, codes[i]);
        }
        GlobalCache.getInstance().smsRetryTime = 1;
        assertEquals("32001 32002 32001 32002 ", destinations.toString());
        // The first failure, RADIO_OFF (2), is the one reported, not the last one, NO_SERVICE (4).
        assertEquals("fail 2", recorder.answers.get(0));
    }

    @Test
    public void eachEventReachesTheListenerWithItsCodeAndTheAnalyticsService() {
        List<String> events = new ArrayList<>();
        // The listener records each event's name together with the bundle's money, which holds the
        // price written as a double.
        AriesPayManager.getsInstance().setStatisticsSynchroListener((name, bundle) -> events.add(name + " " + bundle.getString("money")));
        pay(77);
        // Cleared so that later tests do not feed this list.
        AriesPayManager.getsInstance().setStatisticsSynchroListener(null);
        // A price that is not offered ends at aries_pay_check107, the same 107 the callback
        // receives.
        assertEquals(Arrays.asList("aries_start_pay 77.0", "aries_start_pay 77.0", "aries_permission_sms0 77.0",
                "aries_permission_sim0 77.0", "aries_pay_check107 77.0"), events);
        List<ShadowLog.LogItem> submitted = ShadowLog.getLogsForTag("AthenaCust");
        // The last line logged under AthenaCust is the pay_check event, matching the listener's
        // last event.
        assertTrue(submitted.get(submitted.size() - 1).msg.startsWith("pay_check 743160000005 "));
    }

    @Test
    public void withTheResultDialogOnTheAppHearsAfterOk() throws Exception {
        GlobalCache.getInstance().payResultDialogEnabled = true;
        pay(100);
        sentResult(SmsManager.getDefault(), Activity.RESULT_OK);
        // With the dialog on, the success waits for the user to confirm it.
        assertTrue(recorder.answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.answers.get(0).startsWith("success "));
    }
}
