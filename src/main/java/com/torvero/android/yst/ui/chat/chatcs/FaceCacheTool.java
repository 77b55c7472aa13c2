/*
 * Keeps one lazily created, process-wide LRU memory cache of face drawables keyed by string, sized
 * in bytes up to one eighth of the maximum heap; a 256 MB heap gives a 32 MB cache.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * 缓存表情图片缓存工具
 */
public class FaceCacheTool {
	LruCache<String, Drawable> mMemoryCache;

	private FaceCacheTool() {
		init();
	}

	// 双重锁定检查
	private static FaceCacheTool instance;

	public static FaceCacheTool getInstance() {
		if (instance == null) {
			synchronized (FaceCacheTool.class) {
				if (instance == null) {
					instance = new FaceCacheTool();
				}
			}
		}
		return instance;
	}

	private void init() {
		// 使用最大可用内存值的1/8作为缓存的大小。
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;

		//内存缓存图片
		mMemoryCache = new LruCache<String, Drawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, Drawable drawable) {
				// 重写此方法来衡量每张图片的大小，默认返回图片数量。
				BitmapDrawable bd = (BitmapDrawable) drawable;
				Bitmap value = bd.getBitmap();
				return value.getRowBytes() * value.getHeight();
			}

		};
	}

	public void put(String key, Drawable value) {
		mMemoryCache.put(key, value);
	}

	public Drawable get(String key) {
		return mMemoryCache.get(key);
	}
	
	public boolean exists(String key){
		// This is a get, so a check also marks the entry as most recently used.
		if(mMemoryCache.get(key)!=null){
			return true;
		}else{
			return false;
		}
	}
}
