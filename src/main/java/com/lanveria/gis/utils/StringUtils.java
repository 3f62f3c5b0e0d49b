/*
 * Each call builds a new SimpleDateFormat in the default zone and locale, so ticks from
 * DateUtils.localToUtc print as the UTC wall clock.
 */
package com.lanveria.gis.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts for logs and folder names. None holds a comma, as they go into CSV columns.
 */
public class StringUtils {
	
	/**
	 * The Japanese form, yyyy/MM/dd HH:mm:ss, is the one GcFileQueue reads back.
	 */
	public static String toFormattedDateTimeForSave(boolean isLangJp, long ticks) {
		// Both patterns give 19 characters, which fits the 19-character UtcTime columns of the log
		// writers.
		return new SimpleDateFormat(isLangJp ? "yyyy/MM/dd HH:mm:ss" : "MM/dd/yyyy HH:mm:ss").format(new Date(ticks));
	}
	
	/**
	 * Used as a folder name, so it holds no path separator.
	 */
	public static String toFormattedDate(boolean isLangJp, Date date) {
		return new SimpleDateFormat(isLangJp ? "yyyy-MM-dd" : "MM-dd-yyyy").format(date);
	}
}
