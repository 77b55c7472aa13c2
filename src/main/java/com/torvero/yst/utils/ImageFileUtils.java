/*
 * Decodes bitmaps in two steps. A bounds-only pass reads the size without allocating pixels. A
 * second decode then uses a power-of-two inSampleSize to keep memory near the target.
 * OutOfMemoryError is caught and logged.
 */
package com.torvero.yst.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files scaled down to fit a size. Every method returns null when the image is
 * missing, cannot be decoded or does not fit in memory.
 */
public class ImageFileUtils {

	/** Cap for the one-argument getBitmap, which loads full camera photos into small views. */
	private static final int DEFAULT_MAX_SIZE = 1280;

	public static Bitmap getBitmap(String path) {
		return getBitmap(path, DEFAULT_MAX_SIZE);
	}

	/**
	 * Decodes with the smallest power-of-two sample size that brings the longer side to maxSize or
	 * less (maxSize 0 or less: full size).
	 */
	public static Bitmap getBitmap(String path, int maxSize) {
		if (path == null || !new File(path).isFile()) return null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// Sizes of zero or less mean BitmapFactory could not read the file as an image.
			if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
			int longSide = Math.max(opts.outWidth, opts.outHeight);
			int sample = 1;
			// Example: a 4000x3000 photo with maxSize 1280 steps 4000, 2000, 1000, giving sample 4
			// and a 1000x750 bitmap.
			while (maxSize > 0 && longSide / sample > maxSize) {
				sample *= 2;
			}
			// Fresh Options so that inJustDecodeBounds from the first pass does not carry over.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Lg.error("getBitmap out of memory: " + path);
			return null;
		}
	}

	/** Decodes a drawable resource; null for an invalid id. */
	public static Bitmap readBitMap(Context context, int resId) {
		try {
			// decodeResource may scale the bitmap from the resource's density to the screen's.
			return BitmapFactory.decodeResource(context.getResources(), resId);
		} catch (OutOfMemoryError e) {
			Lg.error("readBitMap out of memory: " + resId);
			return null;
		}
	}
}
