/*
 * Formats and parses the two stored date patterns and does calendar arithmetic. Every method
 * builds its own SimpleDateFormat or Calendar in the default time zone and locale, so no formatter
 * or calendar is shared between calls.
 */
package com.torvero.yst.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Stored date-times use "yyyy-MM-dd HH:mm:ss". A new SimpleDateFormat is made per
 * call, because the methods run on worker threads.
 */
public class DateUtils {

	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static Date now() {
		return new Date();
	}

	public static Date date() {
		return new Date();
	}

	public static String formatDateTime(Date date) {
		return formatDateTime(date, DATE_TIME_PATTERN);
	}

	public static String formatDateTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(Date date) {
		return formatDateTime(date, DATE_PATTERN);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss". A date-only text such as the default "1900-01-01" gives that
	 * day's midnight.
	 */
	public static Date parseDateTime(String text) throws ParseException {
		try {
			return new SimpleDateFormat(DATE_TIME_PATTERN).parse(text);
		} catch (ParseException e) {
			// Falls back only when the trimmed text is exactly 10 characters, the length of
			// yyyy-MM-dd; any other bad text rethrows the first error.
			if (text != null && text.trim().length() == DATE_PATTERN.length()) {
				return parseDate(text);
			}
			throw e;
		}
	}

	/** Parses the "yyyy-MM-dd" start of the text; a trailing time is ignored. */
	public static Date parseDate(String text) throws ParseException {
		return new SimpleDateFormat(DATE_PATTERN).parse(text);
	}

	public static Date addSecond(Date date, int seconds) {
		return add(date, Calendar.SECOND, seconds);
	}

	public static Date addDate(Date date, int days) {
		return add(date, Calendar.DATE, days);
	}

	/** Now plus the given number of days (negative for the past). */
	public static Date getAfterDateByDays(int days) {
		// The result keeps the current time of day; only the day changes.
		return addDate(now(), days);
	}

	/** Whole seconds from b to a: positive when a is later. */
	public static long getDiffSecond(Date a, Date b) {
		// Integer division truncates toward zero, e.g. a lying 2.5 seconds before b gives -2.
		return (a.getTime() - b.getTime()) / 1000;
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.add carries into larger fields, e.g. adding one day to the last day of a month
		// gives the first of the next.
		cal.add(field, amount);
		return cal.getTime();
	}
}
