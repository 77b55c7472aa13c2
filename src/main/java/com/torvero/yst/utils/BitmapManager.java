/*
 * Keeps Bitmaps in a HashMap under string keys. Storing under an existing key replaces the old
 * entry. recycleBitmapFromFile frees a bitmap's pixels but leaves its entry in the map. freeBmp
 * recycles every entry and then drops the map, after which each method returns null or false.
 */
package com.torvero.yst.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class BitmapManager {

	private HashMap<String,Bitmap> bitmapmapper = new HashMap<String,Bitmap>();
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		// The map is null only after freeBmp.
		if(bitmapmapper == null){
			return bitmap;
		}
		if(key != null){
			if(bitmapmapper.containsKey(key)){
				bitmap = bitmapmapper.get(key);
			}
		}
		return bitmap;
	}
	
	public  boolean setBitmap(String key, Bitmap bitmap){
		if(bitmapmapper == null){
			return false;
		}
		if(key != null && bitmap != null){
			// Both branches store the new bitmap and return true; a replaced bitmap is not
			// recycled.
			if(!bitmapmapper.containsKey(key)){
				bitmapmapper.put(key,bitmap);
				return true;
			}else{
				bitmapmapper.remove(key);
				bitmapmapper.put(key,bitmap);
				return true;
			}
		}
		return false;
	}

	public  boolean removeBitmap(String key){
		if(bitmapmapper == null){
			return false;
		}
		if(key != null){
			if(bitmapmapper.containsKey(key)){
				bitmapmapper.remove(key);
				return true;
			}
		}
		return false;
	}
	
	public  void recycleBitmapFromFile(String key){
		Bitmap bitmap =  getBitmap(key);
		if(bitmap != null){
			if(!bitmap.isRecycled()){
				bitmap.recycle();
				bitmap = null;
			}
		}
		return ;
	}
	
	public void freeBmp()
	{
		if(bitmapmapper == null){
			return;
		}
		debug("   size="+bitmapmapper.size());
		Iterator<Entry<String, Bitmap>> itr = bitmapmapper.entrySet().iterator();
		Map.Entry<String, Bitmap> entry;
		while (itr.hasNext()){
			entry = itr.next();
			debug("_______________free:"+entry.getKey());
			// Recycling does not change the map, so the iterator stays valid.
			recycleBitmapFromFile(entry.getKey());
		}
		entry = null;
		bitmapmapper.clear();
		// After this, every call returns null or false at its null check, so the instance can't be
		// reused.
		bitmapmapper = null;
	}
	
	private void debug(String msg){
		Lg.debug(msg);
	}
}
