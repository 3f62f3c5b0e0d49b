/*
 * Shared set-up for the service tests: each test gets a freshly created and bound
 * GyoroRemoteService that writes into its own temporary folder. A listener keeps the callbacks in
 * thread-safe lists and volatile fields for the tests to poll. Helpers fake the outside world
 * through Robolectric shadows, reach private fields by reflection, and read shapefiles back.
 * Device helpers expect the order bind, connect, wait for the connected event, then feed.
 */
package com.lanveria.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts GyoroRemoteService as the host does, binds it, points its logs at a temporary folder and
 * records what its listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	
	/** A fix at 35°40.1234'N 139°45.5678'E; in arc-seconds Y 128407.404, X 503134.068. */
	protected static final String GGA = nmea("GPGGA,123456.00,3540.1234,N,13945.5678,E,1,08,0.9,40.5,M,39.4,M,,");
	
	/**
	 * A new folder for each test, deleted afterwards, so find sees only this test's files.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	
	protected ServiceController<GyoroRemoteService> m_controller;
	protected RemoteServiceBinder m_service;
	/**
	 * Copy-on-write lists, because callbacks add to them on other threads while tests iterate
	 * them.
	 */
	protected final List<String> m_events = new CopyOnWriteArrayList<String>();
	protected final List<GpsSnapShot> m_tracks = new CopyOnWriteArrayList<GpsSnapShot>();
	protected final List<String> m_nmea = new CopyOnWriteArrayList<String>();
	protected final List<GeigerSnapShot> m_gcSnaps = new CopyOnWriteArrayList<GeigerSnapShot>();
	protected volatile GpsSnapShot m_gpsSnap = null;
	protected volatile MeasuredValues m_measured = null;
	protected volatile GeigerSnapShot[] m_todays = null;
	
	protected final RemoteServiceEvent.Stub m_listener = new RemoteServiceEvent.Stub() {
		public void DeviceConnecting(String deviceName) { m_events.add("DeviceConnecting " + deviceName); }
		public void DeviceConnected(String deviceName) { m_events.add("DeviceConnected " + deviceName); }
		public void DeviceDisconnected(String deviceName) { m_events.add("DeviceDisconnected " + deviceName); }
		public void DeviceErrored(String msg, String deviceName) { m_events.add("DeviceErrored " + deviceName + " " + msg); }
		public void StopTracking(String filename) { m_events.add("StopTracking " + filename); }
		public void GetCurrentGpsSnapShots(String filename) { m_events.add("GetCurrentGpsSnapShots " + filename); }
		public void GetTodaysSnapShots(GeigerSnapShot[] snaps) { m_todays = snaps; }
		public void ValueMeasured(MeasuredValues values) { m_measured = values; }
		public void ValueChanged(GpsSnapShot gpsSnap, GpsSnapShot[] gpsSnaps, String[] gpsLogdata, GeigerSnapShot gcSnap) {
			// Keeps the last non-null fix, while tracks and NMEA lines accumulate across calls.
			m_gpsSnap = gpsSnap != null ? gpsSnap : m_gpsSnap;
			m_tracks.addAll(Arrays.asList(gpsSnaps != null ? gpsSnaps : new GpsSnapShot[0]));
			m_nmea.addAll(Arrays.asList(gpsLogdata != null ? gpsLogdata : new String[0]));
			if (gcSnap != null) {
				m_gcSnaps.add(gcSnap);
			}
		}
	};
	
	@Before
	public void bind() throws Exception {
		m_controller = Robolectric.buildService(GyoroRemoteService.class).create();
		m_service = RemoteServiceBinder.Stub.asInterface(m_controller.get().onBind(null));
		// Set right after binding, before any test connects a device.
		m_service.setOutputStoragePath(m_folder.getRoot().getPath());
		m_service.setEventListener(m_listener);
	}
	
	@After
	public void destroy() {
		m_controller.destroy();
	}
	
	/**
	 * Appends the NMEA checksum: the XOR of every character of the body, written as two upper-case
	 * hex digits after an asterisk.
	 */
	protected static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return "$" + body + String.format("*%02X", sum);
	}
	
	/**
	 * Polls for up to 15 s, running the main looper's posted work in between.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with "timed out" after 15 s; idling the main looper between checks runs the work
		// the service posted there.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
	
	protected static BluetoothDevice bondedDevice(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setName(name);
		return device;
	}
	
	protected static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses to reach a private field; a name found nowhere ends in a
		// NullPointerException once the walk passes Object.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e) {
			}
		}
	}
	
	/**
	 * Writes text into the Bluetooth socket that a device reader holds, as the device sends it.
	 */
	protected static void feed(Object reader, String text) throws Exception {
		// Works only once the reader holds a socket in m_socket, that is, after it has connected.
		shadowOf((BluetoothSocket) field(reader, "m_socket")).getInputStreamFeeder().write(text.getBytes());
	}
	
	protected BluetoothGps connectBluetoothGps() throws Exception {
		m_service.connectGps(bondedDevice("00:11:22:33:44:55", "GPS"), true);
		waitFor(() -> m_events.contains("DeviceConnected GPS"));
		// Returns the reader the service keeps in m_btGps, so that feed can reach its socket.
		return (BluetoothGps) field(m_controller.get(), "m_btGps");
	}
	
	protected File find(String suffix) throws Exception {
		// Returns the first file with that suffix anywhere under the temporary folder, or null.
		return Files.walk(m_folder.getRoot().toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(suffix)).findFirst().orElse(null);
	}
	
	/**
	 * The points of a closed point shapefile as {X, Y} pairs in degrees.
	 */
	protected static double[][] points(String shp) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(shp, "r")) {
			byte[] b = new byte[(int) f.length()];
			f.readFully(b);
			ByteBuffer buf = ByteBuffer.wrap(b);
			// After the 100-byte header each point record is 28 bytes: an 8-byte record header, a
			// 4-byte shape type, then X and Y as little-endian doubles at offsets 12 and 20.
			double[][] pts = new double[(b.length - 100) / 28][];
			for (int n = 0; n < pts.length; n++) {
				buf.order(ByteOrder.LITTLE_ENDIAN);
				pts[n] = new double[] {buf.getDouble(100 + n * 28 + 12), buf.getDouble(100 + n * 28 + 20)};
			}
			// The file length at byte 24 is a big-endian count of 16-bit words, so doubling it
			// must give the byte count; for example, 64 words for a 128-byte, one-point file.
			assertTrue("header length", buf.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2 == b.length);
			return pts;
		}
	}
}
