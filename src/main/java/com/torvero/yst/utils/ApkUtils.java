/*
 * Reads the host package's name and version from the PackageManager, logging and returning a
 * default when the lookup fails.
 */
package com.torvero.yst.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host application's package facts.
 */
public class ApkUtils {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** The host's versionCode, or 0 when the package cannot be read. */
	public static int getAppVersionCode(Context context) {
		try {
			// Flag 0 asks for the basic PackageInfo only; NameNotFoundException is the one failure
			// caught, and any other exception reaches the caller.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Lg.error(e);
			return 0;
		}
	}

	/** The host's versionName, or "" when the package cannot be read. */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Lg.error(e);
			return "";
		}
	}
}
