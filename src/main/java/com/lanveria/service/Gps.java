/*
 * Declares a Bluetooth GPS source: start and stop a link to a device, turn tracking on at an
 * interval, and read snapshots and logging data.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothDevice;

import com.lanveria.gis.dataconvert.gps.GpsSnapShot;

public interface Gps 
{
	public void start(BluetoothDevice device, boolean secure);

	public void stop();

	public boolean isAlive();

	public boolean isConnected();

	public void startTracking(int trackingInterval);

	public void stopTracking();

	public boolean isTracking();

	public GpsSnapShot getSnapShot();

	public GpsSnapShot[] getTrackingSnapShots();

	public String[] getLoggingData();
}
