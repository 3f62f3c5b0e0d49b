/*
 * A mutable fix holder. clone copies every field but shares the Date object, so a later setUtcTime
 * on either point leaves the other alone, while changing the shared Date itself shows through
 * both.
 */
package com.lanveria.gis.dataconvert.gps;

import com.lanveria.gis.utils.DateUtils;

import java.util.Date;

/**
 * A GPS position: X is longitude and Y latitude, both in arc-seconds, H the height in metres.
 */
public class GpsPoint {
	
	public double X = 0.0d;
	public double Y = 0.0d;
	public double H = 0.0d;
	public double PDOP = 0.0d;
	public int SatN = 0;
	
	/**
	 * Starts at the current time, so a point read before any fix still has one.
	 */
	private Date m_utcTime = DateUtils.localToUtc(new Date());
	
	public Date getUtcTime() {
		return m_utcTime;
	}
	
	public void setUtcTime(Date utcTime) {
		m_utcTime = utcTime;
	}
	
	@Override
	public GpsPoint clone() {
		GpsPoint pt = new GpsPoint();
		pt.X = X;
		pt.Y = Y;
		pt.H = H;
		pt.PDOP = PDOP;
		pt.SatN = SatN;
		pt.m_utcTime = m_utcTime;
		return pt;
	}
}
