/*
 * Keeps a single spinner progress dialog in static state so any caller can show it and later
 * dismiss it. Only the most recently shown dialog is tracked.
 */
package com.elnovio.wings.viewlistners;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public final class LoadingDialog {
	private static ProgressDialog progressDialog;

	public static Dialog show(Context context, boolean isCancelable, String message) {
		try {
			// Replaces the reference, so an earlier dialog still on screen can no longer be
			// reached through dismiss().
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.show();
			progressDialog.setCancelable(isCancelable);
		} catch (Throwable throwable) {

		}
		return progressDialog;
	}


	public static void dismiss() {
		try {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();

				// Clearing the reference makes a second dismiss() call do nothing.
				progressDialog=null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
