/*
 * A mutable value for one Geiger reading: it can be overwritten in place by copy, duplicated by
 * clone, or passed between processes as a Parcelable. The time is held as epoch milliseconds
 * rather than a Date, so copy and the parcel move a plain long, and only the constructor and clone
 * convert between the two forms.
 */
package com.lanveria.gis.dataconvert.geiger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One Geiger counter reading: counts per minute, dose (cpm / 150), warm-up and battery state, UTC
 * time, and the position in arc-seconds. IsValid is false for the blank reading a counter starts
 * with.
 */
public class GeigerSnapShot implements Parcelable {
	
	public boolean IsValid;
	public int GeigerCpm;
	public double GeigerSv;
	public int Warmup;
	public int Battery;
	public long UtcTimeTicks;
	public double Lon;
	public double Lat;
	
	public GeigerSnapShot(boolean isValid, int cpm, double sv, int warmup, int battery, Date utcTime, double lon, double lat) {
		IsValid = isValid;
		GeigerCpm = cpm;
		GeigerSv = sv;
		Warmup = warmup;
		Battery = battery;
		UtcTimeTicks = utcTime.getTime();
		Lon = lon;
		Lat = lat;
	}
	
	public void copy(GeigerSnapShot other) {
		IsValid = other.IsValid;
		GeigerCpm = other.GeigerCpm;
		GeigerSv = other.GeigerSv;
		Warmup = other.Warmup;
		Battery = other.Battery;
		UtcTimeTicks = other.UtcTimeTicks;
		Lon = other.Lon;
		Lat = other.Lat;
	}
	
	@Override
	public GeigerSnapShot clone() {
		return new GeigerSnapShot(IsValid, GeigerCpm, GeigerSv, Warmup, Battery, new Date(UtcTimeTicks), Lon, Lat);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go as an int 1 or 0, and createFromParcel reads the fields in exactly this
		// order, so a field added here must be read at the same place there.
		dest.writeInt(IsValid ? 1 : 0);
		dest.writeInt(GeigerCpm);
		dest.writeDouble(GeigerSv);
		dest.writeInt(Warmup);
		dest.writeInt(Battery);
		dest.writeLong(UtcTimeTicks);
		dest.writeDouble(Lon);
		dest.writeDouble(Lat);
	}
	
	public static final Parcelable.Creator<GeigerSnapShot> CREATOR = new Parcelable.Creator<GeigerSnapShot>() {
		@Override
		public GeigerSnapShot createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the order
			// writeToParcel used.
			return new GeigerSnapShot(in.readInt() != 0, in.readInt(), in.readDouble(), in.readInt(), in.readInt(),
					new Date(in.readLong()), in.readDouble(), in.readDouble());
		}
		
		@Override
		public GeigerSnapShot[] newArray(int size) {
			return new GeigerSnapShot[size];
		}
	};
}
