/*
 * Builds a modal message dialog. DialogBuilder collects the message, the button texts, colours and
 * listeners, the cancelable flag and the key listener, and build() inflates the layout and applies
 * all of them at once. Each button is shown only when it has text. Clicking a button runs its
 * listener first and then dismisses the dialog. The setters may be called in any order before
 * build(), but a later setter call does not reach a dialog that is already built.
 */
package com.transsion.ariespay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.transsion.ariespay.R;

/**
 * The pay page's message dialog with a confirm and an optional cancel button; either button runs
 * its listener and closes the dialog.
 */
public class CommonDialog extends Dialog {

    /**
     * Private, so dialogs are only made through DialogBuilder; the dialog style is applied here,
     * before any content is set.
     */
    private CommonDialog(Context context) {
        super(context, R.style.aries_dialog);
    }

    public static class DialogBuilder {
        private final Context context;
        private String message;
        /**
         * Colours are ARGB ints with full alpha; they apply unless setCancelTextColor or
         * setConfirmTextColor replaces them.
         */
        private int cancelTextColor = 0xff444444;
        private int confirmTextColor = 0xff0096ff;
        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;
        private String confirmText;
        private String cancelText;
        /**
         * Passed to Dialog.setCancelable in build(), so false keeps the back key from closing the
         * dialog.
         */
        private boolean cancelable = true;
        private DialogInterface.OnKeyListener keyListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setCancelTextColor(int color) {
            this.cancelTextColor = color;
            return this;
        }

        public DialogBuilder setConfirmTextColor(int color) {
            this.confirmTextColor = color;
            return this;
        }

        /**
         * A null or empty text hides this button in build(); a null listener with text still gives
         * a button that only dismisses.
         */
        public DialogBuilder setConfirmButton(View.OnClickListener listener, String text) {
            this.confirmListener = listener;
            this.confirmText = text;
            return this;
        }

        public DialogBuilder setCancelButton(View.OnClickListener listener, String text) {
            this.cancelListener = listener;
            this.cancelText = text;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        /**
         * Every call inflates a new dialog, so one builder can produce several dialogs; touching
         * outside never closes them, whatever cancelable is.
         */
        public CommonDialog build() {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setContentView(R.layout.aries_dialog_common);
            ((TextView) dialog.findViewById(R.id.tv_title)).setText(message);
            bindButton(dialog, (TextView) dialog.findViewById(R.id.tv_sure), confirmText, confirmTextColor, confirmListener);
            bindButton(dialog, (TextView) dialog.findViewById(R.id.tv_cancel), cancelText, cancelTextColor, cancelListener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            // A null keyListener leaves the dialog without a key listener.
            dialog.setOnKeyListener(keyListener);
            return dialog;
        }

        private static void bindButton(final Dialog dialog, TextView button, String text, int color,
                                       final View.OnClickListener listener) {
            button.setText(text);
            button.setTextColor(color);
            // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
            button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    // Dismiss comes after the listener, so the listener still sees the dialog
                    // showing; it runs even when no listener was given.
                    dialog.dismiss();
                }
            });
        }
    }
}
