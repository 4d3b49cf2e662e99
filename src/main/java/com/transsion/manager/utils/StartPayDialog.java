/*
 * Builds a screen-sized dialog from the aries_start_pay_dialog layout with a transparent style.
 * Back cancels it but touches outside do not, and on dismissal the inflated view is detached from
 * its parent container.
 */
package com.transsion.manager.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.transsion.manager.R;

public class StartPayDialog {

	public static Dialog createStartPayDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		Dialog dialog = new Dialog(context, R.style.aries_dialog_transparent);
		View view = inflater.inflate(R.layout.aries_start_pay_dialog, null);
		Window window = dialog.getWindow();
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		// The context must be an Activity, or this cast throws ClassCastException; the display's
		// size in pixels sets the window's width and height.
		Display d = ((Activity) context).getWindowManager().getDefaultDisplay();

		WindowManager.LayoutParams p = window.getAttributes();
		// The dialog fills the whole screen.
		p.height = d.getHeight();
		p.width = d.getWidth();
		window.setAttributes(p);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (view.getParent() != null) {
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view);
				}
			}
		});
		return dialog;
	}
}
