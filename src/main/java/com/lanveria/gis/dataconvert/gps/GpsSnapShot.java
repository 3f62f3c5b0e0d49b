/*
 * Bundles the fix state, one GpsPoint and an optional satellite array into a value that clone
 * deep-copies and that crosses processes as a Parcelable. The satellite array may be null. clone
 * keeps it null, and the parcel sends a count of -1, which createFromParcel turns back into null
 * rather than an empty array.
 */
package com.lanveria.gis.dataconvert.gps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The GPS state at one moment: fix state (0 no fix, 1 fix, 2 differential), position and
 * satellites.
 */
public class GpsSnapShot implements Parcelable {
	
	public byte GpsState = 0;
	public GpsPoint Position = new GpsPoint();
	public GpsSatelliteInfo[] SatelliteInfos = null;
	
	/**
	 * True when a position is held: longitude and latitude both non-zero.
	 */
	public boolean IsEnable() {
		// A point exactly on the equator or the prime meridian also counts as no position, because
		// zero is the unset default too.
		return Position.X != 0 && Position.Y != 0;
	}
	
	@Override
	public GpsSnapShot clone() {
		GpsSnapShot snap = new GpsSnapShot();
		snap.GpsState = GpsState;
		snap.Position = Position.clone();
		if (SatelliteInfos != null) {
			// Each satellite is rebuilt rather than shared, so editing the clone's satellites
			// leaves this snapshot unchanged.
			snap.SatelliteInfos = new GpsSatelliteInfo[SatelliteInfos.length];
			for (int n = 0; n < SatelliteInfos.length; n++) {
				GpsSatelliteInfo info = SatelliteInfos[n];
				GpsSatelliteInfo copy = new GpsSatelliteInfo(info.Id);
				copy.Used = info.Used;
				copy.Visible = info.Visible;
				copy.SNR = info.SNR;
				copy.Azimuth = info.Azimuth;
				copy.Elevation = info.Elevation;
				snap.SatelliteInfos[n] = copy;
			}
		}
		return snap;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Order on the wire: position, time, state, then the satellite count (-1 for none) and each
	 * satellite. createFromParcel reads them in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(Position.X);
		dest.writeDouble(Position.Y);
		dest.writeDouble(Position.H);
		dest.writeDouble(Position.PDOP);
		dest.writeInt(Position.SatN);
		// Only the millisecond value of the time is sent, and the reader builds a new Date from
		// it.
		dest.writeLong(Position.getUtcTime().getTime());
		dest.writeByte(GpsState);
		dest.writeInt(SatelliteInfos != null ? SatelliteInfos.length : -1);
		if (SatelliteInfos != null) {
			for (GpsSatelliteInfo info : SatelliteInfos) {
				dest.writeInt(info.Id);
				dest.writeInt(info.Used ? 1 : 0);
				dest.writeInt(info.Visible ? 1 : 0);
				dest.writeInt(info.SNR);
				dest.writeInt(info.Azimuth);
				dest.writeInt(info.Elevation);
			}
		}
	}
	
	public static final Parcelable.Creator<GpsSnapShot> CREATOR = new Parcelable.Creator<GpsSnapShot>() {
		@Override
		public GpsSnapShot createFromParcel(Parcel in) {
			// Starts from a fresh GpsPoint, and every one of its fields, the time included, is
			// overwritten below.
			GpsSnapShot snap = new GpsSnapShot();
			snap.Position.X = in.readDouble();
			snap.Position.Y = in.readDouble();
			snap.Position.H = in.readDouble();
			snap.Position.PDOP = in.readDouble();
			snap.Position.SatN = in.readInt();
			snap.Position.setUtcTime(new Date(in.readLong()));
			snap.GpsState = in.readByte();
			// A count of 0 gives an empty array, while any negative count leaves SatelliteInfos
			// null.
			int n = in.readInt();
			if (n >= 0) {
				snap.SatelliteInfos = new GpsSatelliteInfo[n];
				for (int i = 0; i < n; i++) {
					GpsSatelliteInfo info = new GpsSatelliteInfo(in.readInt());
					info.Used = in.readInt() != 0;
					info.Visible = in.readInt() != 0;
					info.SNR = in.readInt();
					info.Azimuth = in.readInt();
					info.Elevation = in.readInt();
					snap.SatelliteInfos[i] = info;
				}
			}
			return snap;
		}
		
		@Override
		public GpsSnapShot[] newArray(int size) {
			return new GpsSnapShot[size];
		}
	};
}
