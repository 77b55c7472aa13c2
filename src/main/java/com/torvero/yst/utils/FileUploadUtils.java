/*
 * Uploads one file as a multipart/form-data HTTP POST and reports progress through the
 * ICallbackUpload given to the constructor. The request is one part named fileData: a boundary
 * header, the raw file bytes read in 1 KB chunks, then the closing boundary. A null callback skips
 * all reports. When a callback is given, connecting fires first, uploading fires each time the
 * whole-number percentage rises, and sucess fires only for HTTP 200. failed fires for any other
 * status, or for any exception, which is then rethrown. The file stream, output stream and
 * connection are closed in the finally block whatever the outcome.
 */
package com.torvero.yst.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends the file as the one part (fileData) of a multipart/form-data POST, and reports progress
 * through the callback.
 */
public class FileUploadUtils {

	/**
	 * Blocks the calling thread until the response body has been read, and the callback methods
	 * run on that same thread.
	 */
	@SuppressWarnings("unused")
	public void uploadFile(String actionUrl, File file) throws Exception {

		debug("__upload file..." + actionUrl);
		// Each call picks a new random boundary, so the delimiter lines are unlikely to occur
		// inside the file bytes.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--";
		String LINEND = "\r\n";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		String CHARSET = "UTF-8";
		debug("Begin Connect...");
		DataOutputStream outStream = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			if (callback != null) 
				callback.connecting("开始连接");
			URL url = new URL(actionUrl);
			conn = (HttpURLConnection) url.openConnection();
			// A timeout of zero or less leaves the connect timeout at its default and the read
			// timeout at 0, which means no limit.
			if (CONNECT_TIME_OUT > 0)
				conn.setConnectTimeout(CONNECT_TIME_OUT);
			conn.setReadTimeout(Math.max(CONNECT_TIME_OUT, 0));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST"); // Post方式
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			// setFollowRedirects is static, so this sets redirect handling for every
			// HttpURLConnection in the process, not just this one.
			HttpURLConnection.setFollowRedirects(true);
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);

			debug("write...file bytes...");
			outStream = new DataOutputStream(conn.getOutputStream());
			// The part header ends with an empty line (two CRLFs), so the next bytes written are
			// the file body itself.
			outStream.write((PREFIX + BOUNDARY + LINEND
					+ "Content-Disposition: form-data; name=\"fileData\"; filename=\"" + file.getName() + "\"" + LINEND
					+ "Content-Type: application/octet-stream" + LINEND + LINEND).getBytes(CHARSET));

			/* 将文件上传到服务器上 */
			is = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int len = 0;
			int readCount = 0;
			int prevPercent = 0;
			long fileSize = file.length();
			debug("fileSize=" + fileSize);
			while ((len = is.read(bytes)) != -1) {
				outStream.write(bytes, 0, len);
				readCount += len;
				// The multiplication is done in long to avoid int overflow; for example, 524288
				// bytes read of 2097152 gives 52428800 / 2097152 = 25 percent.
				int percent = (int) (readCount * 100L / fileSize);
				// Reports only when the integer percent goes up, so a file gives at most 100
				// progress calls, the first once 1 percent is reached.
				if (percent > prevPercent) {
					if (callback != null) callback.uploading(fileSize,readCount,percent);
					prevPercent = percent;
				}
			}
			is.close();
			// The closing delimiter is CRLF, "--", the boundary and "--", which ends the multipart
			// body.
			outStream.write((LINEND + PREFIX + BOUNDARY + PREFIX + LINEND).getBytes(CHARSET));
			outStream.flush();

			/* 获取响应码 */
			debug("get response code......");
			// Sending completes here; getResponseCode waits for the server's status line.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream input = conn.getInputStream();
				StringBuffer response = new StringBuffer();
				int c;
				while ((c = input.read()) != -1) {
					// The body is only printed to standard output; it is neither returned nor
					// passed to the callback.
					response.append((char) c);
				}
				System.out.println(response.toString());
				debug("------------ upload end. ---------------");
				if (callback != null) callback.sucess("上传完成");
			} else {
				error("error:result code=" + code);
				if (callback != null) callback.failed("error:result code=" + code);
			}
		} catch (Exception e) {
			error("" + e);
			if (callback != null) callback.failed("" + e);
			// Rethrown after the failed callback, so the caller sees the exception as well as the
			// callback.
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public interface ICallbackUpload {
		/** 开始连接　*/
		void connecting(String msg);
		/** 上传中*/
		void uploading(long fileSize, long readCount, int percent);
		/** 上传失败*/
		void failed(String msg);
		/** 上传成功*/
		void sucess(String msg);
	}
	
	/**
	 * Static, so one value in milliseconds applies to every instance, as both connect and read
	 * timeout.
	 */
	public static int CONNECT_TIME_OUT = 60000;
	
	ICallbackUpload callback;
	
	public FileUploadUtils(ICallbackUpload callback){
		this.callback = callback;
	}
	
	
	public static void debug(String msg) {
		Lg.debug(msg);
	}
	
	public static void info(String msg) {
		Lg.info(msg);
	}
	
	public static void error(String msg) {
		Lg.error(msg);
	}
}
