/*
 * Static logging helpers that share one tag. Exceptions go out at error level with their message,
 * which String.valueOf prints as "null" when absent, and plain messages go out at info level.
 */
package com.lanveria.gis.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes to android.util.Log under the name set by setAppName.
 */
public class LogEx {
	
	private static String m_appName = "LogEx";
	
	public static void setAppName(Context context, String appName) {
		m_appName = appName;
	}
	
	public static void write(Throwable e) {
		Log.e(m_appName, String.valueOf(e.getMessage()), e);
	}
	
	public static void write(String message) {
		Log.i(m_appName, message);
	}
}
