package com.torvero.yst.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings store: string values in one private SharedPreferences file. SharedPreferences
 * is thread-safe, so worker threads may call both methods.
 */
public class XmlUtils {

	private static final String PREFS_NAME = "yst_settings";

	/** The stored value, or def (which may be null) when the key was never saved. */
	public static String getFromXml(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void saveToXml(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
