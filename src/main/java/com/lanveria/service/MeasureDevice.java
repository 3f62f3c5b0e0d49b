/*
 * Lifecycle and polling contract for a measuring device: start, stop, snapshot and state checks.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothDevice;

import com.lanveria.gis.dataconvert.gps.MeasuredValues;

public interface MeasureDevice {

	MeasuredValues getSnapShot();
	
	void start(BluetoothDevice device, boolean secure);

	void stop();
	
	boolean isConnected();
	
	boolean isAlive();
}
