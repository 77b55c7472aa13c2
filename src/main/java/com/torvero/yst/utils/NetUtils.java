/*
 * Lazily created singleton that holds a context and asks ConnectivityManager about the active
 * network.
 */
package com.torvero.yst.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. One instance holds the application context; a null context keeps the one
 * already held.
 */
public class NetUtils {

	private static NetUtils instance;
	/**
	 * volatile because getInstance may replace the context while another thread reads it in
	 * isNetworkConnected.
	 */
	private volatile Context context;

	private NetUtils() {
	}

	public static synchronized NetUtils getInstance(Context context) {
		if (instance == null) {
			instance = new NetUtils();
		}
		if (context != null) {
			Context app = context.getApplicationContext();
			// Falls back to the given context when getApplicationContext returns null.
			instance.context = app != null ? app : context;
		}
		return instance;
	}

	/** True when there is an active network and it is connected. */
	public boolean isNetworkConnected() {
		// Needs a context from an earlier getInstance call with a non-null context; otherwise this
		// throws NullPointerException.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
