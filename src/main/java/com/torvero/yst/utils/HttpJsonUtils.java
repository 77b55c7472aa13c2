/*
 * Sends GET and POST requests with HttpURLConnection and returns the body as trimmed text. The two
 * post overloads and getResultStr only choose the method, content type and body. request then
 * opens the connection, writes the body, checks the status and reads the reply through readAll,
 * and disconnects in every case. isDebug is static and shared by all threads.
 */
package com.torvero.yst.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests that return the response body as text. Network errors are thrown as they
 * come from java.net, so callers can read their messages ("timed out", "refused", "No route").
 * This class must not log through LogPost: LogPost itself calls it.
 */
public class HttpJsonUtils {

	/** Logs each request and response when set. LogPost turns it off around its own posts. */
	public static boolean isDebug = false;

	/**
	 * Timeouts in milliseconds: 15 s to connect and 30 s for each wait on a read; going past
	 * either throws SocketTimeoutException.
	 */
	private static final int CONNECT_TIME_OUT = 15000;
	private static final int READ_TIME_OUT = 30000;
	private static final String CHARSET = "UTF-8";

	/** Form-encoded POST of the parameters. A null value is sent as an empty one. */
	public static String post(String url, Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Pairs are joined with '&' in the map's iteration order; URLEncoder turns spaces
				// into '+', e.g. "a b" is sent as "a+b".
				if (sb.length() > 0) sb.append('&');
				String value = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
			}
		}
		return request(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", sb.toString());
	}

	/** POST of the text itself as the request body. */
	public static String post(String url, String body) throws Exception {
		// A null body is sent as an empty one, so the request still goes down the body-writing
		// path in request.
		return request(url, "POST", "text/plain; charset=UTF-8", body == null ? "" : body);
	}

	/** GET of the URL exactly as given. */
	public static String getResultStr(String url) throws Exception {
		// A null body means request sets no Content-Type and writes nothing.
		return request(url, "GET", null, null);
	}

	/**
	 * Returns the trimmed body, never null. A status outside 2xx throws an IOException naming the
	 * status.
	 */
	private static String request(String url, String method, String contentType, String body) throws Exception {
		// Form bodies are logged as sent, so their values appear URL-encoded.
		debug(method + " " + url + (body != null ? " " + body : ""));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIME_OUT);
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			if (body != null) {
				// Length is counted in UTF-8 bytes because setFixedLengthStreamingMode needs the
				// exact byte count, e.g. "é" is 1 char but 2 bytes.
				byte[] bytes = body.getBytes(CHARSET);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			// Sends the request if it has not gone out yet, and blocks until the status line
			// arrives.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				// The error body is not read; only the status and the URL reach the caller.
				throw new IOException("HTTP response code " + code + " for URL: " + url);
			}
			// Trimmed, so a reply of only whitespace comes back as an empty string.
			String res = readAll(conn.getInputStream()).trim();
			debug("response: " + res);
			return res;
		} finally {
			conn.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) return "";
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int len;
			while ((len = in.read(b)) != -1) {
				buf.write(b, 0, len);
			}
			// Bytes are collected first and decoded once, so a multi-byte character split across
			// two reads still decodes whole.
			return new String(buf.toByteArray(), CHARSET);
		} finally {
			in.close();
		}
	}

	private static void debug(String msg) {
		if (isDebug) Lg.debug(msg);
	}
}
