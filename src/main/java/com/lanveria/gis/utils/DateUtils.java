/*
 * localToUtc subtracts the zone offset and utcToLocal adds it back, so each undoes the other
 * except across an offset change; e.g. in a +9 hour zone, 12:00 local becomes 03:00.
 */
package com.lanveria.gis.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * A "UTC" Date here is shifted by the default zone's offset, so that formatting it in the default
 * zone shows the UTC wall clock.
 */
public class DateUtils {
	
	public static Date localToUtc(Date local) {
		return new Date(local.getTime() - TimeZone.getDefault().getOffset(local.getTime()));
	}
	
	public static long utcToLocal(long utcTicks) {
		return utcTicks + TimeZone.getDefault().getOffset(utcTicks);
	}
}
