/*
 * Shows a payment web page in a WebView and turns its redirect to a fixed result address into one
 * callback to the caller. start() puts the callback in a static field and launches the activity,
 * and onCreate copies it into an instance field, appends the result-page parameter to the URL,
 * sets up and loads the WebView and arms a 60-second timeout. The WebViewClient and
 * WebChromeClient check every URL they see, and any URL matching the result page goes to
 * finishWithResult, which reports success, pending or cancel from the status parameter.
 * resultCallbackDone makes that report happen once and is kept across saved instance state. Load
 * errors and the timeout lead to a network dialog, and the back key leads to either a direct
 * result or a confirmation.
 */
package com.transsion.proxy.channel.paynicornh5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.transsion.core.CoreUtil;
import com.transsion.manager.R;
import com.transsion.manager.utils.NetworkTypeUtils;
import com.transsion.proxy.ChannelPayment;

import java.util.concurrent.TimeUnit;

public class PaynicornActivityH5 extends Activity {

    /**
     * Static so that start() can pass the callback to the instance the system creates; onCreate
     * copies it, and clearResultListener only drops this shared copy, not the one held by a
     * running instance.
     */
    private static ChannelPayment.PayCallback sResultListener;
    WebView webView = null;

    /**
     * Calling start() again replaces the callback seen by any instance not yet created.
     */
    public static void start(Activity activity, String url, ChannelPayment.PayCallback resultListener) {
        sResultListener = resultListener;
        Intent intent = new Intent(activity, PaynicornActivityH5.class);
        intent.putExtra(ARG_URL, url);
        activity.startActivity(intent);
    }

    public static void clearResultListener() {
        sResultListener = null;
    }

    private String url = "";

    /**
     * The address the payment page is asked to return to; isResultUrl matches both its full string
     * and its host.
     */
    private String frontPage = "game://memoryMasterPayResult";

    /**
     * Set by onReceivedError for a main-frame failure and checked when progress reaches 100;
     * onLoadTimeout resets it.
     */
    private boolean loadError = false;
    private boolean finishedFlag = false;

    private RelativeLayout loadingLayout;
    private ChannelPayment.PayCallback resultListener;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread, where it can touch views and
     * show the dialog.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onCreate and removed when progress reaches 100 or in onDestroy; if it fires first,
     * the network dialog appears.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onLoadTimeout(true);
        }
    };

    /**
     * Guards finishWithResult so a result is reported at most once, even though several WebView
     * callbacks can see the same result URL.
     */
    private boolean resultCallbackDone = false;
    private final static String ARG_URL = "url";

    private void appendFrontPageParam() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url.contains("?")) {
            url = url + "&cpFrontPage=" + this.frontPage;
        } else if (!url.contains("?")) {
            url = url + "?cpFrontPage=" + this.frontPage;
        }
    }

    // Reports the payment result only once, based on the "status" query parameter
    private void finishWithResult(String returnUrl) {
        if (resultCallbackDone) {
            return;
        }
        resultCallbackDone = true;
        // "0" is the fallback, so a missing URL or an unknown status is reported as a cancel.
        String statusStr = "0";
        // Callers from the dialog and the back key pass null, so the status is then read from the
        // page currently shown.
        if (TextUtils.isEmpty(returnUrl) && webView != null) {
            returnUrl = webView.getUrl();
        }
        if (webView != null) {
            // Loads a blank page before reporting, so the payment page is no longer shown while
            // the activity finishes.
            webView.loadUrl("about:blank");
        }
        if (webView != null && !TextUtils.isEmpty(returnUrl)) {
            Uri returnUri = Uri.parse(returnUrl);
            statusStr = returnUri.getQueryParameter("status");
            // Example: status=1 reports success, status=-1 reports onPaying, and a missing value
            // or something like status=2 becomes "0" and reports a cancel.
            if (TextUtils.isEmpty(statusStr) || !(statusStr.equals("1") || statusStr.equals("-1"))) {
                statusStr = "0";
            }
        }
        // Without a listener the activity still finishes, and nothing is reported.
        if (resultListener == null) {
            finish();
            return;
        }
        // Exceptions thrown by the caller's callback are caught and printed here.
        try {
            if (statusStr.equals("0")) {
                resultListener.onFailure(-1, "paycancel");
                finish();
            } else if (statusStr.equals("1")) {
                resultListener.onPaySuccess(null);
                finish();
            } else if (statusStr.equals("-1")) {
                resultListener.onPaying(null);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isResultUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String urlHost = uri.getHost();
        String frontPageHost = Uri.parse(frontPage).getHost();
        if (TextUtils.isEmpty(urlHost)) {
            return false;
        }
        if (TextUtils.isEmpty(frontPageHost)) {
            return false;
        }
        if (!url.contains(frontPage)) {
            return false;
        }
        if (!urlHost.equals(frontPageHost)) {
            return false;
        }
        return true;
    }

    /**
     * All settings share one try block, so an exception stops the remaining settings and is only
     * printed; the clients are set first so they are installed even then.
     */
    private void configureWebView(WebView webView) {
        try {

            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(webViewClient);

            WebSettings settings = webView.getSettings();
            String ua = settings.getUserAgentString();
            // Extra tokens are added to the default user agent, not put in its place, so the
            // platform WebView string is still sent.
            settings.setUserAgentString(ua.concat(" AgentWeb/4.1.3  ").concat(" UCBrowser/11.6.4.950 "));
            settings.setSaveFormData(true);
            settings.setSupportZoom(true);
            settings.setSavePassword(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setNeedInitialFocus(true);
            settings.setDefaultTextEncodingName("utf-8");
            settings.setGeolocationEnabled(true);
            settings.setDatabasePath(getFilesDir().getPath());
            settings.setUseWideViewPort(true);
            settings.setAllowFileAccess(true);
            // Hardware layers on KitKat and later, software below; Lollipop and later also block
            // mixed HTTP content on HTTPS pages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            settings.setDisplayZoomControls(false);
            settings.setBuiltInZoomControls(false);
            settings.setTextZoom(100);
            settings.setJavaScriptEnabled(true);

            // When the network is down, cached pages are preferred over failing loads.
            if (NetworkTypeUtils.isNetworkAvailable(CoreUtil.getContext())) {
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            settings.setDomStorageEnabled(true);
            settings.setAppCacheMaxSize(8388608L);
            settings.setDatabaseEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setAppCachePath(getFilesDir().getAbsolutePath() + "APP_CACHE");
            settings.setAppCacheEnabled(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setGeolocationDatabasePath(getFilesDir().getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            // A WebView in a secondary process needs its own data directory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Context c = webView.getContext();
                String process = ProcessUtils.getProcessName(c);
                // The main process, whose name equals the package name, keeps the default
                // directory; any other process name from ProcessUtils.getProcessName becomes the
                // suffix.
                if (!c.getApplicationContext().getPackageName().equals(process)) {
                    WebView.setDataDirectorySuffix(process);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sure button and the back key both end in finishWithResult(null), so the reported status
     * comes from the current page URL and is usually a cancel. Outside touches are turned off so
     * the user must choose.
     */
    private void showNetworkErrorDialog() {
        try {
            CommonDialog.Builder builder = new CommonDialog.Builder(this).setSureColor(getResources().getColor(R.color.aries_pay_sure_blue_text))
                    .setTitle(getString(R.string.aries_pay_check_network)).setCanceledOnTouchOutsideFlag(false)
                    .setSureButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finishWithResult(null);
                            finish();
                        }
                    }, getString(R.string.aries_pay_ok));

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The key listener sees both the key press and the key release, and
                    // resultCallbackDone keeps the second call from reporting again; returning
                    // false leaves the dialog's own back handling in place.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finishWithResult(null);
                        finish();
                    }
                    return false;
                }
            });

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aries_layout_webview);
        webView = findViewById(R.id.webview);
        loadingLayout = findViewById(R.id.loading_layout);
        // On recreation the saved URL and the report flag are restored, so a result already sent
        // is not sent again.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(ARG_URL);
            resultCallbackDone = savedInstanceState.getBoolean("resultCallBacked");
        } else {
            Intent intent = getIntent();
            url = intent.getStringExtra(ARG_URL);
        }
        appendFrontPageParam();

        // Read on every creation, including recreation, so it works only while clearResultListener
        // has not been called.
        resultListener = sResultListener;

        // If the layout has no WebView, nothing is loaded and no timeout is armed.
        if (webView == null) {
            return;
        }

        configureWebView(webView);

        webView.loadUrl(url);
        // If loading has not reached 100 within 60 seconds, onLoadTimeout(true) shows the network
        // dialog.
        handler.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(60));
    }


    /**
     * Field initializers run before onCreate, so both clients already exist when configureWebView
     * installs them.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload is called only on API 24 and later; on older versions result URLs are
            // caught by onPageStarted and the other callbacks.
            String returnUrl = request.getUrl().toString().trim();
            if (isResultUrl(returnUrl)) {
                Log.i("PaySdk", "shouldOverrideUrlLoading:" + returnUrl + ",resultCallBacked:" + resultCallbackDone);
                finishWithResult(returnUrl);
                // Returning false lets the load go on; resultCallbackDone stops the later
                // callbacks from reporting again.
                return false;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (isResultUrl(url)) {
                Log.i("PaySdk", "onPageStarted:" + url + ",resultCallBacked:" + resultCallbackDone);
                finishWithResult(url);
                return;
            }
            // Each new non-result page shows the loading view again; it is hidden when progress
            // reaches 100.
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isResultUrl(url)) {
                Log.i("PaySdk", "onPageFinished:" + url + ",resultCallBacked:" + resultCallbackDone);
                finishWithResult(url);
                return;
            }
            // Only a fully loaded page ends the timeout. onProgressChanged runs the same steps, so
            // either callback may be the one that does it.
            if (view.getProgress() >= 100) {
                handler.removeCallbacks(timeoutTask);
                loadingLayout.setVisibility(View.GONE);
                if (loadError) {
                    onLoadTimeout(false);
                } else {
                    hideLoading();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Here url is the activity field, not a callback parameter: only main-frame errors on
            // the starting page, or before any URL is set, count, and subresource errors are
            // ignored.
            if (request.isForMainFrame() && (TextUtils.isEmpty(view.getUrl()) || view.getUrl().contains(url))) {
                loadError = true;
                loadingLayout.setVisibility(View.GONE);
            }
            super.onReceivedError(view, request, error);
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress >= 100) {
                // The timeout is cancelled before the result check, so a result page cannot also
                // trigger the network dialog.
                handler.removeCallbacks(timeoutTask);
                if (isResultUrl(view.getUrl())) {
                    Log.i("PaySdk", "onProgressChanged:" + view.getUrl() + ",resultCallBacked:" + resultCallbackDone);
                    finishWithResult(view.getUrl());
                    return;
                }
                loadingLayout.setVisibility(View.GONE);
                if (loadError) {
                    onLoadTimeout(false);
                } else {
                    hideLoading();
                }
            }
        }
    };

    /**
     * On the starting host, status=1 reports success, and status=0 or -1 reports a cancel (here -1
     * is not reported as pending). Other pages, other values, or a missing listener show the leave
     * confirmation instead.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && !TextUtils.isEmpty(url)) {
            Uri currentUri = Uri.parse(webView.getUrl());
            String currentHost = currentUri.getHost();
            String startHost = Uri.parse(url).getHost();
            // Only the hosts are compared, so the cpFrontPage parameter added to url does not
            // affect the match.
            if (!TextUtils.isEmpty(currentHost) && !TextUtils.isEmpty(startHost) && currentHost.equals(startHost)) {
                String statusStr = currentUri.getQueryParameter("status");
                if (!TextUtils.isEmpty(statusStr) && resultListener != null) {
                    if (statusStr.equals("-1")) {
                        statusStr = "0";
                    }
                    if (statusStr.equals("0")) {
                        handled = true;
                        resultListener.onFailure(-1, "paycancel");
                        finish();
                    } else if (statusStr.equals("1")) {
                        handled = true;
                        resultListener.onPaySuccess(null);
                        finish();
                    }
                }
            }
        }
        // "yes" reports through finishWithResult(null); "no" closes the prompt and keeps the page.
        if (!handled) {
            new AlertDialog.Builder(this)
                    .setTitle("Now leaving the payment will result in fail")
                    .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(null);
                            finish();
                        }
                    })
                    .setNegativeButton("no", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // url here already carries the appended cpFrontPage parameter.
        outState.putString(ARG_URL, url);
        outState.putBoolean("resultCallBacked", resultCallbackDone);
    }

    /**
     * The argument is not read, so the timeout and a load error lead to the same dialog; clearing
     * loadError stops a later completed load from showing it again.
     */
    public void onLoadTimeout(boolean isJsLoad) {
        loadError = false;
        loadingLayout.setVisibility(View.GONE);
        showNetworkErrorDialog();
    }


    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The timeout is removed first so it cannot show a dialog for a finishing activity; the
        // WebView is destroyed after super.onDestroy().
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

}
