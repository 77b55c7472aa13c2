/*
 * Hex-encodes the MD5 digest of a string.
 */
package com.torvero.yst.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class Md5Util {

	/** The 32-character lowercase hex MD5 of the text's UTF-8 bytes. */
	public static String getMD5Str(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
		// A null text throws NullPointerException here.
		byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			// Two digits per byte, high nibble first, so leading zeros are kept, e.g. byte 0x0a
			// gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
