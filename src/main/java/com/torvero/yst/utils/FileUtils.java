/*
 * Builds local file names from URLs or paths, and copies streams into files. copyFile opens the
 * source and passes it to copy, which owns both streams and closes them even when a read or write
 * fails.
 */
package com.torvero.yst.utils;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File names and copies.
 */
public class FileUtils {

	/**
	 * The local copy of a URL or path: the project directory plus its short name. A file already in
	 * the project directory maps to itself.
	 */
	public static String getLocalFileName(Context context, String urlOrPath) {
		// Only the last path segment is kept, so two URLs ending in the same name map to one local
		// file.
		return Const.getProjectPath(context) + File.separator + getShortName(urlOrPath);
	}

	/** The text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; the whole text if there is none. */
	public static String getShortName(String urlOrPath) {
		int i = urlOrPath.lastIndexOf('/');
		// A trailing '/' leaves nothing after it, so the short name is an empty string.
		return i < 0 ? urlOrPath : urlOrPath.substring(i + 1);
	}

	/** The parent directory of the path. */
	public static String getParentRoot(String path) {
		// Null when the path has no parent, e.g. a bare "c.jpg".
		return new File(path).getParent();
	}

	/** Copies src over dst; any failure is thrown. */
	public static void copyFile(String src, String dst) throws IOException {
		copy(new FileInputStream(src), new File(dst));
	}

	/** Writes the stream into dst and closes it; any failure is thrown. */
	public static void copy(InputStream in, File dst) throws IOException {
		try {
			// Opening dst truncates an existing file; a missing parent directory makes this throw
			// FileNotFoundException.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				// The nested finally blocks close out before in, and close in even when dst cannot
				// be opened.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
