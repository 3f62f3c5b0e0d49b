/*
 * Feeds the phone's built-in GPS into the inherited GPS pipeline. start resets the snapshot state,
 * and connect registers this object with LocationManager as an NMEA listener. Each sentence the
 * platform then reports is kept in a short log and handed to the inherited parser. Registration
 * and removal both run through a Handler, while the port state moves from Disconnected to
 * Connecting, Connected, Disconnecting and back to Disconnected. Positions come from the NMEA
 * text, not from the location callbacks.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.utils.LogEx;

import java.util.ArrayList;

public class InternalGps extends BluetoothGps implements LocationListener, GpsStatus.NmeaListener {

	private Context m_context = null;
	private LocationManager m_locationManager = null;
    /**
     * Self-reference so the anonymous Runnables below can pass this object as the listener, where
     * a plain this would mean the Runnable.
     */
    private InternalGps m_gps = null;
	
	/**
	 * Built during construction, so it posts to the Looper of the constructing thread, and that
	 * thread must have one.
	 */
	private Handler m_handler = new Handler();
	
	public InternalGps(Context context)
	{
		super();
		m_context = context;
		m_gps = this;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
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
	public void onNmeaReceived(long timestamp, String nmea) {
		// Sentences that arrive while stopping, or before the posted registration has finished,
		// are dropped.
		if (!m_isAlive.get() || 
				m_portState.get() != PortStateConnected)
			return;
		
    	String log = nmea.replace("\n", "");
    	if(m_isLogging.get())
    	{
	    	m_lockLog.lock();
	    	try {
				m_logDatas.add(log);
		    	// Keeps only the newest 32 lines: the 33rd add evicts the oldest.
		    	if(m_logDatas.size() > 32)
		    	{
		    		m_logDatas.remove(0);
		    	}
	    	}
	    	finally
	    	{
	    		m_lockLog.unlock();
	    	}
    	}
    	
    	try {
    		super.parseNmeaData(log);
    	}
    	catch(Exception e2){
			LogEx.write(e2);
			LogEx.write("NMEA = " + log);
		}
	}
	
	@Override
	public void start(BluetoothDevice device, boolean secure) {
		
		Log.v("GyoroRST_GPS","BluetoothGps.start(),start");
		
		// Refuses a second start while running, and also until a previous disconnect's posted
		// removal has set the state back to Disconnected.
		if(m_isAlive.get() || m_portState.get() != PortStateDisconnected)
		{
			Log.v("GyoroRST_GPS","BluetoothGps.start(),end");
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
    	
		m_isAlive.set(true);
		
		connect();
		
		Log.v("GyoroRST_GPS","BluetoothGps.start(),end");
	}

	@Override
	public void stop() {
		Log.v("GyoroRST_GPS","BluetoothGps.stop(),start");
		
		// getAndSet lets only the first stop after a start spawn a disconnect, and the removal is
		// posted again from there, so it has not happened when stop returns.
		if(m_isAlive.getAndSet(false))
		{
			new Thread(new Runnable() {				
				@Override
				public void run() {
					disconnect();
				}
			}).start();
		}
		Log.v("GyoroRST_GPS","BluetoothGps.stop(),end");
	}
	
	@Override
	protected void connect() {
		Log.v("GyoroRST_GPS","BluetoothGps.connect(),start");
		m_portState.set(PortStateConnecting);		
		GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(null));

		// requestLocationUpdates without a Looper argument delivers callbacks on the calling
		// thread, so registration runs on the handler's thread, and Connected is set only after
		// it.
		m_handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
				m_locationManager.addNmeaListener(m_gps);
				m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						   m_trackInterval, 0, m_gps);
				
				m_portState.set(PortStateConnected);
				
				GyoroRemoteService.EventQueue.add(EventData.createDeviceConnected(null));
				Log.v("GyoroRST_GPS","BluetoothGps.connect(),end");
			}
		});				
	}

	@Override
	protected void disconnect() {
		Log.v("GyoroRST_GPS","BluetoothGps.disconnect(),start");		
		if (m_isTracking.get())
		{
			stopTracking();
		}
		
		// Tracking is stopped first in every case, and then this early return avoids posting a
		// removal for listeners that were never registered.
		if(m_portState.get() == PortStateDisconnected)
		{
			Log.v("GyoroRST_GPS","BluetoothGps.disconnect(),end,disconnected");
			return;
		}
		
		m_portState.set(PortStateDisconnecting);
		m_handler.post(new Runnable() {
			
			@Override
			public void run() {			
				
				m_locationManager.removeUpdates(m_gps);
				m_locationManager.removeNmeaListener(m_gps);
				m_portState.set(PortStateDisconnected);
				GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(null));				
				Log.v("GyoroRST_GPS","BluetoothGps.disconnect(),end");
			}
		});
	}
}
