/*
 * Runs the SDK's initialization as one sequence of tests that share a single process's singletons,
 * so the method names fix the run order. Test a runs before any init, b and c fail init, d
 * succeeds against the server, and e relies on d's result. f and g call the core billing query
 * directly, f without the server and g with it. Each test collects the codes its callbacks hand
 * back in results and reads the first one.
 */
package com.transsion.manager;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.grantAll;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.setSim;
import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.transsion.manager.entity.OrderEntity;
import com.transsion.manager.entity.SupportPayInfoEntity;
import com.transsion.manager.inter.OrderQueryCallBack;
import com.transsion.manager.inter.RequestDataCallBack;
import com.transsion.manager.utils.AssetCopier;
import com.transsion.manager.utils.RequestPermissionsHelpActivity;
import com.transsion.pay.PayManager;
import com.transsion.pay.util.AdIdManager;
import com.transsion.stub.PaymentServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * initAriesPay from a fresh process, in the order a host app meets its answers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsInitTest {
    /**
     * JUnit makes a fresh instance for each test method, so index 0 is the first answer within the
     * current test.
     */
    private final List<Integer> results = new ArrayList<>();

    /**
     * Starts init with the fixed ids 1001 and 2001 and blocks until the callback has delivered a
     * code, so callers can read results.get(0) at once.
     */
    private void init(String apiKey) {
        AriesPayManager.getsInstance().initAriesPay(app(), "1001", "2001", apiKey, results::add);
        waitUntil(() -> !results.isEmpty());
    }

    @Test
    public void a_beforeInitThereAreNoPricesNoOrdersAndAPaymentNeedsInit() {
        // Nothing has been loaded yet, so there is no list of pay infos at all, not even an empty
        // one.
        assertNull(AriesPayManager.getsInstance().getCurrentSupportPayInfo());
        // An unknown order is reported through notExit before the call returns; the test marks
        // that path with 404, so if any other callback fires, results stays empty and the remove
        // below throws.
        AriesPayManager.getsInstance().queryOrderStatus(new OrderEntity(), new OrderQueryCallBack() {
            public void onSucess(OrderEntity order) {
            }

            public void onFail(OrderEntity order) {
            }

            public void onPaying(OrderEntity order) {
            }

            public void notExit(OrderEntity order) {
                results.add(404);
            }

            public void netError() {
            }
        });
        // Removed rather than read, so the wait below needs a new entry: the payment's own answer.
        assertEquals(404, (int) results.remove(0));
        // Robolectric's setup drives the activity through create, start and resume, so
        // startRequestPay gets a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AriesPayManager.getsInstance().startRequestPay(activity, "1001", "2001", "key-1001", 50, "{}", new RequestDataCallBack() {
            @Override
            public void sendSmsSuccess(OrderEntity entity) {
            }

            @Override
            public void onPaying(OrderEntity entity) {
            }

            @Override
            public void payFail(int payResult) {
                results.add(payResult);
            }
        });
        waitUntil(() -> !results.isEmpty());
        assertEquals(AriesPayManager.PAY_NEED_INIT, (int) results.get(0));
    }

    @Test
    public void b_noSimOperatorGives106() {
        server();
        grantAll();
        // An empty operator string means there is no SIM, and init answers INVAILD_CONFIGURE,
        // which is 106.
        setSim("");
        init("key-1001");
        assertEquals(AriesPayManager.INVAILD_CONFIGURE, (int) results.get(0));
    }

    @Test
    public void c_anUnknownApiKeyGives105EvenAfterTheAdIdAndPhonePermissionsAreRefused() {
        server();
        // Only the phone and storage permissions are refused, so init has to open its permission
        // pages and carry on past each refusal.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setSim("62130");
        // The ids match a known app but the key does not, and the server's app check answers that
        // case with 105.
        AriesPayManager.getsInstance().initAriesPay(app(), "1001", "2001", "key-9", results::add);
        // The ad id's permissions, then the phone's: each page is refused and init goes on.
        for (int page = 0; page < 2; page++) {
            // peek leaves the intent in place, and getNextStartedActivity below consumes it, so
            // the second round waits for a freshly started page.
            waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
            // Both pages get the same answer: request code 1 with the permission denied.
            Robolectric.buildActivity(RequestPermissionsHelpActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get()
                    .onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        waitUntil(() -> !results.isEmpty());
        assertEquals(AriesPayManager.INVAILD_API_KEY, (int) results.get(0));
    }

    @Test
    public void d_initLoadsTheOperatorsPricesFromTheServer() {
        // Permissions are granted and 62130 is an operator the server bills, so init answers 1000.
        server();
        grantAll();
        setSim("62130");
        init("key-1001");
        assertEquals(1000, (int) results.get(0));
        // Init stores the device's ad id in GlobalCache, and it is the same value AdIdManager
        // hands out.
        assertEquals(AdIdManager.getInstance(app()).getId().toString(), GlobalCache.getInstance().adId);

        List<SupportPayInfoEntity> infos = AriesPayManager.getsInstance().getCurrentSupportPayInfo();
        // Index 0 holds the SIM's own operator, tagged net, and index 1 holds the web channel's
        // entry for the MCC.
        assertEquals(2, infos.size());
        assertEquals("net", infos.get(0).tag);
        assertEquals(3, infos.get(0).priceEntities.size());
        assertEquals(200.0, infos.get(0).priceEntities.get(2).price, 0);
        assertEquals("NGN", infos.get(0).priceEntities.get(2).currency);
        // The web channel's prices cover the whole MCC.
        assertEquals("", infos.get(1).mnc);
        assertEquals(500.0, infos.get(1).priceEntities.get(1).price, 0);
        // The limit settings of the answer are applied.
        assertEquals(1, GlobalCache.getInstance().smsRetryTime);
        assertFalse(GlobalCache.getInstance().payResultDialogEnabled);
        // The answer replaced the MCC's entry in the local table.
        waitUntil(() -> AssetCopier.readFile(new File(app().getFilesDir(), "config").getPath()).contains("\"money\":\"200\""));
        // split with limit -1 keeps empty trailing parts, so n occurrences of the MCC key give n+1
        // parts. A result of 2 means exactly one 621 entry; an appended copy would give 3.
        assertEquals(2, AssetCopier.readFile(new File(app().getFilesDir(), "config").getPath()).split("\"mcc\":\"621\"", -1).length);
    }

    @Test
    public void e_aSecondInitAnswersAtOnce() {
        // Relies on d having run in this process: the repeated init answers 1000 before returning,
        // with no wait.
        AriesPayManager.getsInstance().initAriesPay(app(), "1001", "2001", "key-1001", results::add);
        assertEquals(1000, (int) results.get(0));
    }

    @Test
    public void f_withoutTheServerTheLocalTableGivesThePrices() {
        // stop clears the server instance, so nothing answers on the network and the prices have
        // to come from the local table.
        PaymentServer.stop();
        // Set directly because this test calls PayManager without going through initAriesPay.
        GlobalCache.getInstance().context = app();
        setSim("62120");
        // Calls the core billing query itself; its callback gives the same 1000 on success as init
        // does.
        PayManager.getInstance().queryBillingPoint(app(), "1001", "2001", "key-1001", null, "id", results::add);
        waitUntil(() -> !results.isEmpty());
        assertEquals(1000, (int) results.get(0));
        SupportPayInfoEntity info = PayManager.getInstance().getSupportPayInfos().get(0);
        assertEquals("local", info.tag);
        // 62120 splits into MCC 621 and MNC 20, and the local row that is found keeps that MNC.
        assertEquals("20", info.mnc);
        // No local row for this operator offers 100, so the lookup by price finds nothing.
        assertTrue(PayManager.getInstance().findPayInfoByPrice(100) == null);
    }

    @Test
    public void g_anOperatorWithNoBillingRowsAndNoWebPricesGets106FromTheCore() {
        // For an MCC without billing rows the server sends an empty config, and it sends no prices
        // when the MCC has no web prices; that leaves the core nothing to offer, so it answers
        // 106.
        server();
        GlobalCache.getInstance().context = app();
        setSim("99901");
        PayManager.getInstance().queryBillingPoint(app(), "1001", "2001", "key-1001", null, "id", results::add);
        waitUntil(() -> !results.isEmpty());
        assertEquals(AriesPayManager.INVAILD_CONFIGURE, (int) results.get(0));
    }
}
