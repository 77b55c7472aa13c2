/*
 * Formats chat timestamps, sizes voice-message bubbles, and shows chat images from a local cache,
 * downloading any that are missing. loadImg and downFile both map a URL to a file under the
 * project path, named by its short name. A missing file is fetched on a background thread. A
 * Handler created on the calling thread then loads the file into the view and tells any listener.
 * Screen width and density are read once and cached in static fields for the bubble sizes, and
 * getCroppedRoundBitmap center-crops a bitmap and masks it to a circle.
 */
package com.torvero.android.yst.ui.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.BitDrawStreamTools;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.FileDownloadUtils;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.ImageFileUtils;
import com.torvero.yst.utils.KeyedLock;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.ScreenUtils;

import java.io.File;
import java.util.Date;

public class ChatAdapterUtil {
	/**
	 * Corner radius for every image shown through downFile, whatever roundSize the caller of
	 * loadImg passed.
	 */
	private static final int CONST_ROUND_SIZE = 18;


	/**
	 * Returns the yst_today or yst_yestoday string plus HH:mm when the date falls on today or the
	 * day before. Older dates are formatted with the yst_monday string followed by that time as
	 * the pattern. Any parse failure is logged and gives an empty string, not the raw input.
	 */
	public static String getDateFormat(Context context, String date) {
		String res = date;
		try {
			String stime = DateUtils.formatDateTime(DateUtils.parseDateTime(date), "HH:mm");
			Date sdt = DateUtils.parseDate(date);
			// Today's bound is parsed with parseDate, as sdt is, and yesterday's is addDate with
			// -1 from it; comparing the millisecond values picks the branch.
			Date tdt = DateUtils.parseDate(DateUtils.formatDate(DateUtils.date()));
			Date ydt = DateUtils.addDate(tdt, -1);
			if(sdt.getTime()>=tdt.getTime()){
				res = context.getResources().getString(ResUtils.getStringId(context,"yst_today")) + stime;
			}else if(sdt.getTime()>=ydt.getTime()){
				res = context.getResources().getString(ResUtils.getStringId(context,"yst_yestoday")) + stime;
			}else{
				res = DateUtils.formatDateTime(DateUtils
					.parseDateTime(date), context.getResources().getString(ResUtils.getStringId(context,"yst_monday")) + stime);
			}
		} catch (Exception e) {
			Lg.error(e.toString());
			res = "";
		}
		return res;
	}

	public static void analyseBg_left(Context context,ChatAdapter.AdaWrap wrapper, int vSoundTime) {
		// Width grows 10 px per second from a 60 px base, in raw pixels unlike the right bubble,
		// so 5 s gives 110. The cap reads scrRate after getScreenWidth has set it, because Java
		// evaluates the left operand first.
		int len = (int)(60 + 10 * vSoundTime);
		if (len > getScreenWidth(context) - 160 * scrRate) {
			len = (int) (getScreenWidth(context) - 160 * scrRate);
		}
		wrapper.yst_iv_aud_len_left.getLayoutParams().width = len;
		wrapper.txt_aud_time_left.setText(vSoundTime + "''");
		wrapper.yst_txt_left.setText("");
	}
	
	public static void analyseBg_right(Context context,ChatAdapter.AdaWrap wrapper, int vSoundTime) {
		// Base and step are scaled by density. For example, density 2 and 5 s give 120 + 100 =
		// 220. On a 1080-wide screen the cap is 1080 - 320 = 760. The density is read with the
		// screen width, on the first call.
		getScreenWidth(context);
		int len = (int)(60 * scrRate + 10 * scrRate * vSoundTime);
		if (len > getScreenWidth(context) - 160 * scrRate) {
			len = (int) (getScreenWidth(context) - 160 * scrRate);
		}
		wrapper.yst_iv_aud_len_right.getLayoutParams().width = len;
		wrapper.txt_aud_time_right.setText(vSoundTime + "''");
		wrapper.yst_txt_right.setText("");
	}

	/**
	 * Zero means not yet measured, so width and density are re-read until a non-zero width comes
	 * back. The context passed on that call must be an Activity, or the cast throws.
	 */
	static int scrWidth = 0;
	static double scrRate = 1f;
	public static int getScreenWidth(Context context) {
		if (scrWidth == 0) {
			scrWidth = ScreenUtils.getInstance((Activity) context).getWidth();
			scrRate = ScreenUtils.getInstance((Activity) context).getDensity();
		}
		return scrWidth;
	}
	
	/**
	 * 显示聊天图片
	 * @param context
	 * @param view
	 * @param userImg
	 * @param roundSize
	 * @param defId
	 */
	public static void loadImg(final Context context, final ImageView view,String userImg,
			int roundSize,int defId) {
		// A null or empty URL shows the default resource. A cached file is shown with the caller's
		// roundSize, and a missing one is downloaded with no listener.
		if(userImg!=null && userImg.length()!=0){
			String localFile = Const.getProjectPath(context) + File.separator + FileUtils.getShortName(userImg);
			if (new File(localFile).exists()) {
				loadImgFromLocal(context, view, localFile, roundSize);
			} else {
				try {
					downFile(context, userImg, view,null);
				} catch (Exception e) {
					Lg.error(e);
				}
			}
		}else{
			view.setImageResource(defId);
		}
	}
	
	
	/**
	 * Locked with the URL as key before each download and unlocked in the finally block, so a
	 * failed download still releases it.
	 */
	private final static KeyedLock<String> mDownloadLock = new KeyedLock<String>();
	public static void downFile(final Context context, final String urlFile, 
			final ImageView view,final IDownloadListener listener) {
		final String saveToFile = Const.getProjectPath(context) + File.separator + FileUtils.getShortName(urlFile);
		// A cached file is shown at once, and the listener is not called on this path.
		if (new File(saveToFile).exists()) {
			if(view!=null){
				loadImgFromLocal(context, view, saveToFile, CONST_ROUND_SIZE);
			}
			return ;
		}
		// Created on the calling thread, so that thread needs a Looper. Message 0 marks success
		// and 1 failure, and the listener gets msg.obj as a string in both cases.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if(view!=null){
						loadImgFromLocal(context, view, saveToFile, CONST_ROUND_SIZE);
					}
				}
				if(listener!=null){
					listener.onDownloadEnd("" + msg.obj);
				}
			}
		};
		new Thread() {
			public void run() {
				try {
					mDownloadLock.lock(urlFile);
					FileDownloadUtils.doDownlad_noThread(urlFile, saveToFile, new FileDownloadUtils.ICallbackDownload() {
						@Override
						public void sucess(String msg) {
							handler.sendMessage(handler.obtainMessage(0, msg));
						}
						@Override
						public void failed_noFindFile(String msg) {
							handler.sendMessage(handler.obtainMessage(1, msg));
						}
						@Override
						public void failed(String msg) {
							handler.sendMessage(handler.obtainMessage(1, msg));
						}
						@Override
						public void dowloading(String urlFile, int progress) {
						}
						@Override
						public void connecting(String file) {
						}
					});
				} catch (Exception e) {
					Lg.error(e);
					handler.sendMessage(handler.obtainMessage(1, "" + e));
				}finally{
					mDownloadLock.unlock(urlFile);
				}

			};
		}.start();
	}
	
	public static interface IDownloadListener{
		void onDownloadEnd(String localFile);
	}
	
	
	public static void createVideoImg(String videoFile,String imageFile){
    }
	
	
	/**
	 * The given path goes through getLocalFileName before the existence check. A missing file or a
	 * bitmap that fails to decode leaves the view unchanged.
	 */
	private static void loadImgFromLocal(Context context,ImageView view, String localFile,int roundSize) {
		String saveToFile = FileUtils.getLocalFileName(context, localFile);
		if (!new File(saveToFile).exists()) {
			return;
		}
		if (view != null) {
			Bitmap bitmap = ImageFileUtils.getBitmap(saveToFile);
			if (bitmap != null) {
				if(roundSize>0){
					bitmap = BitDrawStreamTools.getInstance().toRoundCorner(bitmap, roundSize);
				}
				Drawable drawable = BitDrawStreamTools.getInstance().bitmap2Drawable(bitmap);
				view.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * 方形图像转 圆形
	 * @param bmp
	 * @return
	 */
	public static Bitmap getCroppedRoundBitmap(Bitmap bmp ) {
        if (bmp == null) {
            return null;
        }
        // Center-crops the longer side: a 100x160 image gives y = 30 and a 100x100 square, while a
        // square input is used as is.
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int squareWidth = 0, squareHeight = 0;
        int x = 0, y = 0;
        Bitmap squareBitmap;
        if (bmpHeight > bmpWidth) {// 高大于宽
            squareWidth = squareHeight = bmpWidth;
            x = 0;
            y = (bmpHeight - bmpWidth) / 2;
            squareBitmap = Bitmap.createBitmap(bmp, x, y, squareWidth, squareHeight);
        } else if (bmpHeight < bmpWidth) {// 宽大于高
            squareWidth = squareHeight = bmpHeight;
            x = (bmpWidth - bmpHeight) / 2;
            y = 0;
            squareBitmap = Bitmap.createBitmap(bmp, x, y, squareWidth, squareHeight);
        } else {
            squareBitmap = bmp;
        }
        
        int max = Math.min(squareBitmap.getWidth(), squareBitmap.getHeight());
        Bitmap output = createCircleImage(squareBitmap, max);
        squareBitmap = null;
		bmp = null;
        return output;
    }
	
	private static Bitmap createCircleImage(Bitmap source, int min) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Draws an opaque circle, then SRC_IN keeps source pixels only inside it, so the corners
        // stay transparent. The source is drawn at 0,0, and an odd min such as 101 gives a center
        // and radius of 50.
        Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawCircle(min / 2, min / 2, min / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return target;
    }
	
}
