/*
 * Shared helpers for screens: view ids looked up by resource name through ResUtils, one reusable
 * loading dialog, toasts, logging, and a text emptiness test. The dialog is created by the first
 * showDailogLoading and then kept. Later calls only change its message, and hideDailogLoading
 * dismisses it without dropping it.
 */
package com.torvero.android.yst.ui.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.RoundProgressDialog;

/**
 * Base of the work-order screens. Subclasses call setContentView and then initViews(), which wires
 * the common title bar: yst_btn_back closes the screen, and the yst_top_info action reaches the
 * subclass's onClick.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	private RoundProgressDialog mDialog;

	protected void initViews() {
		View back = findViewById(getId("yst_btn_back"));
		// Either view may be missing from a subclass's layout. The null checks let initViews work
		// with any layout.
		if (back != null) {
			back.setOnClickListener(this);
		}
		View topInfo = findViewById(getId("yst_top_info"));
		if (topInfo != null) {
			topInfo.setOnClickListener(this);
		}
	}

	/**
	 * Handles the title-bar back button only; every other id is left to the subclass.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == getId("yst_btn_back")) {
			finish();
		}
	}

	protected int getId(String name) {
		return ResUtils.getId(getApplicationContext(), name);
	}

	protected void showDailogLoading(Context context, String msg) {
		if (mDialog == null) {
			// Only the first call creates the dialog, with the context passed then. Later calls,
			// even with another context, just change the message.
			mDialog = RoundProgressDialog.getInstance(context, msg, false, null, 0);
		} else {
			mDialog.setMessage(msg);
		}
		// A dialog that is already showing is not shown again, so repeated calls do not stack.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	protected void hideDailogLoading() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	protected void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Whitespace-only text and the literal text "null" both count as empty.
	 */
	protected boolean isEmpty(String value) {
		// Only the untrimmed text is compared with "null", so " null" with a space does not count
		// as empty.
		return value == null || value.trim().length() == 0 || "null".equals(value);
	}

	protected void debug(String msg) {
		Lg.debug(msg);
	}

	protected void error(String msg) {
		Lg.error(msg);
	}
}
