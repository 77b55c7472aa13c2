package com.torvero.yst.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts. Both methods may be called from any thread: off the main thread the toast is posted to
 * the main looper. A null context shows nothing.
 */
public class ToastUtils {

	public static void show(Context context, String msg) {
		if (context == null) return;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		} else {
			showInThread(context, msg);
		}
	}

	/** Always posts the toast to the main looper, with the application context. */
	public static void showInThread(Context context, final String msg) {
		if (context == null) return;
		Context app = context.getApplicationContext();
		final Context ctx = app != null ? app : context;
		new Handler(ctx.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
