/*
 * Drives the pay page against the local PaymentServer with one recording listener per test, added
 * after initPayPage and removed in tearDown so later tests hear nothing from it. The pay helpers
 * type an email and a phone number and tap Pay. The tests then check the recorded callbacks, the
 * server's order stored under AP plus the reference, toasts, logs and started activities. Waits
 * that need delayed round queries use waitAdvancing and the others use waitUntil; the last test
 * calls HttpClient directly.
 */
package com.transsion.ariespay;

import static com.transsion.TestHost.app;
import static com.transsion.TestHost.initPayPage;
import static com.transsion.TestHost.openPayPage;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.waitAdvancing;
import static com.transsion.TestHost.waitUntil;
import static com.transsion.ariespay.PayPageTest.shown;
import static com.transsion.ariespay.PayPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.transsion.ariespay.activity.PayActivity;
import com.transsion.ariespay.activity.WebViewActivity;
import com.transsion.ariespay.internal.PayManager;
import com.transsion.core.utils.SharedPreferencesUtil;
import com.transsion.pay.net.urlhttp.HttpCallback;
import com.transsion.pay.net.urlhttp.HttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pay on the page, the provider's round query, confirm, and the listeners that hear them.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    /**
     * Callbacks as text, as the assertions show: start with code and reference, process with URL
     * and amount, result, and fail with a code and a word such as pay or round.
     */
    private final List<String> heard = new ArrayList<>();
    private final AriesPay.IPayListener listener = new PayPageTest.Listener(heard);

    @Before
    public void setUp() {
        initPayPage();
        AriesPay.addListener(listener);
    }

    @After
    public void tearDown() {
        AriesPay.removeListener(listener);
    }

    /** NG Wallet's page with the account and phone typed in, after a tap on Pay. */
    private static PayActivity pay(String orderNo, String email, String phone) {
        return pay(shown(openPayPage(1500, orderNo, "", "")), email, phone);
    }

    private static PayActivity pay(PayActivity page, String email, String phone) {
        ((EditText) page.findViewById(R.id.editText_account)).setText(email);
        ((EditText) page.findViewById(R.id.editText_account2)).setText(phone);
        // Returns the page so a test can retype and tap again, as the validation test does.
        page.findViewById(R.id.button_pay).performClick();
        return page;
    }

    @Test
    public void inputThatMissesTheProvidersRuleShowsItsTipsAndPaysNothing() {
        PayActivity page = pay("ref-20", "not-an-email", "8012345678");
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        String click = ShadowLog.getLogsForTag("AthenaCust").toString();
        // The click event is logged under the tag AthenaCust even when the input is refused, with
        // result=1, the failing field and both typed values.
        assertTrue(click, click.contains("ar_paymethod_paybut_cl") && click.contains("result=1") && click.contains("error_field=Email")
                && click.contains("email=not-an-email") && click.contains("phone=8012345678"));
        pay(page, "a@b.co", "80123");
        assertEquals("Please enter 10 digits", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertTrue(heard.isEmpty());
        // No order exists on the server under AP plus the reference, so nothing was requested.
        assertNull(server().order("APref-20"));
    }

    @Test
    public void aPaidPaymentOpensTheProvidersPageAndTheRoundQueryGivesTheResult() throws Exception {
        PayActivity page = pay("ref-21", "a@b.co", "8012345678");
        // Two callbacks arrive without any clock advance: start with 200, then process with the
        // provider's page URL.
        waitUntil(() -> heard.size() >= 2);
        String webUrl = "https://payment-api.example/aries-pay/page?orderId=APref-21";
        assertEquals("start 200 ref-21", heard.get(0));
        assertEquals("process " + webUrl + " 1500.0", heard.get(1));
        assertTrue(page.isFinishing());
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(webUrl, web.getStringExtra("pay_web_url"));
        JSONObject order = server().order("APref-21");
        assertEquals("a@b.co", order.getString("account"));
        // The stored phone is the provider's phone code 234 placed before the typed 8012345678.
        assertEquals("2348012345678", order.getString("phone"));
        assertEquals("NGN", order.getString("currency"));
        assertEquals("ng-wallet", order.getString("spId"));
        // Typed input is saved under the country name plus the spId, with email and phone joined
        // by a tab; the page for ref-22 reads it back below.
        assertEquals("a@b.co\t8012345678", SharedPreferencesUtil.getInstance("aries_account_file").getString("Nigeriang-wallet"));

        server().markPaid("APref-21");
        // Marking the order paid changes only the server; the result comes from the next round
        // query, which is a delayed post, so the clock must advance.
        waitAdvancing(() -> heard.size() >= 3);
        assertEquals("result 1 ref-21 APref-21 1500.0", heard.get(2));

        AriesPay.confirm("ref-21", "pay-9");
        // confirm sends the payment id to the server, and the order shows it once the request
        // lands.
        waitUntil(() -> "pay-9".equals(server().order("APref-21").optString("paymentId")));

        // The next page for the same country and provider starts with the saved input, its clear button shown.
        PayActivity again = shown(openPayPage(100, "ref-22", "", ""));
        assertEquals("a@b.co", text(again, R.id.editText_account));
        assertEquals("8012345678", text(again, R.id.editText_account2));
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_email_clear).getVisibility());
    }

    @Test
    public void aFailedOrderFailsAtItsNextRoundQueryAndOneStillUnpaidAtRoundEt() throws Exception {
        // SystemClock here is the looper clock that waitAdvancing moves, so the difference
        // measures the time the looper was advanced.
        long start = SystemClock.uptimeMillis();
        pay("ref-23", "a@b.co", "8012345678");
        waitAdvancing(() -> heard.size() >= 3);
        assertEquals("fail 0 round", heard.get(2));
        // Asked at 2, 5, ... 20 seconds: the failure comes only at roundEt.
        assertTrue(SystemClock.uptimeMillis() - start >= 20_000);

        heard.clear();
        long second = SystemClock.uptimeMillis();
        pay("ref-25", "a@b.co", "8012345678");
        waitUntil(() -> server().order("APref-25") != null);
        // Setting status -1 on the server's order makes the very next round query fail, well
        // before the 20 s limit.
        server().order("APref-25").put("orderStatus", -1);
        waitAdvancing(() -> heard.size() >= 3);
        assertEquals("fail -1 round", heard.get(2));
        assertTrue(SystemClock.uptimeMillis() - second < 20_000);
    }

    @Test
    public void aRefusedPayRequestFailsAndARemovedListenerHearsNothing() {
        List<String> removedHeard = new ArrayList<>();
        AriesPay.IPayListener removed = new PayPageTest.Listener(removedHeard);
        AriesPay.addListener(removed);
        // Removing right after adding must leave removedHeard empty through the whole payment.
        AriesPay.removeListener(removed);
        PayActivity page = shown(openPayPage(1500, "ref-24", "", ""));
        // Re-initializing with another key after the page opened leads the server to refuse the
        // pay request with 401.
        AriesPay.init(app(), "Demo Game", "client-1", "bad-key", false);
        pay(page, "a@b.co", "8012345678");
        waitUntil(() -> !heard.isEmpty());
        assertEquals("fail 401 pay", heard.get(0));
        assertTrue(page.isFinishing());
        assertTrue(removedHeard.isEmpty());
    }

    @Test
    public void aPayUrlTheServerDoesntServeFailsWithItsStatus() {
        PayActivity page = shown(openPayPage(1500, "ref-26", "", ""));
        // Points the current provider at a path the server does not serve, so the HTTP 404 status
        // comes back in the fail callback.
        PayManager.getInstance().getCurrentCountry().getCurrentSP().payUrl = "https://payment-api.example/aries-pay/gone";
        pay(page, "a@b.co", "8012345678");
        waitUntil(() -> !heard.isEmpty());
        assertEquals("fail 404 pay", heard.get(0));
    }

    private static HttpCallback.StringCallback recorder(List<String> got) {
        // Records either outcome as text, so a test can wait on the list and compare one string.
        return new HttpCallback.StringCallback() {
            @Override
            public void onSuccess(String data) {
                got.add("success " + data);
            }

            @Override
            public void onError(int code, String msg) {
                got.add("error " + code + " " + msg);
            }
        };
    }

    @Test
    public void aGetSendsItsParametersAsGivenAndABodyCutOffIsAnError() throws Exception {
        List<String> got = new ArrayList<>();
        HttpClient.get("https://payment-api.example/aries-pay/page", Collections.singletonMap("orderId", "a b&c=é"), null, recorder(got));
        waitUntil(() -> !got.isEmpty());
        // The stand-in's page shows the query decoded, save the "+" that stands for the space.
        assertTrue(got.get(0), got.get(0).contains("Pay order orderId=a+b&c=é<"));

        got.clear();
        // Port 0 picks a free loopback port; a backlog of 1 is enough for the single request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // One read takes in the request before the answer is written.
                    client.getInputStream().read(new byte[4096]);
                    // A 200 answer whose connection ends before its last chunk.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            HttpClient.get("http://127.0.0.1:" + server.getLocalPort() + "/", null, null, recorder(got));
            waitUntil(() -> !got.isEmpty());
        }
        // The cut-off body is reported through onError with code 0 and the message failure, not as
        // a success with the partial text.
        assertEquals("error 0 failure", got.get(0));
    }
}
