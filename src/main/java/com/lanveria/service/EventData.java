/*
 * Carries one event for the service's event queue: an EventType code from the constants below plus
 * only the fields that type uses. Instances come only from the static factories, because the
 * constructor is private, and each factory fills one type. Fields a factory leaves alone keep
 * their defaults: null DeviceName and snapshots, and empty Message and Filename. No factory here
 * sets GcSnap.
 */
package com.lanveria.service;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;

public class EventData {

	public final static int DeviceConnecting	= 1;
	public final static int DeviceConnected		= 2;
	public final static int DeviceDisconnected	= 3;
	public final static int DeviceErrored		= 4;
	/**
	 * GetTodaysGcSnapShots carries its data in gcSnapShots, StopTracking and
	 * GetCurrentGpsSnapShots in Filename, and the device events in DeviceName (plus Message for
	 * DeviceErrored).
	 */
	public final static int GetTodaysGcSnapShots= 5;
	public final static int StopTracking		= 6;
	public final static int GetCurrentGpsSnapShots	= 7;

	/**
	 * Zero matches no type constant, but every factory overwrites it.
	 */
	public int EventType	= 0;
	public String DeviceName= null;
	public GeigerSnapShot GcSnap = null;
	public String Message	= "";
	public GeigerSnapShot[] gcSnapShots = null;
	public String Filename = "";

	private EventData(){
	}

	public static EventData createDeviceConnecting(String deviceName){
		EventData e = new EventData();
		e.EventType = EventData.DeviceConnecting;
		e.DeviceName = deviceName;
		return e;
	}

	public static EventData createDeviceConnected(String deviceName){
		EventData e = new EventData();
		e.EventType = EventData.DeviceConnected;
		e.DeviceName = deviceName;
		return e;
	}

	public static EventData createDeviceDisconnected(String deviceName){
		EventData e = new EventData();
		e.EventType = EventData.DeviceDisconnected;
		e.DeviceName = deviceName;
		return e;
	}

	public static EventData createDeviceErrored(String deviceName, String message){
		EventData e = new EventData();
		e.EventType = EventData.DeviceErrored;
		e.DeviceName = deviceName;
		e.Message = message;

		return e;
	}

	public static EventData createGetTodaysGcSnapShots(GeigerSnapShot[] snaps){
		EventData e = new EventData();
		e.EventType = EventData.GetTodaysGcSnapShots;
		e.gcSnapShots = snaps;
		return e;
	}

	public static EventData createStopTracking(String filename){
		EventData e = new EventData();
		e.EventType = EventData.StopTracking;
		e.Filename = filename;
		return e;
	}

	public static EventData createGetCurrentGpsSnapShots(String filename){
		EventData e = new EventData();
		e.EventType = EventData.GetCurrentGpsSnapShots;
		e.Filename = filename;
		return e;
	}
}
