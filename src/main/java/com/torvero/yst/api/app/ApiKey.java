/*
 * Reads one meta-data entry from the application element of the app's own manifest.
 */
package com.torvero.yst.api.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * AndroidManifest.xml meta-data
 */
public class ApiKey {

	/**
	 * The meta-data value under key, or null when there is none.
	 */
	public static String getApiKey_app(Context context, String key) throws PackageManager.NameNotFoundException {
		// A NameNotFoundException is passed to the caller, not caught here.
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		// An application element with no meta-data at all returns null, the same as a missing key.
		if (info.metaData == null) {
			return null;
		}
		// A numeric value is kept as a number, so it is read as an Object.
		Object value = info.metaData.get(key);
		// Example: a manifest value of 12345 is stored as an Integer and returned as the string
		// "12345".
		return value == null ? null : String.valueOf(value);
	}
}
