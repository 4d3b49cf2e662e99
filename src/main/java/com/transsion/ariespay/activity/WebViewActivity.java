/*
 * Hosts a full-screen WebView for a payment page, loaded from a URL or from raw HTML passed in the
 * intent. While open, it listens to AriesPay and closes itself when a payment result or failure
 * arrives. It also closes when the page calls close() on the injected CloseObj object. Page-view
 * analytics are sent as shown on create and hidden on destroy. The listener is removed on destroy,
 * so AriesPay stops calling into the finished activity.
 */
package com.transsion.ariespay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.transsion.ariespay.AriesPay;
import com.transsion.ariespay.internal.Analytics;

public class WebViewActivity extends Activity {

    WebView webView;

    public WebViewActivity() {
        // The chrome client is created in the constructor, before onCreate, so it already exists
        // when the WebView is wired up.
        chromeClient = new PayChromeClient(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mark the payment web page as shown
        Analytics.event().setEventName("ar_payweb_pv").sendPageView(true);
        webView = new WebView(this);
        setContentView(webView);
        // Only the terminal callbacks close the page; onStart and onPayProcess do nothing.
        payListener = new AriesPay.IPayListener() {
            @Override
            public void onStart(int errorCode, String reference, String errorMsg) {
            }

            @Override
            public void onPayFail(int errorCode, String errorMsg, String errorType) {
                finish();
            }

            @Override
            public void onPayProcess(int result, String reference, String url, double amount) {
            }

            @Override
            public void onPayResult(int result, String referenceId, String orderId, double amount) {
                finish();
            }
        };
        AriesPay.addListener(payListener);
        String url;
        // The URL extra wins; the HTML data extra is read only when no URL is given.
        if ((url = getIntent().getStringExtra("pay_web_url")) != null) {
            webView.loadUrl(url);
        } else {
            String data = getIntent().getStringExtra("pay_web_data");
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page script reaches this object as CloseObj and calls CloseObj.close() to end the
        // activity.
        webView.addJavascriptInterface(new CloseJsInterface(), "CloseObj");

        webView.setWebChromeClient(chromeClient);
        webClient = new PayWebClient(this);
        webView.setWebViewClient(webClient);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always goes through onBackPressed and the event is consumed, so this handler
            // never steps back through WebView history.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.event().setEventName("ar_payweb_pv").sendPageView(false);
        // Pairs with addListener in onCreate, so AriesPay keeps no reference to this activity
        // after it is destroyed.
        AriesPay.removeListener(payListener);
        webClient.release();
        webView.destroy();
    }

    private AriesPay.IPayListener payListener;

    private PayWebClient webClient;

    public WebChromeClient chromeClient;

    public class CloseJsInterface {

        /**
         * Captures the enclosing activity so close() can finish it.
         */
        final WebViewActivity activity;

        public CloseJsInterface() {
            activity = WebViewActivity.this;
        }

        @JavascriptInterface
        public void close() {
            // Runs when page JavaScript calls close(); it ends the hosting activity.
            activity.finish();
        }
    }
}
