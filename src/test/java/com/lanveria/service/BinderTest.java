/*
 * Drives every RemoteServiceBinder method and every RemoteServiceEvent callback through parcels
 * under Robolectric, then compares one ordered call log with the expected text. Both test stubs
 * record what they receive in m_calls, so a field that is lost or misordered in any parcel round
 * trip shows up as a mismatched string. setEventListener tests the other direction as well: the
 * service stub calls back on the listener it received, which sends a second transaction over the
 * event binder.
 */
package com.lanveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.IInterface;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSatelliteInfo;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Both binders as another process sees them: their queryLocalInterface hands back no Stub, so
 * asInterface gives the Proxy and every call is parcelled.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	
	/**
	 * Both stubs append here, so the final assertion also checks the order of calls across the two
	 * binders.
	 */
	private final List<String> m_calls = new ArrayList<String>();
	
	private static String text(GeigerSnapShot s) {
		// Prints every parcelled field, so comparing the text from both sides checks the whole
		// round trip.
		return s.IsValid + " " + s.GeigerCpm + " " + s.GeigerSv + " " + s.Warmup + " " + s.Battery + " " + s.UtcTimeTicks + " " + s.Lon + " " + s.Lat;
	}
	
	private static String text(GpsSnapShot s) {
		String text = s.GpsState + " " + s.Position.X + " " + s.Position.Y + " " + s.Position.H + " " + s.Position.PDOP + " "
				+ s.Position.SatN + " " + s.Position.getUtcTime().getTime();
		// Expects a non-null satellite array, which the test always sets.
		for (GpsSatelliteInfo i : s.SatelliteInfos) {
			text += " [" + i.Id + " " + i.Used + " " + i.Visible + " " + i.SNR + " " + i.Azimuth + " " + i.Elevation + "]";
		}
		return text;
	}
	
	private static String address(BluetoothDevice device) {
		// Devices are compared by address because the device that crosses the parcel is a new
		// object.
		return device != null ? device.getAddress() : null;
	}
	
	private final RemoteServiceEvent.Stub m_event = new RemoteServiceEvent.Stub() {
		// Returning null forces asInterface to build a Proxy, so callbacks are parcelled even
		// though everything runs in one process.
		public IInterface queryLocalInterface(String descriptor) { return null; }
		public void DeviceConnecting(String deviceName) { m_calls.add("DeviceConnecting " + deviceName); }
		public void DeviceConnected(String deviceName) { m_calls.add("DeviceConnected " + deviceName); }
		public void DeviceDisconnected(String deviceName) { m_calls.add("DeviceDisconnected " + deviceName); }
		public void DeviceErrored(String msg, String deviceName) { m_calls.add("DeviceErrored " + msg + " " + deviceName); }
		public void StopTracking(String filename) { m_calls.add("StopTracking " + filename); }
		public void GetCurrentGpsSnapShots(String filename) { m_calls.add("GetCurrentGpsSnapShots " + filename); }
		// Only the second element is logged, which shows that the array arrives with more than its
		// first element.
		public void GetTodaysSnapShots(GeigerSnapShot[] snaps) { m_calls.add("GetTodaysSnapShots " + text(snaps[1])); }
		public void ValueMeasured(MeasuredValues v) { m_calls.add("ValueMeasured " + v.HD + " " + v.AZ + " " + v.IC + " " + v.SD + " " + v.HT + " " + v.UtcTimeTicks); }
		public void ValueChanged(GpsSnapShot gpsSnap, GpsSnapShot[] gpsSnaps, String[] gpsLogdata, GeigerSnapShot gcSnap) {
			// gpsSnaps is joined by string concatenation, so a null array shows up as the text
			// null.
			m_calls.add("ValueChanged " + text(gpsSnap) + " " + gpsSnaps + " " + Arrays.toString(gpsLogdata) + " " + text(gcSnap));
		}
	};
	
	private final RemoteServiceBinder.Stub m_binder = new RemoteServiceBinder.Stub() {
		// Returns null for the same reason as the event stub, so every service call goes through
		// Proxy and onTransact.
		public IInterface queryLocalInterface(String descriptor) { return null; }
		public void connectGc(BluetoothDevice device, int interval) { m_calls.add("connectGc " + address(device) + " " + interval); }
		public void connectDrone(int interval) { m_calls.add("connectDrone " + interval); }
		public void disconnectGc() { m_calls.add("disconnectGc"); }
		public void getTodaysGcSnapShots() { m_calls.add("getTodaysGcSnapShots"); }
		// The fixed results true, false and true let the assertions catch a lost or inverted reply
		// int.
		public boolean isAliveGc() { return true; }
		public void connectGps(BluetoothDevice device, boolean secure) { m_calls.add("connectGps " + address(device) + " " + secure); }
		public void disconnectGps() { m_calls.add("disconnectGps"); }
		public void startTracking(int interval) { m_calls.add("startTracking " + interval); }
		public void getCurrentGpsSnapShots() { m_calls.add("getCurrentGpsSnapShots"); }
		public void stopTracking() { m_calls.add("stopTracking"); }
		public boolean isAliveGps() { return false; }
		public boolean isTracking() { return true; }
		public void connectMeasureDevice(BluetoothDevice device, boolean secure) { m_calls.add("connectMeasureDevice " + address(device) + " " + secure); }
		public void disconnectMeasureDevice() { m_calls.add("disconnectMeasureDevice"); }
		public boolean isAliveMeasureDevice() { return true; }
		public void setOutputStoragePath(String path) { m_calls.add("setOutputStoragePath " + path); }
		// True only when the binder read back is the same object as m_event.
		public void removeEventListener(RemoteServiceEvent listener) { m_calls.add("removeEventListener " + (listener.asBinder() == m_event)); }
		public void setEventListener(RemoteServiceEvent listener) throws android.os.RemoteException {
			// Calls back while the service call is still running, so this entry lands before the
			// removeEventListener entry in the log.
			listener.DeviceConnected("from the service");
		}
	};
	
	@Test
	public void callsAndValuesCrossBothBinders() throws Exception {
		// service is a Proxy, so each call below goes through a parcel and m_binder.onTransact.
		RemoteServiceBinder service = RemoteServiceBinder.Stub.asInterface(m_binder);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		service.setOutputStoragePath("/logs");
		service.connectGps(device, true);
		// A null device takes the 0-flag path of obtain and readDevice, and is logged as null.
		service.connectGps(null, false);
		service.startTracking(5);
		service.getCurrentGpsSnapShots();
		service.stopTracking();
		service.disconnectGps();
		service.connectGc(device, 1000);
		service.connectDrone(2000);
		service.getTodaysGcSnapShots();
		service.disconnectGc();
		service.connectMeasureDevice(device, false);
		service.disconnectMeasureDevice();
		// Produces the DeviceConnected entry rather than an entry of its own, since the service
		// stub only calls back.
		service.setEventListener(m_event);
		service.removeEventListener(m_event);
		assertTrue(service.isAliveGc() && service.isTracking() && service.isAliveMeasureDevice());
		assertFalse(service.isAliveGps());
		
		// Switches to the event direction: listener is a Proxy to m_event.
		RemoteServiceEvent listener = RemoteServiceEvent.Stub.asInterface(m_event);
		GpsSnapShot gps = new GpsSnapShot();
		gps.GpsState = 2;
		gps.Position.X = 503134.068;
		// A negative latitude checks that the sign survives the double round trip.
		gps.Position.Y = -128407.404;
		gps.Position.H = 40.5;
		gps.Position.PDOP = 1.8;
		gps.Position.SatN = 3;
		// A fixed time makes the expected text deterministic, and the parcel must keep its
		// milliseconds exactly.
		gps.Position.setUtcTime(new Date(1234567890000L));
		GpsSatelliteInfo sat = new GpsSatelliteInfo(9);
		sat.Used = true;
		sat.Visible = true;
		sat.SNR = 40;
		sat.Azimuth = 300;
		sat.Elevation = 60;
		gps.SatelliteInfos = new GpsSatelliteInfo[] {sat};
		GeigerSnapShot gc = new GeigerSnapShot(true, 120, 0.8, 1, 85, new Date(1234567890000L), 503134.068, 128407.404);
		MeasuredValues md = new MeasuredValues();
		md.HD = 1;
		md.AZ = 2;
		md.IC = 3;
		md.SD = 4;
		md.HT = 5;
		// The time is not fixed, so the expected string below reads md.UtcTimeTicks back instead
		// of using a literal.
		md.updateTime();
		listener.DeviceConnecting("a");
		listener.DeviceDisconnected("b");
		listener.DeviceErrored("c", "d");
		// The expected text requires the null array to arrive as null and the one-string array to
		// arrive intact.
		listener.ValueChanged(gps, null, new String[] {"$GPGGA"}, gc);
		listener.ValueMeasured(md);
		listener.GetTodaysSnapShots(new GeigerSnapShot[] {gc, gc});
		listener.StopTracking("e");
		listener.GetCurrentGpsSnapShots("f");
		// Entries from both binders must appear in the exact order of the calls, with the callback
		// from setEventListener placed between the two listener calls.
		assertEquals(Arrays.asList("setOutputStoragePath /logs", "connectGps 00:11:22:33:44:55 true", "connectGps null false",
				"startTracking 5", "getCurrentGpsSnapShots", "stopTracking", "disconnectGps", "connectGc 00:11:22:33:44:55 1000",
				"connectDrone 2000", "getTodaysGcSnapShots", "disconnectGc", "connectMeasureDevice 00:11:22:33:44:55 false",
				"disconnectMeasureDevice", "DeviceConnected from the service", "removeEventListener true",
				"DeviceConnecting a", "DeviceDisconnected b", "DeviceErrored c d",
				"ValueChanged " + text(gps) + " null [$GPGGA] " + text(gc),
				"ValueMeasured 1.0 2.0 3.0 4.0 5.0 " + md.UtcTimeTicks, "GetTodaysSnapShots " + text(gc),
				"StopTracking e", "GetCurrentGpsSnapShots f"), m_calls);
	}
}
