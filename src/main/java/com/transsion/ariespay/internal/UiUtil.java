/*
 * Small static helpers for the payment pages: the status bar's look and color, amount text, hiding
 * the keyboard as a page closes, and a loading dialog. The methods share no state and can be
 * called in any order.
 */
package com.transsion.ariespay.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.transsion.ariespay.R;

import java.util.Locale;

public class UiUtil {

    /** Dark status bar icons on a light status bar (Android 6 and later). */
    public static void setStatusBarLightMode(Window window, boolean light) {
        // The light-status-bar flag only exists from API 23, so on older devices this call does
        // nothing and the icons keep the theme's look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is set or cleared; every other visibility flag already
            // on the decor view is kept, so a fullscreen flag, for example, stays on.
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    /** Two decimals with grouping, e.g. 1500 gives "1,500.00". */
    public static String formatAmount(double amount) {
        // Locale.US fixes comma grouping and a dot decimal whatever the device language, e.g.
        // 1234.5 gives "1,234.50" and 0 gives "0.00".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** Lets the input method go of the closing page's window. */
    public static void release(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's token names the whole window, so the keyboard closes whichever
            // field held focus; flag 0 asks for no extra hide conditions.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static Dialog createLoadingDialog(Context context, String message) {
        Dialog dialog = new Dialog(context, R.style.aries_dialog_transparent);
        dialog.setContentView(R.layout.pay_loading_dialog);
        ((TextView) dialog.findViewById(R.id.tv_loading_message)).setText(message);
        // Back presses and outside taps leave the dialog showing, so the caller must dismiss it
        // itself when the work ends.
        dialog.setCancelable(false);
        return dialog;
    }
}
