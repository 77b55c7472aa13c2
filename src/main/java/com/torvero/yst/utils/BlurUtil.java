/*
 * Blurs a bitmap with a sliding-window box blur over int pixel arrays. fastblur copies the bitmap,
 * reads its pixels and calls blurRowsTransposed four times, swapping the two buffers and the width
 * and height on each call. Each call reads one buffer and writes the other, so pix and tmp must
 * both hold w*h ints.
 */
package com.torvero.yst.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur for backgrounds, done in Java on the pixels.
 */
public class BlurUtil {

	/**
	 * A blurred copy of the bitmap, or null on failure. Two box blurs of half the radius, in both
	 * directions, make a triangle kernel reaching the radius. The source is left as it is; the
	 * context is not needed.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || radius < 1) return null;
		try {
			Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
			if (bitmap == null) return null;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pix = new int[w * h];
			int[] tmp = new int[w * h];
			bitmap.getPixels(pix, 0, w, 0, 0, w, h);
			// Example: radius 5 gives box 2, a window of 5 pixels; radius 1 gives 0, which the max
			// raises to 1.
			int box = Math.max(1, radius / 2);
			for (int pass = 0; pass < 2; pass++) {
				// Each call blurs the rows and writes them transposed, so two calls cover both
				// directions and restore the layout.
				blurRowsTransposed(pix, tmp, w, h, box);
				// Width and height are swapped because tmp now holds the image transposed, h wide
				// and w tall.
				blurRowsTransposed(tmp, pix, h, w, box);
			}
			bitmap.setPixels(pix, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (OutOfMemoryError e) {
			Lg.error("fastblur out of memory");
			return null;
		}
	}

	/**
	 * Box-blurs each row of in (w by h) with the given radius, edges clamped, and writes the result
	 * transposed into out (h by w).
	 */
	private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int r) {
		// Window length that every sum is divided by; clamped edge pixels fill the window slots
		// that fall outside the row, so they count more than once.
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				// Primes the window for x = 0: indices below 0 repeat the first pixel, and min
				// with w - 1 keeps rows narrower than the window in range.
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				// >>> keeps alpha unsigned; the other channels are masked to 0..255.
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// Column-major write: pixel x of row y lands at row x, column y of the h-wide
				// output.
				out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// Slides the window one step: the pixel at x - r leaves and the one at x + r + 1
				// enters, each clamped to the row, so each output pixel costs the same work
				// whatever r is.
				int pOut = in[row + Math.max(x - r, 0)];
				int pIn = in[row + Math.min(x + r + 1, w - 1)];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
