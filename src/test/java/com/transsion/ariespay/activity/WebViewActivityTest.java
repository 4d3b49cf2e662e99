/*
 * Tests the activity that shows a provider's payment page in a WebView, reaching into its
 * package-visible webView and chromeClient fields. Pages are opened with either a URL extra or an
 * HTML extra. Script alert and confirm calls go into the chrome client, and the dialogs the page
 * shows are answered by button. URL overrides are driven through the WebView client the shadow
 * recorded, and the page's registered pay listeners are called to check that it closes on a result
 * or a failure.
 */
package com.transsion.ariespay.activity;

import static com.transsion.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.R;
import com.transsion.ariespay.internal.PayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The address the page is opened with, and the origin the script dialogs name.
     */
    private static final String URL = "https://payment-api.example/aries-pay/page?orderId=AP1";

    /**
     * Builds the activity with one string extra and runs it through create, start and resume,
     * returning the live instance.
     */
    private static WebViewActivity open(String extra, String value) {
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra(extra, value)).setup().get();
    }

    /** The page's answer to a script dialog closed with this button: "confirm" or "cancel". */
    private static String answer(WebViewActivity page, boolean confirm, int button) {
        // An array cell, because the receiver lambda can only capture an effectively final
        // variable.
        boolean[] confirmed = {false};
        // The JsResult reports to this receiver when confirmed or cancelled; getResult is true
        // only after confirm.
        JsResult js = new JsResult(r -> confirmed[0] = r.getResult());
        if (confirm) {
            page.chromeClient.onJsConfirm(page.webView, URL, "Leave the payment?", js);
        } else {
            page.chromeClient.onJsAlert(page.webView, URL, "Paid with the provider", js);
        }
        // The page shows its own dialog, titled with the script's message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(confirm ? "Leave the payment?" : "Paid with the provider",
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // A touch outside would close it without an answer, and the page's script would wait.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        // Confirm wins; otherwise the shadow tells whether cancel was called, and none means the
        // button left the script waiting.
        return confirmed[0] ? "confirm" : shadowOf(js).wasCancelled() ? "cancel" : "none";
    }

    /**
     * A main-frame GET request with a user gesture and no headers for the given URL, as
     * shouldOverrideUrlLoading receives.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void theProvidersPageAnswersScriptDialogsKeepsItsLinksAndClosesFromScript() {
        WebViewActivity page = open("pay_web_url", URL);
        assertEquals(URL, shadowOf(page.webView).getLastLoadedUrl());
        // An alert's only answer is confirm, given by the Sure button; a confirm closed with
        // Cancel is cancelled.
        assertEquals("confirm", answer(page, false, R.id.tv_sure));
        assertEquals("cancel", answer(page, true, R.id.tv_cancel));

        String next = "https://payment-api.example/aries-pay/page?orderId=AP1&step=2";
        // A link on the same host is loaded in the same WebView: the client returns true and the
        // view's last loaded URL becomes the new one.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request(next)));
        assertEquals(next, shadowOf(page.webView).getLastLoadedUrl());
        // Only back leaves the page; a volume key keeps it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Only back leaves the page, so a volume key press must not finish it.
        assertFalse(page.isFinishing());

        ((WebViewActivity.CloseJsInterface) shadowOf(page.webView).getJavascriptInterface("CloseObj")).close();
        assertTrue(page.isFinishing());

        // A failed payment closes the provider's page too.
        WebViewActivity failed = open("pay_web_url", URL);
        // An open page is among the pay manager's listeners, so calling every listener reaches it.
        for (AriesPay.IPayListener listener : PayManager.getInstance().getListeners()) {
            listener.onPayFail(0, "Payment failed", "round");
        }
        assertTrue(failed.isFinishing());
    }

    @Test
    public void aPageOfHtmlClosesOnThePaymentsResultAndThenLetsGoOfTheActivity() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("pay_web_data", "<p>Pay 100% of order #1</p>")).setup();
        WebViewActivity page = controller.get();
        // The HTML goes in as it is, not read as URL-encoded.
        assertEquals("<p>Pay 100% of order #1</p>", shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
        // Any pay result reaching the listeners finishes the page.
        for (AriesPay.IPayListener listener : PayManager.getInstance().getListeners()) {
            listener.onPayResult(1, "ref", "AP1", 10);
        }
        assertTrue(page.isFinishing());
        // After destroy, an override call loads nothing. The last loaded URL stays null because
        // this page was opened with data, not a URL.
        controller.destroy();
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, request(URL));
        assertNull(shadowOf(page.webView).getLastLoadedUrl());
    }
}
