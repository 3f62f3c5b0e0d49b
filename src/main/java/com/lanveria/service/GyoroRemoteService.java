/*
 * Android foreground service that owns the Geiger counters, the GPS sources and the measuring
 * device. It also writes their data through GcFileQueue and GpsFileQueue. Clients call the binder
 * to start and stop devices and tracking, which forwards to the device objects and queues file
 * commands. Every second m_serviceTask reads each connected device and sends tracked GPS points
 * and Geiger readings to the file queues. It then empties the static EventQueue, which other
 * classes fill, and broadcasts the events and readings to the registered listeners. onCreate
 * builds the devices and queues that the binder and the task rely on, and onDestroy stops them.
 */
package com.lanveria.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.lanveria.gis.SSG;
import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;
import com.lanveria.gis.utils.LogEx;

import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class GyoroRemoteService extends Service {
	
	private static final int SERVICE_TASK_INTERVAL = 1000;
	
	/**
	 * Static, so the file queues can reach the application context and the event queue without a
	 * reference to this service.
	 */
	public static Context ActiveContext = null;
	/**
	 * Static and checked for null in onCreate, so a second onCreate does not acquire a second
	 * lock.
	 */
	private static PowerManager.WakeLock m_wl = null;
	
	public static ConcurrentLinkedQueue<EventData> EventQueue = null;  
	
	private final RemoteCallbackList<RemoteServiceEvent> m_listeners = new RemoteCallbackList<RemoteServiceEvent>();
	private final ReentrantLock m_lockListeners = new ReentrantLock();
	private final ScheduledExecutorService m_scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Set while m_serviceTask runs; a run that starts while it is set returns at once.
	 */
	private AtomicBoolean m_isWorking = new AtomicBoolean(false);
	
	private final GeigerCounterV2 m_gc = new GeigerCounterV2();
	private final GeigerCounterDrone m_gcd = new GeigerCounterDrone();

	private BluetoothGps m_btGps = null;
	private InternalGps m_iGps = null;
	private InternalGpsNoNmea m_iGpsNoNmea = null;
	/**
	 * The active GPS source, one of the three instances above. onCreate sets it to the Bluetooth
	 * one, so calls made before connectGps act on that instance.
	 */
	private Gps m_gps = null;
	private MeasureDevice m_measureDevice = null;
	private GpsFileQueue m_gpsFile = null;
	private GcFileQueue m_gcFile = null;
	
	private final RemoteServiceBinder.Stub binder = new RemoteServiceBinder.Stub() {
		
		@Override
		public void connectGc(BluetoothDevice device, int intervalSeconds) throws RemoteException {
			m_gcFile.open();
			m_gc.start(device, intervalSeconds);
		}
		
		@Override
		public void connectDrone(int intervalSeconds) throws RemoteException {
			m_gcFile.open();
			m_gcd.start(intervalSeconds);
		}

		@Override
		public void disconnectGc() throws RemoteException {
			m_gc.stop();
			m_gcd.stop();
			m_gcFile.close();
		}

		@Override
		public void getTodaysGcSnapShots() throws RemoteException {
			m_gcFile.getTodaysGcSnapShots();
		}

		@Override
		public boolean isAliveGc() throws RemoteException {
			return m_gc.isAlive() || m_gcd.isAlive();
		}

		@Override
		public void connectGps(BluetoothDevice device, boolean secure) throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.connectGps(),start");
			// A null device means the built-in GPS. Asking for it while Bluetooth GPS is alive, or
			// asking for Bluetooth while either built-in source is alive, queues a DeviceErrored
			// event and starts nothing.
			if ((device == null && m_btGps.isAlive()) || 
				(device != null && (m_iGps.isAlive() || m_iGpsNoNmea.isAlive()))) {
				EventQueue.add(EventData.createDeviceErrored(null, "既に他のGPSと接続しています。"));
			}
			else {
				if (device == null) {
					// For the built-in GPS, the NMEA or no-NMEA implementation is chosen from
					// SSG.IsGpsSupportedNmeaData().
					if (SSG.IsGpsSupportedNmeaData()) {
						m_gps = m_iGps;
					}
					else {
						m_gps = m_iGpsNoNmea;
					}
				}
				else {
					m_gps = m_btGps;
				}
				m_gps.start(device, secure);
				Log.v("GyoroRS", "RemoteServiceBinder.connectGps(),end");
			}
		}

		@Override
		public void disconnectGps() throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.disconnectGps(),start");
			m_gps.stop();
			m_gpsFile.close();
			Log.v("GyoroRS", "RemoteServiceBinder.disconnectGps(),end");
		}		
		
		@Override
		public void startTracking(int intervalSeconds) throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.startTracking(),start");
			// The log file is opened before tracking starts, so the first points the service task
			// writes have a file to go to.
			m_gpsFile.open();
			m_gps.startTracking(intervalSeconds);
			Log.v("GyoroRS", "RemoteServiceBinder.startTracking(),end");
		}
		
		@Override
		public void getCurrentGpsSnapShots() throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.getCurrentGpsSnapShots(),start");
			// When not tracking nothing is queued, so the client gets no GetCurrentGpsSnapShots
			// event at all.
			if (m_gps.isTracking()) {
				m_gpsFile.getCurrentGpsSnapShots();
				Log.v("GyoroRS", "RemoteServiceBinder.getCurrentGpsSnapShots(),end");
			}
		}

		@Override
		public void stopTracking() throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.stopTracking(),start");
			m_gps.stopTracking();
			m_gpsFile.close();
			Log.v("GyoroRS", "RemoteServiceBinder.stopTracking(),end");
		} 

		@Override
		public boolean isAliveGps() throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.isAliveGps(),start");
			boolean ret = m_gps.isAlive();
			Log.v("GyoroRS", "RemoteServiceBinder.isAliveGps(),end");
			return ret;
		}

		@Override
		public boolean isTracking() throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.isTracking(),start");
			boolean ret = m_gps.isTracking();
			Log.v("GyoroRS", "RemoteServiceBinder.isTracking(),end");
			return ret;
		} 

		@Override
		public void setEventListener(RemoteServiceEvent listener) throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.setEventListener(),start");
			// The same lock guards m_listeners in the broadcast, so registration never overlaps a
			// broadcast.
			m_lockListeners.lock();
			try {
				m_listeners.register(listener);
			} 
			finally {
				m_lockListeners.unlock();
			}		
			Log.v("GyoroRS", "RemoteServiceBinder.setEventListener(),end");
		}

		@Override
		public void removeEventListener(RemoteServiceEvent listener) throws RemoteException {
			Log.v("GyoroRS", "RemoteServiceBinder.removeEventListener(),start");
			m_lockListeners.lock();
			try {
				m_listeners.unregister(listener);
			} 
			finally {
				m_lockListeners.unlock();
			}		
			Log.v("GyoroRS", "RemoteServiceBinder.removeEventListener(),end");
		}

		@Override
		public void connectMeasureDevice(BluetoothDevice device, boolean secure) throws RemoteException {
			// A new device object is created only when none exists or the old one is no longer
			// alive; otherwise the call does nothing.
			if (m_measureDevice == null || !m_measureDevice.isAlive()) {
				m_measureDevice = new TruPulse360B();
				m_measureDevice.start(device, secure);
			}
		}

		@Override
		public void disconnectMeasureDevice() throws RemoteException {
			if (m_measureDevice != null) {
				m_measureDevice.stop();
			}
		}

		@Override
		public boolean isAliveMeasureDevice() throws RemoteException {
			return m_measureDevice != null ? m_measureDevice.isAlive() : false;
		}

		@Override
		public void setOutputStoragePath(String storagePath) throws RemoteException {
			SSG.setStoragePath(storagePath);
		}
		
	};

	/**
	 * Events taken from EventQueue during one run; cleared after the broadcast, so events from a
	 * run with no listeners are lost.
	 */
	ArrayList<EventData> m_events = new ArrayList<EventData>();
	
	private Runnable m_serviceTask = new Runnable() {
		@Override
		public void run() {
			if (m_isWorking.get()) {return;}
			try {
				m_isWorking.set(true);
				boolean isGc = false;
				GeigerSnapShot gcSnap = null;
				boolean isGps = false;
				GpsSnapShot gpsSnap = null;
				GpsSnapShot[] gpsSnaps = null;
				String[] gpsLogdata = null;
				MeasuredValues mdSnap = null;
				if (m_gps.isConnected()) {
					gpsSnap = m_gps.getSnapShot();
					if (gpsSnap != null) {
						isGps = true;
					}
					gpsLogdata = m_gps.getLoggingData();
					// Only points whose IsEnable() is true are written to the track log and passed
					// to listeners. The array is rebuilt from those points.
					if (m_gps.isTracking()) {
						ArrayList<GpsSnapShot> list = new ArrayList<GpsSnapShot>();
						gpsSnaps = m_gps.getTrackingSnapShots();
						if (gpsSnaps != null) {
							for (GpsSnapShot gss: gpsSnaps) {
								if (gss.IsEnable()) {
									m_gpsFile.write(gss.Position);
									list.add(gss);
								}
							}
							gpsSnaps = list.toArray(new GpsSnapShot[0]);
						}
					}
				}
				if (m_gc.isConnected()) {
					gcSnap = m_gc.getModifiedSnapShot();
					if (gcSnap != null) {
						isGc = true;
						// A Geiger reading takes the current GPS position when that fix is
						// enabled; otherwise its own coordinates are kept.
						if (gpsSnap != null && gpsSnap.IsEnable()) {
							gcSnap.Lon = gpsSnap.Position.X;
							gcSnap.Lat = gpsSnap.Position.Y;
						}
						m_gcFile.write(gcSnap);
					}
				}
				if (m_gcd.isConnected()) {
					// When both counters are connected, both readings are written, but the drone
					// reading replaces gcSnap, so listeners see only that one.
					gcSnap = m_gcd.getModifiedSnapShot();
					if (gcSnap != null) {
						isGc = true;
						m_gcFile.write(gcSnap);
					}
				}
				if (m_measureDevice != null && m_measureDevice.isConnected()) {
					mdSnap = m_measureDevice.getSnapShot();
				}
				m_lockListeners.lock();
				try {
					EventData event;
					// Empties EventQueue into m_events before the broadcast, so every listener in
					// this run gets the same set of events.
					do {
						event = EventQueue.poll();
						if (event != null) {
							m_events.add(event);
						}
					} while (event != null);
						
					int n = m_listeners.beginBroadcast();
					for (int i = 0; i < n; i++)
					{
						try
						{
							// For each listener, queued events other than disconnections are sent
							// first, then the values of this run, then DeviceDisconnected last. A
							// listener therefore gets this run's readings before it is told a
							// device has gone.
							for (EventData ev: m_events) {
								switch (ev.EventType) {
									case EventData.DeviceConnecting:
										m_listeners.getBroadcastItem(i).DeviceConnecting(ev.DeviceName);
										break;
									case EventData.DeviceConnected:
										m_listeners.getBroadcastItem(i).DeviceConnected(ev.DeviceName);
										Log.v("GyoroRS", "DeviceConnected");
										break;
									case EventData.DeviceErrored:
										m_listeners.getBroadcastItem(i).DeviceErrored(ev.Message, ev.DeviceName);
										break;
									case EventData.GetTodaysGcSnapShots:
										m_listeners.getBroadcastItem(i).GetTodaysSnapShots(ev.gcSnapShots);
										break;
									case EventData.StopTracking:
										m_listeners.getBroadcastItem(i).StopTracking(ev.Filename);				
										break;
									case EventData.GetCurrentGpsSnapShots:
										m_listeners.getBroadcastItem(i).GetCurrentGpsSnapShots(ev.Filename);				
										break;
								}
							}
							// Values are sent only when a GPS snapshot or a Geiger snapshot
							// exists.
							if (isGc || isGps) {
								m_listeners.getBroadcastItem(i).ValueChanged(gpsSnap, gpsSnaps, gpsLogdata, gcSnap);
							}
							if (mdSnap != null) {
								m_listeners.getBroadcastItem(i).ValueMeasured(mdSnap);
							}
							for (EventData ev: m_events) {
								switch (ev.EventType) {
									case EventData.DeviceDisconnected:
										m_listeners.getBroadcastItem(i).DeviceDisconnected(ev.DeviceName);
										break;
								}
							}
						}
						catch (RemoteException e)
						{
							// A RemoteException skips the rest of that listener's calls for this
							// run; the loop goes on with the next listener.
							LogEx.write(e);
						}
					}
					m_listeners.finishBroadcast();
					m_events.clear();
				}
				finally {
					m_lockListeners.unlock();
				}
			}
			catch (Exception e) {
		        // Any other exception ends this run after it is logged. The finally block clears
		        // m_isWorking so the next scheduled run can proceed.
		        Log.e("GyoroRS", "m_serviceTask.run()", e);
				LogEx.write(e);
			}
			finally {
				m_isWorking.set(false);
			}
		}
	};
	
	@Override
	public void onCreate() {
		Log.v("GyoroRS", "GyoroRemoteService.onCreate(),start");
		super.onCreate();
		
		ActiveContext = getApplicationContext();
		LogEx.setAppName(ActiveContext, "GyoroRS");
		m_gc.Service = this;
		m_btGps = new BluetoothGps();
		m_iGps = new InternalGps(getApplicationContext());
		m_iGpsNoNmea = new InternalGpsNoNmea(getApplicationContext());
		m_gps = m_btGps;
		// EventQueue must exist before the file queues are built, because their workers post to it
		// when a log is closed.
		EventQueue = new ConcurrentLinkedQueue<EventData>();
		m_gcFile = new GcFileQueue();
		m_gpsFile = new GpsFileQueue();
		
		// Runs the service task every SERVICE_TASK_INTERVAL milliseconds, starting at once, on the
		// scheduler's single thread.
		m_scheduler.scheduleAtFixedRate(m_serviceTask, 0, SERVICE_TASK_INTERVAL, TimeUnit.MILLISECONDS);

		Log.v("GyoroRS", "GyoroRemoteService.onCreate(),end");
		
        Notification nt = new Notification(
        	R.drawable.icon,
            "GyoroRS",
            System.currentTimeMillis()
        );
        Intent t_intent = new Intent(this, Target.class);
        t_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, t_intent, 0);
        nt.setLatestEventInfo(this, getString(R.string.app_name), "GyoroRS", intent);
        nt.flags = Notification.FLAG_ONGOING_EVENT;
        // Runs as a foreground service with an ongoing notification, and the partial wake lock
        // below keeps the CPU running while the screen is off.
        startForeground(1000, nt);

        if (m_wl == null) {
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        if (pm != null) {
	        	m_wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GyoroRS");
				m_wl.acquire();
	        }
        }
	    
	 }

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.v("GyoroRS", "GyoroRemoteService.onDestroy(),start");
		super.onDestroy();
		// Stopping the periodic task first means no further readings are sent to the file queues
		// while devices and files shut down.
		m_scheduler.shutdownNow();
		m_gc.stop();
		m_gcd.stop();
		if (m_measureDevice != null) {
			m_measureDevice.stop();
		}
		m_gps.stop();
		m_gps.stopTracking();
		// finish() lets each file queue close its open file on its own thread after it has written
		// the commands already queued.
		m_gcFile.finish();
		m_gpsFile.finish();
		Log.v("GyoroRS", "GyoroRemoteService.onDestroy(),end");
		stopForeground(true);

		//スリープ状態を解除
		if (m_wl != null) {
			m_wl.release();
			m_wl = null;
		}
	}
}
