/*
 * Holds app-wide settings: language and unit flags taken from the default locale when the class
 * loads, and a storage root under external storage from which the log and temporary folders are
 * derived, each created if absent when requested.
 */
package com.lanveria.gis;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class SSG {
	public static boolean IsLangJp = true;
	public static boolean IsUnitMKS = true;
	
	private static String m_outputStoragePath = Environment.getExternalStorageDirectory().getPath() + "/Lanveria/Logs";

	private static String getStoragePath(){
		return m_outputStoragePath;
	}
	
	public static void setStoragePath(String path){
		m_outputStoragePath = path;
	}
	
	public static String getLogsFolder(String name){
		String path = getStoragePath();
		// A null or empty name returns the root folder itself.
		if(name!=null && name.length()>0) path += "/" + name;
		File file = new File(path);
		if(!file.exists()) file.mkdirs();
		return file.getAbsolutePath();
	}
	
	public static String getTmpFolder(){
		String path = getStoragePath() + "/Tmp";
		File file = new File(path);
		if(!file.exists()) file.mkdirs();
		return file.getAbsolutePath();
	}
	public static boolean IsGpsSupportedNmeaData(){
		// Reports false only for one device model.
		if(Build.MODEL.equals("JT-H580VT")) return false;
		return true;
	}
	
	static {
		Locale locale = Locale.getDefault();
		IsLangJp = locale.equals(Locale.JAPAN);
		// Metric units for every locale except US.
		IsUnitMKS = !locale.equals(Locale.US);
	}
}
