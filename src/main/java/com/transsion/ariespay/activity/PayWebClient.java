/*
 * Keeps every link the page follows inside the same WebView by loading it there and reporting the
 * request as handled. After release() it still reports every request as handled but loads nothing.
 */
package com.transsion.ariespay.activity;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the provider's pages in the pay web view while its page is open.
 */
public class PayWebClient extends WebViewClient {
    private WebViewActivity activity;

    public PayWebClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true even after release stops the platform from opening the link anywhere
        // else.
        if (activity != null) {
            view.loadUrl(request.getUrl().toString());
        }
        return true;
    }

    /** The page is closing: no more navigation, and the activity can go. */
    public void release() {
        // Drops the activity reference, so the client no longer holds it.
        activity = null;
    }
}
