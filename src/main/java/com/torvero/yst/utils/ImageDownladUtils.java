/*
 * Loads bitmaps for ImageViews in three steps: a per-instance in-memory LruCache, then a local
 * file whose path is derived from the URL, and last an HTTP download with Apache HttpClient. File
 * loads and downloads run on a lazily created pool of three threads. Each result comes back
 * through a Handler made on the calling thread, so listeners and view updates run on that thread.
 * Bitmaps can be shaped with rounded corners or into a circle, and when a load fails the default
 * image resource is used instead. Each ImageView's tag holds the URL it is waiting for, so a stale
 * result is cached but not shown. freeBmp and cancelTask release the pool, the cache and its
 * bitmaps.
 */
package com.torvero.yst.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownladUtils {

	/**
	 * Drawable resource shown and cached when a load fails or the URL is empty; 0 means no
	 * default, and the view is cleared instead.
	 */
	public int mDefImgId = 0; 
	
	/**
	 * Size hint passed to ImageFileUtils.getBitmap; the constructor replaces 1280 with the screen
	 * width when that lookup succeeds.
	 */
	private int mImageSize = 1280;
	public void setImageSize(int imageSize){
		mImageSize = imageSize;
	}
	/**
	 * Corner radius for rounded corners; any value above 0 takes precedence over mImageCircle.
	 */
	private int mImageRound = 0;
	public void setImageRound(int imageRound){
		mImageRound = imageRound;
	}
	private boolean mImageCircle = false;
	public void setImageCircle(boolean imageCircle){
		mImageCircle = imageCircle;
	}
	
	/**
	 * When false, addBitmapToMemoryCache stores nothing, so every request goes back to the file or
	 * the network.
	 */
	private boolean mCacheImage = true;
	public void setCacheImage(boolean cache){
		mCacheImage = cache;
	}
	/**
	 * When true, the downloaded bytes are written to the local file and decoded from there; when
	 * false they are decoded straight from the response.
	 */
	private boolean mSaveToLocal = true;
	public void setSaveToLocal(boolean save){
		mSaveToLocal = save;
	}
	/**
	 * Controls whether cached keys are also recorded in the class-wide mTotList.
	 */
	private boolean mUseTotalCache = false;
	public void setUseTotalCache(boolean value){
		mUseTotalCache = value;
	}
	
	private static final int MAX_DOWN_THREAD = 3;
	
	private ExecutorService mImageThreadPool = null;
	private LruCache<String, Bitmap> mMemoryCache;
	
	/**
	 * Keys this instance has put in the cache, kept so freeBmp can recycle their bitmaps; entries
	 * the LruCache evicts on its own stay in this list.
	 */
	private List<String> mMemoryCacheList; 
	
	/**
	 * Static, so one list is shared by every instance; entries are tagged with the owning instance
	 * index.
	 */
	private static List<String> mTotList;
		
	private static int mInstanceCount = 0;
	private static final String KEY_SEPARATOR = "___";
	private int mInstanceIndex = 0;

	/**
	 * Per-URL lock, so two pool threads downloading the same URL do not write the same local file
	 * at once.
	 */
	private final KeyedLock<String> mDownloading = new KeyedLock<String>();
	

	Context context;
	public ImageDownladUtils(Context context){
		this.context = context;
		
		// The cache gets one eighth of the maximum heap in bytes; for example, a 256 MB heap gives
		// a 32 MB cache. sizeOf also counts bytes, so the units match.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		mMemoryCacheList = new ArrayList<String>();
		
		// mInstanceCount counts instances across the class. mInstanceIndex tags this instance's entries in
		// the shared mTotList as "<index>___<url>".
		mInstanceCount++;
		Lg.info("Create new Image Index:"+mInstanceCount);
		mInstanceIndex = mInstanceCount;
		if (mTotList==null){
			mTotList = new ArrayList<String>();
		}
		try {
			// The cast fails for a Context that is not an Activity; the exception is logged and
			// mImageSize keeps its current value.
			mImageSize = ScreenUtils.getInstance((Activity)context).getWidth();
		}catch(Exception e){
			error(e);
		}
	}
	
	/**
	 * Stops downloads, recycles every bitmap this instance cached, and removes this instance's
	 * keys from the shared list. The cache and the default bitmap are emptied, so a later request
	 * loads them again.
	 */
	public synchronized void freeBmp(){
		// Shuts down the pool first, so queued loads never start and cannot add bitmaps while the
		// cache is being freed.
		cancelTask();
		if (mMemoryCache != null) {
			try {
				debug("   freeBmp()>>Current Size="+mMemoryCache.size()+",Total Size:"+mTotList.size());
				for(String item:mMemoryCacheList){
					debug("______Free Cache:"+item);
					Bitmap bitmap = mMemoryCache.get(item);
					// The bitmap may already be evicted (null) or recycled, so both cases are
					// skipped.
					if (bitmap != null && !bitmap.isRecycled()){ 
						bitmap.recycle();
					}
					String key = mInstanceIndex + KEY_SEPARATOR + item;
					if (mTotList != null && mTotList.contains(key)){
						mTotList.remove(key);
					}
				}
				mMemoryCache.evictAll();
				mMemoryCacheList.clear();
				// The default bitmap may have been cached under failed URLs and recycled above, so
				// it is dropped and read again on next use.
				mDefBitmap = null;
			}catch(Exception e){
				Lg.error(e);
			}
		}
	}
	
	// 获取到下载线程池，防止重复创建
	public ExecutorService getThreadPool() {
		// Created lazily and again after cancelTask clears it; the lock is taken on
		// ExecutorService.class, which all instances share.
		if (mImageThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null) {
					mImageThreadPool = Executors.newFixedThreadPool(MAX_DOWN_THREAD);
				}
			}
		}
		return mImageThreadPool;
	}
	
	public void addBitmapToMemoryCache(String subUrl, Bitmap bitmap) {
		if (mCacheImage && subUrl != null){ 
			// The first bitmap stored for a key wins; later puts for the same key are ignored, so
			// mMemoryCacheList gets no duplicate.
			if (mMemoryCache.get(subUrl) == null) {
				mMemoryCache.put(subUrl, bitmap);
				mMemoryCacheList.add(subUrl);
				if (mUseTotalCache){
					mTotList.add(mInstanceIndex+KEY_SEPARATOR+subUrl);
				}
			}
		}
	}

	public Bitmap getBitmapFromMemoryCache(String urlImage) {
		if(urlImage == null){
			return null;
		}
		if (mMemoryCache.get(urlImage) != null) {
			return mMemoryCache.get(urlImage);
		}
		return null;
	}

	private Bitmap loadBitmapFromFile(String localFile) throws Exception {
		File file = new File(localFile);
		if (file.exists() && file.isFile()) {
			Bitmap bitmap = ImageFileUtils.getBitmap(localFile,mImageSize);
			if (bitmap != null) {
				// Only the shaped copy is returned; the decoded original is recycled right away.
				if (mImageRound > 0) {
					Bitmap shaped = BitDrawStreamTools.getInstance().toRoundCorner(bitmap, mImageRound);
					bitmap.recycle();
					return shaped;
				}else if (mImageCircle){
					Bitmap shaped = BitDrawStreamTools.getInstance().toCircle(bitmap);
					bitmap.recycle();
					return shaped;
				} else {
					return bitmap;
				}
			}
		} else {
			Lg.error(localFile + " is not local file!");
			return null;
		}
		return null;
	}

	/**
	 * 加载并显示可见范围内（firstVisibleItem起的visibleItemCount个）的图片
	 */
	public void loadBitmaps(View view, String[] imageThumbUrls,int firstVisibleItem, int visibleItemCount) {
		try {
			// Each URL must also be the tag of a child of view, since findViewWithTag finds the
			// target ImageView by that tag.
			for (int i = firstVisibleItem; i < (firstVisibleItem + visibleItemCount); i++) {
				String imageUrl = imageThumbUrls[i];
				ImageView imageView = (ImageView) view.findViewWithTag(imageUrl);
				loadAndShowImage(imageUrl,imageView);
			}
		} catch (Exception e) {
			error(e);
		}
	}

	public void loadAndShowImage(final String imageUrl,final ImageView imageView){
		loadAndShowImage(imageUrl, imageView, null);
	}
	public void loadAndShowImage(final String imageUrl,final ImageView imageView,
			final onImageLoaderListener listener) {
		// For a null or empty URL, no load is started: the view gets the default image or none,
		// and the listener gets null.
		if(imageUrl==null || imageUrl.length()==0){
			if (mDefImgId > 0)
				imageView.setImageResource(mDefImgId);
			else 
				imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView.setTag(imageUrl);
			if (listener != null) listener.onImageLoader(null);
			return;
		}
		Bitmap cached = getBitmapFromMemoryCache(imageUrl);
		if (cached!=null) {
			imageView.setImageBitmap(cached);
			imageView.setTag(imageUrl);
			if (listener != null) listener.onImageLoader(cached);
			return;
		}
		
		// The tag is set before the asynchronous load so the callback can tell whether this view
		// still wants this URL.
		if (imageView !=null){
			imageView.setTag(imageUrl);
		}
		
		downloadImage(imageUrl, new onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap) {
				Lg.error("imageUrl:"+imageUrl);
				if (bitmap != null)  {
					// The bitmap is cached and passed to the listener even if the view has since
					// been rebound to another URL.
					addBitmapToMemoryCache(imageUrl, bitmap);
				}
				if (listener != null) listener.onImageLoader(bitmap);
				if (imageView != null){
					// The tag is compared as a string; if the view was reused for another URL
					// while loading, for example in a scrolled list, this result is not shown.
					String tag = imageView.getTag() +"";
					if (!tag.equals(imageUrl)){
						Lg.error("  tag不一致，跳过设置,loadAndShowImage/imageUrl<>image/tag");
						return;
					}else {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}else {
							if (mDefImgId > 0)
								imageView.setImageResource(mDefImgId);
							else 
								imageView.setImageDrawable(null);
							imageView.setBackgroundDrawable(null);
						}
					}
				} else {
					Lg.error("________>>>>imageView is null!!!!!!!!!");
				}
			}
		});
	}
	
	public static interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap);
	}

	/**
	 * 下载图片
	 */
	public void downloadImage(final String url, final onImageLoaderListener listener) {
		if(url == null){
			Lg.error("url is null!");
			listener.onImageLoader(null);
			return;
		}
		// A cache hit calls the listener at once on the calling thread, with no thread switch.
		if (getBitmapFromMemoryCache(url) != null) {
			listener.onImageLoader(getBitmapFromMemoryCache(url));
			return;
		}
		final String localFile = getLocalFile(url);
		String parentPath = FileUtils.getParentRoot(localFile);
		File file = new File(parentPath);
		// Creates the parent directory of the local file, so a later save can write into it.
		if (!file.exists()){
			file.mkdirs();
		}
		boolean isFileExists = new File(localFile).exists();
		
		if (isFileExists) {
			// A Handler made without a Looper binds to the current thread's Looper, so
			// downloadImage must be called from a thread that has one, such as the main thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Message what 0 carries the decoded bitmap; what 1, or a null bitmap, takes
					// the default-image branch.
					if (msg.obj != null && msg.what == 0) {
						listener.onImageLoader((Bitmap) msg.obj);
					} else {
						Bitmap defaultBitmap = getDefaultBitmap();
						if(defaultBitmap==null){
							Lg.error("没定义默认图片哦!");
						}else{
							// The default bitmap is cached under this URL, so later requests for
							// it return the default from memory without reading the file again.
							addBitmapToMemoryCache(url, defaultBitmap);							
						}
						listener.onImageLoader(defaultBitmap);
					}
				}	
			};
			getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						Bitmap bitmap = loadBitmapFromFile(localFile);
						if (bitmap != null) {
							addBitmapToMemoryCache(url, bitmap);
						}
						// Decoding and caching happen on the pool thread; only the listener call
						// moves back to the Handler's thread.
						handler.sendMessage(handler.obtainMessage(0, bitmap));
					} catch (Exception e) {
						error(e);
						handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
					}
				}
			});
		} else {
			downloadFromUrlOrLocal(url, localFile, new onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap) {
					if (bitmap != null) {
						addBitmapToMemoryCache(url, bitmap);
						listener.onImageLoader(bitmap);
					}else {
						Bitmap defaultBitmap = getDefaultBitmap();
						if(defaultBitmap==null){
							Lg.error("没定义默认图片哦!");
						}else{
							addBitmapToMemoryCache(url, defaultBitmap);							
						}
						listener.onImageLoader(defaultBitmap);
					}
				}
			});
		}
	}
	
	private Bitmap mDefBitmap = null;
	protected Bitmap getDefaultBitmap(){
		// Read once and reused until freeBmp clears it; stays null while mDefImgId is 0.
		if (mDefBitmap == null && mDefImgId != 0){
			mDefBitmap = ImageFileUtils.readBitMap(context, mDefImgId);
		}
		return mDefBitmap;
	}
	
	private void downloadFromUrlOrLocal(final String url, final String localFile,final onImageLoaderListener listener) {
		// The "http" prefix test also accepts "https"; any other scheme fails at once on the
		// calling thread, with no download.
		if (url !=null && !url.toLowerCase().startsWith("http")){
			listener.onImageLoader(null);
			Lg.error(">>>>>>>>>>>>>>load image failed:"+url+","+localFile);
			return;
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.obj != null) {
					listener.onImageLoader((Bitmap) msg.obj);
				} else {
					listener.onImageLoader(null);
				}
			}
		};
		getThreadPool().execute(new Runnable() {
			public void run() {
				// A second task for the same URL waits here until the first one unlocks.
				mDownloading.lock(url);
				Bitmap bitmap = null;
				Message msg = handler.obtainMessage();
				try {
					// Long URLs are logged by their last 80 characters only.
					if (url != null && url.length()>80){
						debug("       downing..." + url.substring(url.length()-80));
					}else{
						debug("       downing..." + url);
					}
					bitmap = getBitmapFormUrl(url, localFile);
					if (bitmap != null) {
						if (mImageRound > 0){
							Bitmap shaped = BitDrawStreamTools.getInstance().toRoundCorner(bitmap, mImageRound);
							bitmap.recycle();
							bitmap = null;
							msg.obj = shaped;
						} else if (mImageCircle){
							Bitmap shaped = BitDrawStreamTools.getInstance().toCircle(bitmap);
							// If circle shaping returns null, the unshaped bitmap is kept and not
							// recycled.
							if (shaped != null){
								bitmap.recycle();
								bitmap = null;
								msg.obj = shaped;
							} else {
								msg.obj = bitmap;
							}
						} else {
							msg.obj = bitmap;
						}						
					} else {
						Lg.error("____下载失败:" + url);
					}
				} finally {
					// Unlocking in finally keeps the URL from staying locked when the download
					// throws.
					mDownloading.unlock(url);
				}
				handler.sendMessage(msg);
			}
		});
	}

	private String getLocalFile(String imgFile) {
		return FileUtils.getLocalFileName(context,imgFile);
	}

	public static long getBitmapSize(Bitmap bitmap) {
		if (bitmap == null){
			return 0;
		}
		// The result is in kilobytes, rounded down by integer division; for example, a 100x100
		// ARGB_8888 bitmap has 400 * 100 = 40000 bytes, which gives 39, while a 10x10 one has 400
		// bytes, which gives 0.
		return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
	}

	/**
	 * 从网上获取图片的bitmap信息
	 */
	public Bitmap getBitmapFormUrl(String url, String localFile) {
		Bitmap bitmap = null;
		HttpParams httpParameters = new BasicHttpParams();
		// 30 seconds to connect and 60 seconds between reads; a new client is built for each call.
		int timeoutConnection = 30000;
		int timeoutSocket = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// BufferedHttpEntity holds the whole body in memory before the stream is read.
				InputStream stream = new BufferedHttpEntity(response.getEntity()).getContent();
				if (mSaveToLocal){
					Lg.debug("save stream to:"+localFile);
					try {
						saveStreamToLocal(stream, localFile);
					} catch(Exception e){
						Lg.error("failt to save stream:"+localFile);
						error(e);
					}
				}
				if (new File(localFile).exists()){
					long fileSize = new File(localFile).length();
					Lg.debug("down file size:"+fileSize);
					// A zero-length file is removed so a later request downloads it again instead
					// of loading an empty file.
					if (fileSize == 0){
						Lg.error("文件下载失败，文件大小为0");
						// The empty file is removed, so a later request downloads it again.
						new File(localFile).delete();
						return null;
					}
				}
				Lg.debug("load image from :"+localFile);
				// Decodes the saved file; with mSaveToLocal off, the downloaded stream.
				bitmap = mSaveToLocal ? ImageFileUtils.getBitmap(localFile,mImageSize) : BitmapFactory.decodeStream(stream);
				if (bitmap == null){
					Lg.error("___load bitmap from stream error!!!!!!!!!!!");
					// The file is also deleted when it cannot be decoded, so the next request
					// downloads it again.
					new File(localFile).delete();
					return bitmap;
				}
				long bitmapSize = getBitmapSize(bitmap);
				debug("     bitmap size:"+bitmapSize);
				// A zero here means under 1 KB of pixel data, not just an empty bitmap (see
				// getBitmapSize).
				if (bitmapSize == 0){
					Lg.error("下载文件加载后台的Bitmap有问题，bitmap大小为0");
					new File(localFile).delete();
					return null;
				}
				return bitmap;
			}
		} catch (Exception e) {
			Lg.error("___downloadBitmap/err:"+e.toString());
			Lg.error("   "+url);
		} finally {
			// Shutting down the connection manager releases the connection after every outcome,
			// including early returns.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached with null for any status other than 200 or after an exception.
		return bitmap;
	}

	/**
	 * Reads the whole stream into memory, then writes it to the file in one write, replacing any
	 * existing file; the input stream is left open.
	 */
	public void saveStreamToLocal(InputStream inStream,String localFile) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		File imageFile = new File(localFile);
		FileOutputStream fileOutStream = new FileOutputStream(imageFile);
		fileOutStream.write(data);
		fileOutStream.flush();
		fileOutStream.close();
	}

	public synchronized void cancelTask(){
		if (mImageThreadPool != null){
			// shutdownNow interrupts running tasks and drops queued ones, whose listeners are
			// never called; the next getThreadPool call builds a new pool.
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
	}
	
	public String getBigImage(String filename) {
		return filename;
	}

	protected void error(Exception e) {
		Lg.error(e);
	}

	private void debug(String msg) {
		Lg.debug(msg);
	}

}
