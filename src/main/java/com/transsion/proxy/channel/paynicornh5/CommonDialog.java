/*
 * Builds a modal dialog with a title and up to two text buttons from an inflated layout. Callers
 * chain setters on Builder, then call create(), which inflates the layout, applies the stored
 * settings and wires the listeners, and then call show(). show() does nothing until create() has
 * run. Dismissing the dialog clears the builder's dialog, context and listeners, so one builder
 * serves one dialog.
 */
package com.transsion.proxy.channel.paynicornh5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.manager.R;

public class CommonDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.create(), which always passes the aries_dialog
     * theme.
     */
    private CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;

        private String title;

        private View.OnClickListener cancelListener;
        private View.OnClickListener sureListener;

        private int textColor = 0xff444444;
        /**
         * Default colour for the sure button's text, applied in create(); setSureColor replaces
         * it.
         */
        private int sureColor = 0xff0096ff;

        /**
         * A null or empty text hides the matching button in create(), but its click handler is
         * still attached.
         */
        private String cancelText;
        private String sureText;
        /**
         * Both flags default to true and are copied onto the dialog in create(), so setters must
         * be called before create().
         */
        private boolean canceledOnTouchOutside = true;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true;

        private DialogInterface.OnKeyListener keyListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set by create() and nulled in the dismiss handler, which is why show() checks it for
         * null.
         */
        private CommonDialog dialog;

        /**
         * Every setter must run before this call, because later setter calls are not applied to a
         * dialog that already exists.
         */
        public Builder create() {
            dialog = new CommonDialog(context, R.style.aries_dialog);
            RelativeLayout rl = (RelativeLayout) View.inflate(context, R.layout.aries_dialog_common, null);
            TextView titleTv = rl.findViewById(R.id.tv_title);

            titleTv.setText(title);

            final TextView cancelTv = rl.findViewById(R.id.tv_cancel);
            cancelTv.setText(cancelText);

            if (TextUtils.isEmpty(cancelText)) {
                cancelTv.setVisibility(View.GONE);
            }
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    // The dialog is dismissed after the caller's listener returns, so either
                    // button always closes the dialog, even when no listener was set.
                    dialog.dismiss();
                }
            });

            TextView sureTv = rl.findViewById(R.id.tv_sure);
            sureTv.setTextColor(sureColor);

            sureTv.setText(sureText);
            if (TextUtils.isEmpty(sureText)) {
                sureTv.setVisibility(View.GONE);
            }
            sureTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sureListener != null) {
                        sureListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });

            // Detach the content and drop all references once the dialog is gone
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    // Removing the inflated layout from its parent leaves the view without a
                    // parent once the dialog is gone.
                    if (rl.getParent() != null) {
                        ((ViewGroup) rl.getParent()).removeView(rl);
                    }
                    // Builder.this is needed because the callback parameter named dialog hides the
                    // field; clearing the listeners here also drops their references to the
                    // caller.
                    Builder.this.dialog.setOnKeyListener(null);
                    Builder.this.dialog.setOnDismissListener(null);
                    // With the field null, a later show() on this builder does nothing until
                    // create() runs again.
                    Builder.this.dialog = null;
                    Builder.this.keyListener = null;
                    Builder.this.context = null;
                    Builder.this.cancelListener = null;
                    Builder.this.sureListener = null;
                    Builder.this.dismissListener = null;
                }
            });
            dialog.setContentView(rl);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Only a non-null key listener is installed, so the dialog keeps its default key
            // handling when none was set.
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            // Returns the builder, not the dialog, so the chain ends with the builder's show().
            return this;
        }

        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }

        public Builder setSureButton(View.OnClickListener listener, String text) {
            this.sureListener = listener;
            this.sureText = text;
            return this;
        }

        public Builder setCanceledOnTouchOutsideFlag(boolean b) {
            this.canceledOnTouchOutside = b;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public Builder setSureColor(int color) {
            this.sureColor = color;
            return this;
        }
    }
}
