/*
 * Eager singleton with stateless bitmap helpers. toRoundCorner draws onto a new ARGB canvas,
 * toCircle passes to ChatAdapterUtil, and bitmap2Drawable wraps a bitmap as a Drawable.
 */
package com.torvero.yst.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torvero.android.yst.ui.chat.adapter.ChatAdapterUtil;

/**
 * Bitmap transforms. toRoundCorner and toCircle return a new bitmap and leave the source as it
 * is, so the caller may recycle the source afterwards.
 */
public class BitDrawStreamTools {

	private static final BitDrawStreamTools instance = new BitDrawStreamTools();

	private BitDrawStreamTools() {
	}

	public static BitDrawStreamTools getInstance() {
		return instance;
	}

	/** The bitmap with its corners rounded by the radius in px. */
	public Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// ARGB_8888 gives the output an alpha channel, so pixels outside the rounded shape stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		// The rounded shape is drawn first; SRC_IN then keeps the source only inside it.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect is source and destination, so the bitmap is drawn at full size with no
		// scaling.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The centre square of the bitmap masked to a circle; null for a null bitmap. */
	public Bitmap toCircle(Bitmap bitmap) {
		return ChatAdapterUtil.getCroppedRoundBitmap(bitmap);
	}

	public Drawable bitmap2Drawable(Bitmap bitmap) {
		// The system Resources are used so that no Context is needed.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}
}
