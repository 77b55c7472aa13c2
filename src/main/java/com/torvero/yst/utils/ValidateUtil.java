package com.torvero.yst.utils;

import java.util.regex.Pattern;

/**
 * Checks of user input in the message forms.
 */
public class ValidateUtil {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Plain digits (a mobile number such as 13800138000, optionally with a leading +), or a landline
	 * with an optional area code and extension, such as 010-12345678-123.
	 */
	private static final Pattern PHONE = Pattern.compile("^(\\+?\\d+|(0\\d{2,3}-)?\\d{7,8}(-\\d{1,6})?)$");

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	public static boolean isPhoneOrNumber(String text) {
		return text != null && PHONE.matcher(text.trim()).matches();
	}
}
