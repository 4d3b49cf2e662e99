package com.transsion.manager;

import static com.transsion.TestHost.initSmsBilling;
import static com.transsion.TestHost.server;
import static com.transsion.TestHost.waitAdvancing;
import static com.transsion.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.transsion.proxy.channel.paynicornh5.CommonDialog;
import com.transsion.proxy.channel.paynicornh5.PaynicornActivityH5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

/**
 * The web channel: the server's initPaynicornH5 sends a payment at a web price there first; an
 * SMS failure at a web price goes on to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebChannelTest {
    private final Recorder recorder = new Recorder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Set before initSmsBilling so the init answer carries it, because the server copies
        // data's limit settings into every billing-config answer.
        server().data.getJSONObject("limit").put("initPaynicornH5", 1);
        initSmsBilling();
        GlobalCache.getInstance().payResultDialogEnabled = false;
        // Cleared so that a key set by the custom key test does not carry over through the shared
        // cache.
        GlobalCache.getInstance().customApiKey = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String pay(double price) {
        return AriesPayManager.getsInstance().startRequestPay(activity, "1001", "2001", "key-1001", price, "{}", recorder);
    }

    /** Waits for the pay page the channel opens. */
    private PaynicornActivityH5 page() {
        // The channel starts the page from the caller's activity, so that activity's shadow is
        // polled.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PaynicornActivityH5.class, intent).setup().get();
    }

    /** Waits for the pay page the channel opens, and lets it end on the given result URL. */
    private String pageEndsWith(String status) {
        PaynicornActivityH5 page = page();
        WebView webView = page.findViewById(R.id.webview);
        // Read before the result URL arrives, so the caller sees the payment URL the page opened.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // Online, the page loads from the network; file URLs get no wider access, and no plain-HTTP content mixes in.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Calling the client directly plays the page navigating to the result URL; the status
        // parameter carries what the page would report.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "game://memoryMasterPayResult?status=" + status, null);
        assertTrue(page.isFinishing());
        return loaded;
    }

    @Test
    public void aPaidWebPaymentIsASuccess() throws Exception {
        String orderNum = pay(100);
        String loaded = pageEndsWith("1");
        // The server's webUrl for the order, with the cpFrontPage parameter added by the channel.
        assertEquals("https://payment-api.example/h5/pay?orderNum=" + orderNum + "&cpFrontPage=game://memoryMasterPayResult", loaded);
        // The pre-order carried cpId 2001, and the server copied that field into the order it
        // keeps.
        assertEquals("2001", server().order(orderNum).getString("cpId"));
        // Until this call the server's order query answers 0, so the success depends on it.
        server().markPaid(orderNum);
        waitUntil(() -> !recorder.answers.isEmpty());
        assertEquals("success " + orderNum + " PaynicornH5", recorder.answers.get(0));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame vary; every other method is fixed to a plain GET with no
        // gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void onlyTheMainFramesErrorShowsTheNetworkDialogAndARedirectToTheResultEndsThePage() {
        pay(100);
        PaynicornActivityH5 page = page();
        WebView webView = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // A failed image is not the page itself, so no dialog follows when loading completes.
        client.onReceivedError(webView, request("https://payment-api.example/logo.png", false), error);
        // Each error is followed by load completion, which is the point where a dialog would be
        // shown.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        // An error for the URL the page itself loaded is reported as the main frame's error.
        client.onReceivedError(webView, request(shadowOf(webView).getLastLoadedUrl(), true), error);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertFalse(page.isFinishing());

        // The redirect is to the result page; the page shown is still the payment's.
        client.shouldOverrideUrlLoading(webView, request("game://memoryMasterPayResult?status=1", true));
        assertTrue(page.isFinishing());
        // Only the arrival of an answer is checked; waitAdvancing moves the clock on so the
        // channel's delayed order queries can run.
        waitAdvancing(() -> !recorder.answers.isEmpty());
    }

    @Test
    public void anUnpaidOrStillPayingWebPaymentFailsAfterTheSecondQuery() {
        pay(100);
        // The order query decides, whatever the page says: the channel asks again 5 s after an unpaid answer.
        pageEndsWith("1");
        // uptimeMillis follows Robolectric's clock, so the gap measures the delays the channel
        // waited through.
        long ended = SystemClock.uptimeMillis();
        waitAdvancing(() -> !recorder.answers.isEmpty());
        assertEquals("fail " + AriesPayManager.PAY_FAIL, recorder.answers.get(0));
        assertTrue(SystemClock.uptimeMillis() - ended >= 5000);

        // A page that ends still paying is asked about 5 s later, then once more.
        initSmsBilling();
        pay(100);
        pageEndsWith("-1");
        ended = SystemClock.uptimeMillis();
        waitAdvancing(() -> recorder.answers.size() > 1);
        assertEquals("fail " + AriesPayManager.PAY_FAIL, recorder.answers.get(1));
        // Two 5 s waits, 2 × 5000 = 10000 ms: one after the page ends and one more after the first
        // still-paying answer.
        assertTrue(SystemClock.uptimeMillis() - ended >= 10000);
    }

    @Test
    public void anSmsFailureAtAWebPriceGoesOnToTheWebChannel() throws Exception {
        // With the channel off, the web price 100 is paid by SMS first.
        GlobalCache.getInstance().paynicornH5Enabled = false;
        String orderNum = pay(100);
        // The pre-order marks the server's order as web, so the SDK's later SMS failure report
        // does not overwrite its status.
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(SmsManager.RESULT_ERROR_RADIO_OFF);
        pageEndsWith("1");
        server().markPaid(orderNum);
        waitUntil(() -> !recorder.answers.isEmpty());
        // The success is tagged PaynicornH5 even though the payment began as an SMS.
        assertEquals("success " + orderNum + " PaynicornH5", recorder.answers.get(0));

        // Unpaid there too, the caller gets the SMS failure's code.
        initSmsBilling();
        pay(100);
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(SmsManager.RESULT_ERROR_RADIO_OFF);
        pageEndsWith("0");
        waitAdvancing(() -> recorder.answers.size() > 1);
        assertEquals("fail " + SmsManager.RESULT_ERROR_RADIO_OFF, recorder.answers.get(1));
        // Set back for later tests, because GlobalCache is shared.
        GlobalCache.getInstance().paynicornH5Enabled = true;
    }

    @Test
    public void aCustomApiKeyReplacesTheApIdOfThePreOrder() {
        AriesPayManager.getsInstance().setCustomApiKey("cust-7");
        String orderNum = pay(100);
        // The server keeps an order before it checks the app, so the order exists even though the
        // check refuses it.
        waitUntil(() -> server().order(orderNum) != null);
        assertEquals("cust-7", server().order(orderNum).optString("apId"));
        // The server refuses the unknown id, so the payment fails.
        waitAdvancing(() -> !recorder.answers.isEmpty());
        assertEquals("fail " + AriesPayManager.PAY_FAIL, recorder.answers.get(0));
    }
}
