/*
 * Checks, hides and shows an Activity's soft keyboard, using the window's visible frame and
 * InputMethodManager.
 */
package com.torvero.yst.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard of an Activity.
 */
public class KeyBoaardUtils {

	/**
	 * True when the visible part of the window is shorter than the window by more than a fifth of
	 * its height, which only the keyboard does.
	 */
	public static boolean isShowKeyBoard(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Rect r = new Rect();
		// The visible frame leaves out what the keyboard covers, so r.bottom drops when the
		// keyboard opens.
		decor.getWindowVisibleDisplayFrame(r);
		int height = decor.getRootView().getHeight();
		// Example: a 2000 px root with r.bottom 1200 gives 800 > 400, so true; a height of zero
		// before layout gives false.
		return height > 0 && height - r.bottom > height / 5;
	}

	public static void hideKeyBoard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = activity.getCurrentFocus();
		// With no focused view, the decor view's token still names the window to hide from.
		if (v == null) v = activity.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Callers give the input field focus right after this call, so the request is posted and made
	 * for whatever view has the focus by then.
	 */
	public static void showKeyBoard(final Activity activity) {
		final View decor = activity.getWindow().getDecorView();
		decor.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View v = activity.getCurrentFocus();
				// SHOW_IMPLICIT marks the request as one the user did not ask for explicitly.
				imm.showSoftInput(v != null ? v : decor, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
