/*
 * Checks the service's GPS paths: a Bluetooth receiver fed NMEA through its socket, the platform
 * GPS through the shadow LocationManager, and tracking that writes fixes to point shapefiles.
 * Positions come back in arc-seconds, so GGA's 3540.1234 N becomes 35 × 3600 + 40.1234 × 60 =
 * 128407.404 and 13945.5678 E becomes 503134.068. South and west make these values negative. Only
 * one GPS may be connected at a time, and tracking results are read from the file names that the
 * listener records for StopTracking and GetCurrentGpsSnapShots.
 */
package com.lanveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import com.lanveria.gis.dataconvert.gps.GpsSatelliteInfo;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class GpsTest extends ServiceTestBase {
	
	private LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Feeds a fix a second until the listener has the given number of tracking snapshots, then
	 * waits until the last ones have passed the service.
	 */
	private void feedFixes(BluetoothGps gps, int count) throws Exception {
		// Feeds up to 15 fixes 1.1 s apart and stops as soon as enough tracking snapshots have
		// arrived; the final 2.5 s lets the last of them reach the listener.
		for (int n = 0; n < 15 && m_tracks.size() < count; n++) {
			feed(gps, GGA + "\r\n");
			Thread.sleep(1100);
		}
		Thread.sleep(2500);
	}
	
	/**
	 * Returns the text after the prefix of the last event that starts with it, or null if no event
	 * does.
	 */
	private String lastEvent(String prefix) {
		String last = null;
		for (String e : m_events) {
			last = e.startsWith(prefix) ? e.substring(prefix.length()) : last;
		}
		return last;
	}
	
	@Test
	public void bluetoothGpsGivesPositionStateAndSatellites() throws Exception {
		BluetoothGps gps = connectBluetoothGps();
		// The Bluetooth GPS must open an authenticated socket.
		assertTrue("secure link", (Boolean) field(field(gps, "m_socket"), "mAuth"));
		String gga = nmea("GPGGA,012345.00,3540.1234,S,13945.5678,W,1,03,0.9,40.5,M,39.4,M,,");
		feed(gps, gga + "\r\n" + nmea("GPGSV,1,1,03,04,45,120,38,05,30,200,35,09,60,300,40") + "\r\n"
				+ nmea("GPGSA,A,3,04,05,09,,,,,,,,,,1.8,1.0,1.5") + "\r\n");
		// SatN reaching 3 shows that the GSV and GSA lines have been parsed along with the GGA.
		waitFor(() -> m_gpsSnap != null && m_gpsSnap.Position.SatN == 3);
		assertEquals(-128407.404, m_gpsSnap.Position.Y, 1e-6);
		assertEquals(-503134.068, m_gpsSnap.Position.X, 1e-6);
		assertEquals(40.5, m_gpsSnap.Position.H, 0);
		// PDOP comes from the GSA line, which also lists all three GSV satellites as used.
		assertEquals(1.8, m_gpsSnap.Position.PDOP, 0);
		assertEquals(1, m_gpsSnap.GpsState);
		assertEquals(3, m_gpsSnap.SatelliteInfos.length);
		for (GpsSatelliteInfo info : m_gpsSnap.SatelliteInfos) {
			assertTrue(info.Used && info.Visible);
			if (info.Id == 9) {
				assertEquals(60, info.Elevation);
				assertEquals(300, info.Azimuth);
				assertEquals(40, info.SNR);
			}
		}
		assertTrue(m_nmea.contains(gga));
		assertTrue(m_events.contains("DeviceConnecting GPS"));
		assertTrue(m_service.isAliveGps());
		m_service.disconnectGps();
		waitFor(() -> m_events.contains("DeviceDisconnected GPS"));
		assertFalse(m_service.isAliveGps());
	}
	
	@Test
	public void nmeaWithWrongChecksumIsDroppedAndDifferentialFixGivesState2() throws Exception {
		BluetoothGps gps = new BluetoothGps();
		gps.parseNmeaData(nmea("GPGGA,123456.00,3540.1234,N,13945.5678,E,2,08,0.9,40.5,M,39.4,M,,"));
		// The latitude is changed but the checksum is kept, so this sentence must be dropped and
		// the first fix's position must remain.
		gps.parseNmeaData(GGA.replace("3540.1234", "3600.0000"));
		GpsSnapShot snap = gps.getSnapShot();
		// GGA quality 2 gives GpsState 2.
		assertEquals(2, snap.GpsState);
		assertEquals(128407.404, snap.Position.Y, 1e-6);
	}
	
	@Test
	public void internalGpsParsesTheNmeaThePlatformGives() throws Exception {
		// A null device with false selects the platform GPS, whose NMEA listener is the first one
		// registered with the LocationManager.
		m_service.connectGps(null, false);
		waitFor(() -> m_events.contains("DeviceConnected null"));
		GpsStatus.NmeaListener gps = (GpsStatus.NmeaListener) shadowOf(locationManager()).getLocationUpdateListeners().get(0);
		gps.onNmeaReceived(System.currentTimeMillis(), GGA + "\r\n");
		waitFor(() -> m_gpsSnap != null && m_gpsSnap.IsEnable());
		assertEquals(128407.404, m_gpsSnap.Position.Y, 1e-6);
		assertEquals(503134.068, m_gpsSnap.Position.X, 1e-6);
		assertTrue(m_nmea.contains(GGA));
	}
	
	@Test
	public void internalGpsWithoutNmeaTakesLocationFixes() throws Exception {
		// With this build model the service takes Location fixes instead of NMEA; 35.5° and
		// 139.75° become 127800 and 503100 arc-seconds.
		ShadowBuild.setModel("JT-H580VT");
		m_service.connectGps(null, false);
		waitFor(() -> m_events.contains("DeviceConnected null"));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.75);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		waitFor(() -> m_gpsSnap != null && m_gpsSnap.IsEnable());
		assertEquals(127800, m_gpsSnap.Position.Y, 1e-6);
		assertEquals(503100, m_gpsSnap.Position.X, 1e-6);
		// A Bluetooth GPS is refused with an error while the platform GPS is alive.
		m_service.connectGps(bondedDevice("00:11:22:33:44:55", "GPS"), true);
		waitFor(() -> m_events.contains("DeviceErrored null 既に他のGPSと接続しています。"));
	}
	
	@Test
	public void bluetoothGpsIsRefusedWhileTheInternalOneIsAlive() throws Exception {
		m_service.connectGps(null, false);
		m_service.connectGps(bondedDevice("00:11:22:33:44:55", "GPS"), true);
		waitFor(() -> m_events.contains("DeviceErrored null 既に他のGPSと接続しています。"));
		// Gives a refused connection time to show whether it went ahead anyway.
		Thread.sleep(1500);
		assertFalse(m_events.contains("DeviceConnecting GPS"));
	}
	
	@Test
	public void trackingWritesTheFixesToAShapefile() throws Exception {
		BluetoothGps gps = connectBluetoothGps();
		m_service.startTracking(1000);
		feedFixes(gps, 2);
		assertTrue(m_service.isTracking());
		m_service.stopTracking();
		waitFor(() -> lastEvent("StopTracking ") != null);
		assertFalse(m_service.isTracking());
		double[][] pts = points(lastEvent("StopTracking "));
		// Each tracking snapshot the listener got appears as one point in the file, in order, with
		// X before Y.
		assertEquals(m_tracks.size(), pts.length);
		assertEquals(503134.068 / 3600, pts[0][0], 1e-9);
		assertEquals(128407.404 / 3600, pts[0][1], 1e-9);
	}
	
	@Test
	public void currentSnapShotsAreCopiedAndTheTrackGoesOn() throws Exception {
		BluetoothGps gps = connectBluetoothGps();
		m_service.startTracking(1000);
		feedFixes(gps, 2);
		int count = m_tracks.size();
		m_service.getCurrentGpsSnapShots();
		waitFor(() -> lastEvent("GetCurrentGpsSnapShots ") != null);
		String copy = lastEvent("GetCurrentGpsSnapShots ");
		// The copy is written under a Tmp folder and holds the points received so far.
		assertTrue(copy.contains("/Tmp/"));
		assertEquals(count, points(copy).length);
		// The track's file name has already been reported under StopTracking, and it must be
		// reported again when tracking stops, by then holding every snapshot, including those fed
		// after the copy.
		String track = lastEvent("StopTracking ");
		feedFixes(gps, count + 1);
		m_service.stopTracking();
		waitFor(() -> m_events.indexOf("StopTracking " + track) != m_events.lastIndexOf("StopTracking " + track));
		assertEquals(m_tracks.size(), points(track).length);
	}
}
