/*
 * Specializes PointShapeWriter for Geiger readings. The constructor fixes the five attribute
 * columns, and addTrack turns each reading into one point plus one row that fills those columns in
 * the same order. Default folder and file names both embed today's date in the pattern the
 * language flag picks.
 */
package com.lanveria.gis.dataconvert.shape;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.utils.StringUtils;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;

import java.io.IOException;
import java.util.Date;

/**
 * The Geiger log: one point a reading, with its UTC time, cpm, dose, warm-up and battery.
 */
public class GeigerLogWriter extends PointShapeWriter {
	
	public static String createDefaultGeigerLogFolderName(boolean isLangJp) {
		return StringUtils.toFormattedDate(isLangJp, new Date());
	}
	
	/**
	 * One name a day, so a new file starts when the date changes.
	 */
	public static String createDefaultGeigerLogFileName(boolean isLangJp) {
		return "Geiger" + StringUtils.toFormattedDate(isLangJp, new Date()) + ".shp";
	}
	
	public GeigerLogWriter(String filename) throws IOException {
		super(filename, new DBFField[] {
				new DBFField("UtcTime", DBFDataType.CHARACTER, 19),
				new DBFField("Cpm", DBFDataType.NUMERIC, 9, 0),
				new DBFField("Sv", DBFDataType.NUMERIC, 12, 3),
				new DBFField("Warmup", DBFDataType.NUMERIC, 3, 0),
				new DBFField("Battery", DBFDataType.NUMERIC, 5, 0)});
	}
	
	public void addTrack(GeigerSnapShot snap) throws IOException {
		// Lon and Lat are arc-seconds, so dividing by 3600 gives degrees; e.g. 503134.068 becomes
		// about 139.76. The time always uses the Japanese pattern, whose 19 characters fill the
		// UtcTime column exactly.
		addPoint(snap.Lon / 3600.0d, snap.Lat / 3600.0d, new Object[] {
				StringUtils.toFormattedDateTimeForSave(true, snap.UtcTimeTicks), snap.GeigerCpm, snap.GeigerSv, snap.Warmup, snap.Battery});
	}
}
