/*
 * Runs the service as a client would and prints each listener callback to standard output instead
 * of asserting. Three datagrams, each with a fresh GGA fix and a count, go to loopback port 12345.
 * m_lastCpm is written by the listener's thread and read by the test's thread, telling the sender
 * when each datagram has been read; -2 marks that the day's readings have arrived.
 */
package com.lanveria.service;

import android.os.RemoteException;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * The client app's part, with Robolectric as the Android host: binds the service, connects the
 * drone, plays it with datagrams on loopback and prints every callback. Run it with
 * mvn -q test -Dtest=GyoroRemoteServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class GyoroRemoteServiceExample {
	
	/**
	 * Holds -1 before any reading, -2 once GetTodaysSnapShots has run, and otherwise the last
	 * count received.
	 */
	private volatile int m_lastCpm = -1;
	
	private final RemoteServiceEvent.Stub m_listener = new RemoteServiceEvent.Stub() {
		public void DeviceConnecting(String deviceName) { System.out.println("DeviceConnecting " + deviceName); }
		public void DeviceConnected(String deviceName) { System.out.println("DeviceConnected " + deviceName); }
		public void DeviceDisconnected(String deviceName) { System.out.println("DeviceDisconnected " + deviceName); }
		public void DeviceErrored(String msg, String deviceName) { System.out.println("DeviceErrored " + deviceName + ": " + msg); }
		public void ValueMeasured(MeasuredValues v) { System.out.println("ValueMeasured HD=" + v.HD + " HT=" + v.HT); }
		public void StopTracking(String filename) { System.out.println("StopTracking " + filename); }
		public void GetCurrentGpsSnapShots(String filename) { System.out.println("GetCurrentGpsSnapShots " + filename); }
		public void ValueChanged(GpsSnapShot gpsSnap, GpsSnapShot[] gpsSnaps, String[] gpsLogdata, GeigerSnapShot gc) {
			System.out.println("ValueChanged " + print(gc));
			m_lastCpm = gc.GeigerCpm;
		}
		public void GetTodaysSnapShots(GeigerSnapShot[] snaps) {
			System.out.println("GetTodaysSnapShots " + snaps.length + " readings");
			for (GeigerSnapShot gc : snaps) {
				System.out.println("  " + print(gc));
			}
			m_lastCpm = -2;
		}
	};
	
	/**
	 * The time is shown in the local zone; lon and lat get a seconds mark because they are
	 * arc-seconds.
	 */
	private static String print(GeigerSnapShot gc) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		return "cpm=" + gc.GeigerCpm + " sv=" + gc.GeigerSv + " warmup=" + gc.Warmup + " utc=" + f.format(new Date(gc.UtcTimeTicks))
				+ " lon=" + gc.Lon + "\" lat=" + gc.Lat + "\"";
	}
	
	/**
	 * Polls every 50 ms without running the main looper and returns whether the value was seen
	 * before the deadline; a 0 ms wait is a single check.
	 */
	private boolean waitFor(int cpm, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (m_lastCpm != cpm && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return m_lastCpm == cpm;
	}
	
	@Test
	public void run() throws Exception {
		ServiceController<GyoroRemoteService> controller = Robolectric.buildService(GyoroRemoteService.class).create();
		RemoteServiceBinder service = RemoteServiceBinder.Stub.asInterface(controller.get().onBind(null));
		service.setOutputStoragePath(new File("target/example-logs").getAbsolutePath());
		service.setEventListener(m_listener);
		service.connectDrone(1000);
		
		// GGA times are the current UTC time.
		SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		DatagramSocket socket = new DatagramSocket();
		int[] cpms = {120, 95, 143};
		for (int n = 0; n < cpms.length; n++) {
			// 35°40.1234'N 139°45.5678'E, a little further east each time.
			String text = ServiceTestBase.nmea("GPGGA," + utc.format(new Date()) + ",3540.1234,N,1394" + (5 + n) + ".5678,E,1,08,0.9,40.5,M,39.4,M,,") + "\n"
					+ "$GMCPM," + cpms[n] + ",1,85\n";
			byte[] bytes = text.getBytes();
			// The drone's socket is bound only while it waits, so a datagram is sent again until it is read.
			for (int tries = 0; tries < 10 && !waitFor(cpms[n], tries == 0 ? 0 : 2000); tries++) {
				// The first pass sends at once, and each later pass first waits up to 2 s for the
				// previous send to be read, so there are at most 10 sends per count.
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 12345));
			}
		}
		socket.close();
		// Waits up to 5 s for the day's listing, then disconnects the counter and gives it a
		// moment before destroying the service.
		service.getTodaysGcSnapShots();
		waitFor(-2, 5000);
		service.disconnectGc();
		Thread.sleep(1500);
		controller.destroy();
	}
}
