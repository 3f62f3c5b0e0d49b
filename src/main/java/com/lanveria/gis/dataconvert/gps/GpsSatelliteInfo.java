/*
 * A per-satellite record keyed by Id. All other fields start false or zero until set, and
 * GpsSnapShot copies and parcels each one.
 */
package com.lanveria.gis.dataconvert.gps;

/**
 * One satellite as GSV reports it; Used is set from GSA.
 */
public class GpsSatelliteInfo {
	
	public int Id;
	public boolean Used = false;
	public boolean Visible = false;
	public int SNR = 0;
	public int Azimuth = 0;
	public int Elevation = 0;
	
	public GpsSatelliteInfo(int id) {
		Id = id;
	}
}
