// Stand-in for the maker's core library: Android toasts on the context given to CoreUtil.init.
package com.transsion.core.utils;

import android.widget.Toast;

import com.transsion.core.CoreUtil;

public class ToastUtil {
    public static void showToast(int resId) {
        Toast.makeText(CoreUtil.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text) {
        Toast.makeText(CoreUtil.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(int resId) {
        Toast.makeText(CoreUtil.getContext(), resId, Toast.LENGTH_LONG).show();
    }
}
