/*
 * Holds at most one RoundProgressDialog per Activity. Both show and hide hand their work to the UI
 * thread, so mDialog is read and written only there.
 */
package com.torvero.yst.utils;

import android.app.Activity;

/**
 * A loading dialog (RoundProgressDialog) for one Activity. The constructor only keeps the
 * Activity, so it may run in a field initialiser before onCreate. Both methods may be called from
 * any thread: they run on the Activity's UI thread.
 */
public class DialogUtils {

	private final Activity mActivity;
	private RoundProgressDialog mDialog;

	public DialogUtils(Activity activity) {
		mActivity = activity;
	}

	/** Shows the dialog with the message, or updates the message of the one showing. */
	public void showDailogLoading(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog cannot be shown on a finishing Activity.
				if (mActivity.isFinishing()) return;
				if (mDialog == null) {
					mDialog = RoundProgressDialog.getInstance(mActivity, msg, true, null, 0);
				} else {
					mDialog.setMessage(msg);
				}
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}

	public void hideDailogLoading() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
				// Cleared even when the dialog is not showing, so the next show builds a fresh
				// dialog.
				mDialog = null;
			}
		});
	}
}
