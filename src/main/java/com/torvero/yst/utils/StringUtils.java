/*
 * Treats null, blank and the literal "null" alike.
 */
package com.torvero.yst.utils;

/**
 * String checks.
 */
public class StringUtils {

	/**
	 * Null, blank, or the text "null" (what a missing JSON value becomes when concatenated) count
	 * as empty, as in Yst_BaseDao.isEmpty.
	 */
	public static boolean isEmpty(String v) {
		// Only an exact lowercase "null" matches, so " null " is neither blank nor equal to it.
		return v == null || v.trim().length() == 0 || "null".equals(v);
	}
}
