/*
 * Shows the web page's JavaScript alert and confirm prompts as native CommonDialog popups inside
 * WebViewActivity instead of WebView's own dialogs. Both handlers build the same two-button
 * dialog. The confirm button resolves the pending JsResult with confirm. The cancel button, a
 * released Back key, or any exception while building or showing the dialog resolves it with
 * cancel. The script that raised the prompt stays paused until one of these calls is made.
 */
package com.transsion.ariespay.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.transsion.ariespay.R;

class PayChromeClient extends WebChromeClient {

    PayChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true in every path tells WebView that this client handles the alert, so WebView
     * shows no dialog of its own. No dialog is built when the activity is already finishing.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity.isFinishing()) {
            return true;
        }
        try {
            new CommonDialog.DialogBuilder(activity)
                    .setCancelTextColor(activity.getResources().getColor(R.color.pay_cancel_text))
                    .setConfirmTextColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                    .setMessage(message)
                    .setConfirmButton(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (result != null) {
                                result.confirm();
                            }
                        }
                    }, activity.getString(R.string.pay_ok))
                    .setCancelButton(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (result != null) {
                                result.cancel();
                            }
                        }
                    }, activity.getString(R.string.pay_cancel))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only ACTION_UP is checked, so one Back press cancels once rather
                            // than on both the down and the up event.
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && result != null) {
                                result.cancel();
                            }
                            // Returning false leaves the key event unconsumed, so the dialog's own
                            // Back handling still runs after the cancel.
                            return false;
                        }
                    }).build().show();
        } catch (Exception e) {
            // If building or showing the dialog throws, cancelling here answers the prompt so the
            // page's script is not left waiting.
            if (result != null) {
                result.cancel();
            }
        }
        return true;
    }

    /**
     * Uses the same dialog and result handling as onJsAlert. A confirm() call in the page gets
     * true from the OK button and false from cancel or Back.
     */
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity.isFinishing()) {
            return true;
        }
        try {
            new CommonDialog.DialogBuilder(activity)
                    .setCancelTextColor(activity.getResources().getColor(R.color.pay_cancel_text))
                    .setConfirmTextColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                    .setMessage(message)
                    .setConfirmButton(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (result != null) {
                                result.confirm();
                            }
                        }
                    }, activity.getString(R.string.pay_ok))
                    .setCancelButton(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (result != null) {
                                result.cancel();
                            }
                        }
                    }, activity.getString(R.string.pay_cancel))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && result != null) {
                                result.cancel();
                            }
                            return false;
                        }
                    }).build().show();
        } catch (Exception e) {
            if (result != null) {
                result.cancel();
            }
        }
        return true;
    }

    /**
     * The owning activity, used as the dialog context and as the source of colors and strings; it
     * is set once, in the constructor.
     */
    final WebViewActivity activity;
}
