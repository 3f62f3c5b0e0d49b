/*
 * Specializes PointShapeWriter for GPS fixes. The constructor sets four attribute columns, and
 * addTrack writes one point with its row for each GpsPoint. Folder names come from the date and
 * file names from the time of day down to milliseconds, so one day's runs can share a folder under
 * distinct names.
 */
package com.lanveria.gis.dataconvert.shape;

import com.lanveria.gis.dataconvert.gps.GpsPoint;
import com.lanveria.gis.utils.StringUtils;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The GPS track log: one point a fix, with its UTC time, height, PDOP and satellite count.
 */
public class GpsTrackLogWriter extends PointShapeWriter {
	
	public static String createDefaultTrackLogFolderName(boolean isLangJp) {
		return StringUtils.toFormattedDate(isLangJp, new Date());
	}
	
	/**
	 * A new name for each tracking run.
	 */
	public static String createDefaultTrackLogFileName(boolean isLangJp) {
		return "Track" + new SimpleDateFormat("HHmmssSSS").format(new Date()) + ".shp";
	}
	
	public GpsTrackLogWriter(String filename) throws IOException {
		super(filename, new DBFField[] {
				new DBFField("UtcTime", DBFDataType.CHARACTER, 19),
				new DBFField("Height", DBFDataType.NUMERIC, 12, 3),
				new DBFField("PDOP", DBFDataType.NUMERIC, 6, 2),
				new DBFField("SatN", DBFDataType.NUMERIC, 3, 0)});
	}
	
	public void addTrack(GpsPoint pt) throws IOException {
		// X and Y are arc-seconds, and dividing by 3600 gives the degrees the shapefile holds. The
		// attribute order must match the fields declared above.
		addPoint(pt.X / 3600.0d, pt.Y / 3600.0d, new Object[] {
				StringUtils.toFormattedDateTimeForSave(true, pt.getUtcTime().getTime()), pt.H, pt.PDOP, pt.SatN});
	}
}
