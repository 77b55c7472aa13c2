package com.torvero.yst.utils.faces;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.torvero.yst.utils.ResUtils;

import java.lang.reflect.Field;

public class FaceImageUtils {
	
	static private float mDensity = 0;
	
	public static final String DRAWABLE = "drawable";
	
	public static float calcDs(Activity activity) {

		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

		mDensity = metric.density;
		return mDensity;
		
	}

	public static SpannableString getImageFromSDCARD(Context context,
			String content) {

		SpannableString ss = new SpannableString(content);
		
		int len = 0;
		int starts = 0;
		int end = 0;
		// Density is read once. On that first call the context must be an Activity, or the cast
		// throws.
		if (mDensity==0){
			FaceImageUtils.calcDs((Activity)context);
		}

		while (len < content.length()) {

			// Once no '[' with a ']' after it remains, the scan advances one character per pass
			// until end reaches the length.
			if (content.indexOf("[", starts) == -1
					|| content.indexOf("]", content.indexOf("[", starts)) == -1) {
				starts ++;
				end ++;
				len = end;
				continue;
			}
			starts = content.indexOf("[", starts);

			end = content.indexOf("]", starts);

			// Takes the text between the brackets, so "a[smile]b" gives "smile".
			String imageName = content.substring(starts, end + 1);
			imageName = imageName.replace("[", "").replace("]", "");

			Drawable drawable = FaceCacheTool.getInstance().get(imageName);
			 
			if (drawable == null) {  

				try {

					Class clz = ResUtils.getClassByName(context, DRAWABLE,
							imageName);
					Field field = clz.getDeclaredField(imageName);
					int id = field.getInt(clz);
					drawable = context.getResources().getDrawable(id);
					
					FaceCacheTool.getInstance().put(imageName, drawable);
 
					 // This is a 24x24 dp box shifted down 2 dp. At density 2 that is (0, 4, 48,
					 // 52). Only freshly loaded drawables get bounds; cached ones keep theirs.
					 drawable.setBounds(0, (int) (2 * mDensity), (int) (24 * mDensity),
					 (int) (26 * mDensity));
	
				} catch (Exception e) {
					
					System.out.println("ConvertFaceImage>>>表情没找到...." + imageName
							+","+e.toString());
				}
			}

			// The image covers the code from '[' through ']'.
			if (drawable != null) {
				ss.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), starts, end + 1,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			// The next '[' search starts at the previous ']', and the ']' search at the '[' it
			// finds.
			starts = end;
			len = end;
			end ++;
		}

		return ss;
	}
}
