/*
 * Keeps one shared table that turns an emoticon code such as "meep_1" into a bracketed display
 * name such as "[微笑]", built once when getInstance first runs. It works in the reverse direction
 * to FaceImageConvert: keys carry no brackets and values do. That is why
 * FaceImageUtils.convertFaceToChinse strips the brackets from each token before calling get. Some
 * values, such as "[微笑]" and "[笑哭]", are also keys in FaceImageConvert.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import java.util.HashMap;
import java.util.Map;

//表情代码转中文名称
public class FaceImageConvertChinese {
	private static FaceImageConvertChinese instance;
	Map<String,String> mImageCache;

	private FaceImageConvertChinese(){
		
		init();
	}
	
	public static FaceImageConvertChinese getInstance(){
		if(instance == null ){
			synchronized(FaceImageConvertChinese.class){
				if(instance==null){
					instance = new FaceImageConvertChinese();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Codes run from meep_1 to meep_32. Any other code makes get return null, and
	 * convertFaceToChinse then leaves that token unchanged.
	 */
	private void init() {
		mImageCache=new HashMap<String, String>();
		mImageCache.put("meep_1","[微笑]");
		mImageCache.put("meep_2","[调皮]");
		mImageCache.put("meep_3","[憨笑]");
		
		mImageCache.put("meep_4","[喜欢]");
		mImageCache.put("meep_5","[笑哭]");
		mImageCache.put("meep_6","[汗]");
		
		mImageCache.put("meep_7","[皱眉]");
		mImageCache.put("meep_8","[流泪]");
		mImageCache.put("meep_9","[惊呆]");
		
		mImageCache.put("meep_10","[亲亲]");
		mImageCache.put("meep_11","[憧憬]");
		mImageCache.put("meep_12","[抓狂]");
		
		mImageCache.put("meep_13","[无辜]");
		mImageCache.put("meep_14","[嘻嘻]");
		mImageCache.put("meep_15","[斯文]");
		
		mImageCache.put("meep_16","[黑线]");
		mImageCache.put("meep_17","[呕]");
		mImageCache.put("meep_18","[无语]");
		
		mImageCache.put("meep_19","[可爱]");
		mImageCache.put("meep_20","[吐舌]");
		mImageCache.put("meep_21","[尴尬]");
		
		mImageCache.put("meep_22","[得意]");
		mImageCache.put("meep_23","[不屑]");
		mImageCache.put("meep_24","[害羞]");
		
		mImageCache.put("meep_25","[天使]");
		mImageCache.put("meep_26","[酷毙]");
		mImageCache.put("meep_27","[卖萌]");
		
		mImageCache.put("meep_28","[晕]");
		mImageCache.put("meep_29","[淡定]");
		mImageCache.put("meep_30","[心伤]");
		
		mImageCache.put("meep_31","[怒]");
		mImageCache.put("meep_32","[骄傲]");
		

	}
	
	public void put(String key,String val){
		mImageCache.put(key, val);
	}
	
	public String get(String key){
		return mImageCache.get(key);
	}
	
	/**
	 * Returns false both for unknown codes and for codes stored with a null value.
	 */
	public boolean exists(String key){
		if(mImageCache.get(key)!=null){
			return true;
		}else{
			return false;
		}
	}
}
