/*
 * Downloads a URL with an HTTP GET through Apache HttpClient and writes the response body to a
 * local file, creating parent directories. The download runs either on the caller's thread (the
 * static method) or on a new thread. Connection, progress, success and failure are reported
 * through ICallbackDownload, on the thread doing the download. Another thread can cancel a running
 * download by setting mCloseForm. Failures go to the callback; only when there is no callback are
 * they thrown to the caller.
 */
package com.torvero.yst.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 文件下载工具类
 */
public class FileDownloadUtils{
	
	/**
	 * May be null; then download() throws its failures instead of reporting them.
	 */
	ICallbackDownload callback;
	int currentIndex;
	/**
	 * volatile so that a write from another thread is seen by the download loop. It is checked
	 * before each read, so cancelling takes effect once the current read returns.
	 */
	public volatile boolean mCloseForm = false;

	public FileDownloadUtils(ICallbackDownload callback) {
		super();
		this.callback = callback;
	}

	/**
	 * <br>urlFile: http://xxxxx
	 * <br>saveToFile: local path
	 */
	public static void doDownlad_noThread(String urlFile, String saveToFile, ICallbackDownload callback) throws Exception {
		FileDownloadUtils downloader = new FileDownloadUtils(callback);
		// Blocks the calling thread until the download ends; it throws only when callback is null.
		downloader.download(urlFile, saveToFile);
	}
	/**
	 * <br>urlFile: http://xxxxx
	 * <br>saveToFile: local path
	 */
	public void downLoadFile_withThread(final String urlFile, final String saveToFile) {

		new Thread() {
			public void run() {
				try {
					download(urlFile, saveToFile);
				} catch (Exception e) {
					// Reached only when callback is null, since otherwise download() reports
					// failures itself.
					error(e);
				}
			}
		}.start();

    }

	/**
	 * urlFile: http://xxxxx<br>
	 * saveToFile: local path
	 */
	private void download(String urlFile, String saveToFile) throws Exception {
		info("server url:" + urlFile);
		info("save to file:" + saveToFile);

		HttpParams httpParameters = new BasicHttpParams();
		// 10 s to connect and 20 s of silence allowed between reads.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		FileOutputStream outputStream = null;
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			debug("Begin Connect...");
			if (callback != null) {
				callback.connecting("开始连接");
			} 
			
			HttpResponse response = httpclient.execute(new HttpGet(urlFile));
			// Only status 200 is written to disk; any other status calls failed_noFindFile and
			// creates no file.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				File file = new File(saveToFile);
				
				// For example, "/sdcard/a/b.apk" gives "/sdcard/a/" to create; a bare name gives
				// null, and the file goes to the working directory.
				String dirPath = getFilePathNew(saveToFile);
				if(dirPath != null){
					File dir = new File(dirPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
				}
				
				outputStream = new FileOutputStream(file);
				
				InputStream inputStream = response.getEntity().getContent();

				long fileSize = response.getEntity().getContentLength();//文件大小 
				debug("size=" + fileSize);
				
				byte[] buffer = new byte[1024];
				int readCount = 0;
				int readNum = 0;
				// Progress is reported only when the whole percent rises, so there are at most
				// about 100 callbacks. For example, with fileSize 2048, the first 1024 bytes
				// report 50.
				int prevPercent = 0;
				// Ends when the received bytes reach the Content-Length or the stream ends. Without a
				// Content-Length (-1, e.g. a chunked reply) only the stream's end stops it.
				while ((fileSize < 0 || readCount < fileSize) && readNum != -1) {
					// 取消下载
					if (mCloseForm) {
						// The partial file is deleted at once.
						deleteFile(saveToFile);
						// Returns without calling sucess; finally still closes the stream and
						// shuts the client down.
						return;
					}
					
					readNum = inputStream.read(buffer);
					if (readNum > -1) {
						// read may fill less than the buffer, so only readNum bytes are written.
						outputStream.write(buffer, 0, readNum);
						readCount = readCount + readNum;
						// With fileSize -1, the result is negative (1024 bytes gives -102400) and
						// never passes prevPercent, so an unknown length sends no progress. With
						// fileSize 0, the loop is never entered.
						int percent = (int) (readCount * 100L / fileSize);
						if (percent > prevPercent) {
							if (callback != null) {
								callback.dowloading("下载进度", percent);
							} 
							prevPercent = percent;
						}
					}
				}
				
				outputStream.flush();
				debug("Save to:" + saveToFile);
				
				if (callback != null) {
					callback.sucess("下载完成");
				} 
			} else {
				error("__error, code:" + response.getStatusLine().getStatusCode());
				if (callback != null) {
					callback.failed_noFindFile("没找到文件");
				} 
			}
		} catch (Exception e) {
			error(e);
			if (callback != null) {
				callback.failed("下载失败,"+e.toString());
			} else {
				// With a callback, the exception ends at failed() and is not rethrown.
				throw e;
			}
			
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs on every path, releasing the connection after success, failure or cancel.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	private void deleteFile(String saveToFile) {
		File f = new File(saveToFile);
		f.delete();
	}

	public  String getFilePathNew(String fileName){
		String path = null;
		
		// Returns the part up to and including the last separator, with "/" checked first; with no
		// separator it returns null.
		if(fileName.indexOf("/") > -1){
			int index = fileName.lastIndexOf("/");
			path = fileName.substring(0, index) + "/";
		}else if(fileName.indexOf(File.separator) > -1){
			int index = fileName.lastIndexOf(File.separator);
			path = fileName.substring(0, index) + File.separator;
		}
		
		return path;
	}
	
	public boolean isNotEmpty(String value){
		// The literal text "null" and blank strings both count as empty.
		return value!=null&&!"null".equals(value)&&value.trim().length()>0;
	}

	public boolean isEmpty(String value){
		return !isNotEmpty(value);
	}

	public interface ICallbackDownload {
		/**
		 * 开始连接
		 */
		void connecting(String msg);

		/**
		 * 下载进度
		 */
		void dowloading(String msg, int percent);

		/**
		 * 下载失败
		 */
		void failed(String msg);

		/**
		 * 失败，没有找到对应的下载文件
		 */
		void failed_noFindFile(String msg);

		/**
		 * 下载完成
		 */
		void sucess(String msg);
	}
	
	protected void debug(String msg){
		Lg.debug(msg);
	}
	
	protected void info(String msg){
		Lg.info(msg);
	}
	
	protected void error(String msg){
		Lg.error(msg);
	}
	
	protected void error(Exception e){
		Lg.error(e);
	}
}
