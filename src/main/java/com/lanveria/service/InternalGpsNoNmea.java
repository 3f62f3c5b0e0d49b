/*
 * Builds the GPS position from LocationManager location updates instead of NMEA text.
 * onLocationChanged writes time, latitude, longitude and altitude into the inherited current
 * fields under the snapshot lock and marks the data as updated. A single-thread scheduler then
 * runs the inherited parser once a second on that state. connect and disconnect post listener
 * registration and removal to the Handler thread and move the port state from Disconnected to
 * Connecting and Connected, then to Disconnecting and back. start must see the object not alive
 * and Disconnected, so a restart waits for the posted removal.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InternalGpsNoNmea extends BluetoothGps implements LocationListener {

	private Context m_context = null;
	private LocationManager m_locationManager = null;
	
	private ScheduledExecutorService m_portScheduler = null;
	
	/**
	 * Self-reference so the anonymous Runnables can register this object, where a plain this would
	 * mean the Runnable.
	 */
	private InternalGpsNoNmea m_gps = null;
	/**
	 * Bound at construction to the constructing thread's Looper, and LocationManager callbacks are
	 * delivered there too.
	 */
	private Handler m_handler = new Handler();
	
	public InternalGpsNoNmea(Context context)
	{
		super();
		m_context = context;
		m_gps = this;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.onLocationChanged(),start");
		
		// Updates that arrive before the posted registration completes, or after stop, are
		// discarded.
		if(m_isAlive.get() && m_portState.get() == PortStateConnected)
		{
			m_lockSnapShot.lock();
			try {
				
				m_currUTC = DateUtils.localToUtc(new Date(location.getTime()));
				
				// Degrees are stored as arc-seconds: a latitude of 35.5 becomes 127800.
				m_currY = location.getLatitude() * 3600;
				m_currX = location.getLongitude() * 3600;
				m_currH = location.getAltitude();
				
				// Local receipt time, kept apart from the update's own time stored in m_currUTC
				// above.
				m_lastTime = new Date();
				m_isDataUpdate.set(true);
			}
			finally
			{
				m_lockSnapShot.unlock();
			}
		}
		
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.onLocationChanged(),end");
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void parseNmeaData(String currNMEA) {
		
	}

	// Runs the base class parser, bypassing the empty override above.
	private void superParseNmeaData(String data) {
		super.parseNmeaData("");
	}

	@Override
	public void start(BluetoothDevice device, boolean secure) {
		
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.start(),start");
		
		if(m_isAlive.get() || m_portState.get() != PortStateDisconnected)
		{
			Log.v("GyoroRST_GPS","InternalGpsNoNmea.start(),end");
			return;
		}

    	m_lockSnapShot.lock();
    	try{
    		m_snapShot = new GpsSnapShot();
    		m_gpsSnapShots = new ArrayList<GpsSnapShot>();
			m_isDataUpdate.set(false);
    	}
    	finally
    	{
    		m_lockSnapShot.unlock();
    	}
    	
    	// A new executor is made for each start, because stop shuts the previous one down and a
    	// shut-down executor cannot take new tasks.
    	m_portScheduler = Executors.newSingleThreadScheduledExecutor();
    	// Starts at once and repeats every 1000 ms; runs return early until the port is connected.
    	m_portScheduler.scheduleAtFixedRate(m_parseTask, 0L, 1000, TimeUnit.MILLISECONDS);
    	    	
		m_isAlive.set(true);
		
		connect();
		
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.start(),end");
	}

	@Override
	public void stop() {
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.stop(),start");
		
		if(m_isAlive.getAndSet(false))
		{
			if(m_portScheduler != null)
			{
				// shutdownNow cancels the repeating parse task before the port is taken down on
				// another thread.
				m_portScheduler.shutdownNow();
			}
			
			new Thread(new Runnable() {				
				@Override
				public void run() {
					disconnect();
				}
			}).start();
		}
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.stop(),end");
	}
	
	private Runnable m_parseTask = new Runnable() {
		
		@Override
		public void run() {
			// Ticks that land between start and the posted registration, or during shutdown, do
			// nothing.
			if (!m_isAlive.get() || m_portState.get() != PortStateConnected)
				return;
			
			try
			{
				superParseNmeaData("");
			}
			catch(Exception e)
			{
				LogEx.write(e);
			}
		}
	};

	@Override
	protected void connect() {
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.connect(),start");
		m_portState.set(PortStateConnecting);		
		GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(null));

		m_handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
				// No NMEA listener is added, so positions arrive only through onLocationChanged,
				// at most every m_trackInterval milliseconds and with no minimum distance.
				m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						   m_trackInterval, 0, m_gps);
				
				m_portState.set(PortStateConnected);
				
				GyoroRemoteService.EventQueue.add(EventData.createDeviceConnected(null));		

				Log.v("GyoroRST_GPS","InternalGpsNoNmea.connect(),end");
			}
		});
	}

	@Override
	protected void disconnect() {		
		
		Log.v("GyoroRST_GPS","InternalGpsNoNmea.disconnect(),start");

		if (m_isTracking.get())
		{
			stopTracking();
		}
		
		// Tracking is already stopped at this point, and the early return skips posting a removal
		// when nothing is registered.
		if(m_portState.get() == PortStateDisconnected)
		{
			Log.v("GyoroRST_GPS","InternalGpsNoNmea.disconnect(),end,disconnected");
			return;
		}
		
		m_portState.set(PortStateDisconnecting);
		m_handler.post(new Runnable() {
			
			@Override
			public void run() {			
				
				// Only the location listener is removed, matching the single registration made in
				// connect.
				m_locationManager.removeUpdates(m_gps);
				m_portState.set(PortStateDisconnected);
				GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(null));				
				Log.v("GyoroRST_GPS","InternalGpsNoNmea.disconnect(),end");
			}
		});
	}
}
