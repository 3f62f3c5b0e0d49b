/*
 * Mutable holder for the latest rangefinder values. clear zeroes them for reuse, updateTime stamps
 * them, clone copies them field by field, and the Parcelable methods send the same six fields in
 * one fixed order. A time of 0 is what clear leaves, so it marks values that were never stamped.
 */
package com.lanveria.gis.dataconvert.gps;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanveria.gis.utils.DateUtils;

import java.util.Date;

/**
 * One rangefinder measurement in metres and degrees: horizontal distance HD, azimuth AZ,
 * inclination IC, slope distance SD and height HT, with the UTC time of its last update.
 */
public class MeasuredValues implements Parcelable {
	
	public double HD = 0.0d;
	public double AZ = 0.0d;
	public double IC = 0.0d;
	public double SD = 0.0d;
	public double HT = 0.0d;
	public long UtcTimeTicks = 0;
	
	public void clear() {
		HD = 0.0d;
		AZ = 0.0d;
		IC = 0.0d;
		SD = 0.0d;
		HT = 0.0d;
		UtcTimeTicks = 0;
	}
	
	public void updateTime() {
		// Stores the shifted convention of DateUtils, so formatting these ticks in the default
		// zone shows the UTC wall clock.
		UtcTimeTicks = DateUtils.localToUtc(new Date()).getTime();
	}
	
	@Override
	public MeasuredValues clone() {
		MeasuredValues v = new MeasuredValues();
		v.HD = HD;
		v.AZ = AZ;
		v.IC = IC;
		v.SD = SD;
		v.HT = HT;
		v.UtcTimeTicks = UtcTimeTicks;
		return v;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(HD);
		dest.writeDouble(AZ);
		dest.writeDouble(IC);
		dest.writeDouble(SD);
		dest.writeDouble(HT);
		dest.writeLong(UtcTimeTicks);
	}
	
	public static final Parcelable.Creator<MeasuredValues> CREATOR = new Parcelable.Creator<MeasuredValues>() {
		@Override
		public MeasuredValues createFromParcel(Parcel in) {
			// Reads in writeToParcel's order: five doubles, then the long time.
			MeasuredValues v = new MeasuredValues();
			v.HD = in.readDouble();
			v.AZ = in.readDouble();
			v.IC = in.readDouble();
			v.SD = in.readDouble();
			v.HT = in.readDouble();
			v.UtcTimeTicks = in.readLong();
			return v;
		}
		
		@Override
		public MeasuredValues[] newArray(int size) {
			return new MeasuredValues[size];
		}
	};
}
