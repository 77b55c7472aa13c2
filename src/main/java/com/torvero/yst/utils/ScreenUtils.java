/*
 * Singleton that caches display metrics read from an Activity. Each getInstance overwrites width,
 * height and density, so the getters return what the last call read.
 */
package com.torvero.yst.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and density. Each getInstance re-reads the metrics from the Activity
 * (so rotation is seen); the Activity itself is not kept.
 */
public class ScreenUtils {

	private static ScreenUtils instance;
	/**
	 * volatile so a getter on another thread sees the values written by the last getInstance.
	 */
	private volatile int width;
	private volatile int height;
	private volatile float density;

	private ScreenUtils() {
	}

	public static synchronized ScreenUtils getInstance(Activity activity) {
		if (instance == null) {
			instance = new ScreenUtils();
		}
		DisplayMetrics metric = new DisplayMetrics();
		// getMetrics on the default display gives the app's usable area, which can leave out
		// system bars.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		instance.width = metric.widthPixels;
		instance.height = metric.heightPixels;
		instance.density = metric.density;
		return instance;
	}

	/** Width in px. */
	public int getWidth() {
		return width;
	}

	/** Height in px. */
	public int getHeight() {
		return height;
	}

	/** DisplayMetrics.density, e.g. 2.0 on a 320 dpi screen. */
	public float getDensity() {
		return density;
	}
}
