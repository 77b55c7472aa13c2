/*
 * Turns chat text into SpannableStrings in two ways. getImageFromSDCARD lays an emoticon image
 * over each "[...]" token. convertFaceToChinse rewrites known emoticon codes as their bracketed
 * names and adds no images. Both methods scan the text with the same cursors, jumping from each
 * '[' to the next ']'. Image size depends on the screen density cached in mDensity, which
 * getImageFromSDCARD fills through calcDs on its first call.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;

public class FaceImageUtils {
	/**
	 * Zero means the density has not been measured yet. Once set, it is reused by every later
	 * call, even one made from another Activity.
	 */
	private static float mDensity=0;
	public static final String DRAWABLE = "drawable";
	public static float calcDs(Activity activity) {
		// 屏幕分辨率计算
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		mDensity=metric.density;
		return mDensity;
		
	}
 
	/**
	 * While mDensity is still zero, context must be an Activity or the cast below throws. Any
	 * exception inside the image step makes the method return null instead of partly converted
	 * text.
	 */
	public static SpannableString getImageFromSDCARD(Context context,String content) {// string类型中就是你所要显示的文本
		SpannableString ss = new SpannableString(content);// 用你所要显示的文本创建一个SpannableString对象
		int len=0;
		int starts=0;
		int end=0;
		if(mDensity==0){
			calcDs((Activity)context);
		}

		while(len<content.length()){
			// With no '[' left that a later ']' closes, both cursors step forward one character at
			// a time until len reaches the end, which ends the loop.
			if(content.indexOf("[", starts)==-1 || content.indexOf("]", content.indexOf("[", starts))==-1){
				//没有配对再循环
				starts++;
				end++;
				len=end;
				continue;
			}
			
			starts=content.indexOf("[", starts);
			end=content.indexOf("]", starts);
			// The token keeps both brackets. For "a[哈哈]b", starts is 1, end is 4 and imageName is
			// "[哈哈]", which FaceImageConvert maps to "emoji_1".
			String imageName=content.substring(starts,end+1);
			
			//转换表情。
			String newFace = FaceImageConvert.getInstance().get(imageName);
			
			if(newFace!=null){
				imageName = newFace;
			}else{
				// An unknown token is used directly as a resource name, so "[smile]" is looked up
				// as "smile".
				imageName=imageName.replace("[", "").replace("]","");
			}
			
			try{
				Drawable drawable=null;
				int flag=0;
				
				// Drawables are cached by resource name, so each name is read from resources once
				// and then reused.
				drawable=FaceCacheTool.getInstance().get(imageName);
				if(drawable==null){
					// The loop body runs once. If the resource lookup throws, the error is logged
					// and drawable stays null, so no span is added for that token.
					do{
						try{
							int i = ResUtils.getDrawableId(context, imageName);
							drawable = context.getResources().getDrawable(i);
						
							Lg.error("convertfaceimage:"+i+"||"+ 2130837507);
						
							FaceCacheTool.getInstance().put(imageName,drawable);
							
							flag=3;
						}catch(Exception e){
							Lg.error("ConvertFaceImage>>>表情没找到...."+imageName);
						}
					}while(false);
				}else{
					flag=3;
				}

				if(drawable!=null){//找到文件
					if(flag==3){
						// With density 2 the bounds are (0, 4, 48, 52): a 24 by 24 dp box moved
						// down 2 dp.
						drawable.setBounds(0,(int)(mDensity*2), (int)(mDensity*24) , (int)(mDensity*26) );//必须设置图片大小，否则不显示
						
					}
					
					ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
					// The end index end+1 is exclusive, so the span covers the whole token from
					// '[' to ']'.
					ss.setSpan(span, starts, end+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}else{
					Lg.error("no find file:"+imageName);
				}

			}catch(Exception e){
				Lg.error("___ConvertFaceImage error:"+e.toString());
				return null;
			}
			
			// The next search starts at the ']' just used. For "a[哈哈]b", starts and len become 4
			// and end becomes 5. No '[' remains, so the no-pair branch moves end to 6, which ends
			// the loop.
			starts=end;
			len=end;
			end++;
		}

		return ss;
	}
	
	public static SpannableString convertFaceToChinse(Context context,String content) {// string类型中就是你所要显示的文本
		SpannableString ss = new SpannableString(content);// 用你所要显示的文本创建一个SpannableString对象
		
		int len=0;
		int starts=0;
		int end=0;
		while(len<content.length()){
			if(content.indexOf("[", starts)==-1 || content.indexOf("]", content.indexOf("[", starts))==-1){
				//没有配对再循环
				starts++;
				end++;
				len=end;
				continue;
			}
			
			starts=content.indexOf("[", starts);
			end=content.indexOf("]", starts);
			String imageName=content.substring(starts,end+1);
			// Brackets are removed because FaceImageConvertChinese keys have none. So "[meep_1]"
			// is looked up as "meep_1" and becomes "[微笑]".
			imageName=imageName.replace("[", "").replace("]","");
			//转换表情。
			String newFace = FaceImageConvertChinese.getInstance().get(imageName);
			// The replace call changes every occurrence of the token at once, so a repeated code
			// is already gone from ss when the scan reaches it again. The result carries no spans.
			if(newFace!=null){
				try {
					// The code is replaced by its name in the text returned. The search goes on
					// in content, whose positions the replacement does not move.
					ss = new SpannableString(ss.toString().replace(content.substring(starts, end+1), newFace));

				}catch(Exception e){
					Lg.error("___ConvertFaceImage error:"+e.toString());
					return null;
				}
			}
			
			starts=end;
			len=end;
			end++;
		}

		return ss;
	}

}
