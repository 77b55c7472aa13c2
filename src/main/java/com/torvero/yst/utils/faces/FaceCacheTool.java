package com.torvero.yst.utils.faces;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * 表情缓存系统
 */
public class FaceCacheTool {
	
	private static FaceCacheTool instance = null; 
	
	private FaceCacheTool(){
		init();
	}
	
	public static FaceCacheTool getInstance(){
		if (instance==null){
			// The class lock with a second null check keeps concurrent first callers from building
			// two caches.
			synchronized (FaceCacheTool.class) {
				if (instance==null){
					instance = new FaceCacheTool();
				}
			}
		}
		
		return instance;
	}

	LruCache<String, Drawable> mMemoryCache; 
  
    private void init() {  
    	
        // 获取应用程序最大可用内存  
        int maxMemory = (int) Runtime.getRuntime().maxMemory();  
        // The budget is in bytes, matching sizeOf. For example, a 64 MB heap gives an 8 MB cache.
        int cacheSize = maxMemory / 8;  
  
        // 设置图片缓存大小为程序最大可用内存的1/8  
        mMemoryCache = new LruCache<String, Drawable>(cacheSize){
        	
        	protected int sizeOf(String key, Drawable drawable) {
        		
        		// Every cached drawable must be a BitmapDrawable. Any other type throws here when
        		// put.
        		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
        		Bitmap bitmap = bitmapDrawable.getBitmap();
        		
        		return bitmap.getRowBytes() * bitmap.getHeight();
        		
        	}
        };  
    }  

    public void put(String key, Drawable drawable) {
        mMemoryCache.put(key, drawable);  
    }  
  
    public Drawable get(String key) {
    	return mMemoryCache.get(key); 
    }
    
    public boolean exists(String key){
    	
    	// The lookup also marks the entry as most recently used.
    	if (mMemoryCache.get(key)!=null){
    		return true;
    	}else{
    		return false;
    	}
    
    }
    
}
