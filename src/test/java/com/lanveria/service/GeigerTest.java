/*
 * Drives the service's Geiger counter paths end to end: a BLE counter through Robolectric's GATT
 * shadow, a drone sending UDP datagrams on loopback port 12345, a Bluetooth serial counter, and
 * the log queue that stores and returns the day's readings. Readings reach the tests only through
 * the base class's listener, which appends each non-null Geiger snapshot to m_gcSnaps, and reading
 * looks one up by its count. Where a test checks position, a Bluetooth GPS fix has to come first,
 * because each reading is stamped with the current fix. Log files land in the base class's
 * temporary folder and are read back with find and points.
 */
package com.lanveria.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class GeigerTest extends ServiceTestBase {
	
	/**
	 * Searches the snapshots received so far in order and returns the first with that count, or
	 * null when none has arrived yet; the polling loops depend on that null.
	 */
	private GeigerSnapShot reading(int cpm) {
		for (GeigerSnapShot snap : m_gcSnaps) {
			if (snap.GeigerCpm == cpm) {
				return snap;
			}
		}
		return null;
	}
	
	/**
	 * Gives the Bluetooth GPS a fix, connects the BLE counter through GATT and notifies one
	 * reading; returns it as the listener got it.
	 */
	private GeigerSnapShot bleReading(BluetoothDevice device) throws Exception {
		// The fix must be in place before the reading, so that the reading carries 128407.404 and
		// 503134.068 arc-seconds.
		feed(connectBluetoothGps(), GGA + "\r\n");
		waitFor(() -> m_gpsSnap != null && m_gpsSnap.IsEnable());
		m_service.connectGc(device, 1000);
		waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The shadow GATT exposes only what is added here, so the service has to find this service
		// and its notify characteristic by these UUIDs.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("2347f100-5914-15f1-9940-000feac29048"), 0);
		BluetoothGattCharacteristic sensor = new BluetoothGattCharacteristic(UUID.fromString("2347f102-5914-15f1-9940-000feac29048"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		sensor.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(sensor);
		shadowOf(gatt).addDiscoverableService(service);
		// The pause comes before the count is asserted, so it checks that no second GATT is opened
		// during that time.
		Thread.sleep(2500);
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		waitFor(() -> m_events.contains("DeviceConnected SensorTag"));
		// Connecting must already have written ENABLE_NOTIFICATION_VALUE to the descriptor before
		// any value is pushed.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.getDescriptors().get(0).getValue());
		sensor.setValue("CPM,120,1,85\r\n".getBytes());
		// Calls the service's own GATT callback directly, as a notification of the new value
		// would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, sensor);
		waitFor(() -> reading(120) != null);
		return reading(120);
	}
	
	@Test
	public void bleCounterReadingIsStampedAndLogged() throws Exception {
		BluetoothDevice device = bondedDevice("00:11:22:33:44:66", "SensorTag");
		GeigerSnapShot snap = bleReading(device);
		// In these tests GeigerSv is the count divided by 150: 120 gives 0.8, 150 gives 1.0, 45
		// gives 0.3.
		assertEquals(0.8, snap.GeigerSv, 1e-9);
		assertEquals(503134.068, snap.Lon, 1e-6);
		assertEquals(128407.404, snap.Lat, 1e-6);
		assertTrue(m_service.isAliveGc());
		m_service.disconnectGc();
		// 128 bytes is the 100-byte shapefile header plus one 28-byte point record, so the wait
		// ends only once the single reading has been written.
		waitFor(() -> m_events.contains("DeviceDisconnected SensorTag") && find(".shp") != null && find(".shp").length() == 128);
		assertFalse(m_service.isAliveGc());
		double[][] pts = points(find(".shp").getPath());
		// Shapefile X is in degrees: 503134.068 arc-seconds / 3600.
		assertEquals(503134.068 / 3600, pts[0][0], 1e-9);
		String csv = new String(Files.readAllBytes(find(".txt").toPath()));
		// The text log holds latitude before longitude, both in degrees, then the count, Sv to two
		// places, and the last two fields as the counter sent them.
		assertTrue(csv.contains(",WGS84(Degree)," + 128407.404 / 3600 + "," + 503134.068 / 3600 + ",120,0.80,1,85\r\n"));
	}
	
	@Test
	public void todaysReadingsComeBackAsSaved() throws Exception {
		GeigerSnapShot snap = bleReading(bondedDevice("00:11:22:33:44:66", "SensorTag"));
		m_service.getTodaysGcSnapShots();
		waitFor(() -> m_todays != null);
		assertEquals(1, m_todays.length);
		assertEquals(120, m_todays[0].GeigerCpm);
		assertEquals(0.8, m_todays[0].GeigerSv, 0);
		// Saved times come back truncated to whole seconds; for example, 1234567 ms gives 1234000.
		assertEquals(snap.UtcTimeTicks / 1000 * 1000, m_todays[0].UtcTimeTicks);
		assertEquals(snap.Lon, m_todays[0].Lon, 1e-6);
		assertEquals(snap.Lat, m_todays[0].Lat, 1e-6);
	}
	
	@Test
	public void todaysReadingsWithoutALogAreEmpty() throws Exception {
		// Nothing has been logged in this fresh folder, so the reply must be an empty array; a
		// null reply would keep waitFor polling until it times out.
		m_service.getTodaysGcSnapShots();
		waitFor(() -> m_todays != null);
		assertEquals(0, m_todays.length);
	}
	
	@Test
	public void readingsWarmingUpAreNotLoggedAndNoonReadsBackAsNoon() throws Exception {
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 34);
		noon.set(Calendar.SECOND, 56);
		noon.set(Calendar.MILLISECOND, 0);
		Date time = noon.getTime();
		// The queue is used here without the service, and opening it again after a close must
		// still work.
		GcFileQueue queue = new GcFileQueue();
		queue.open();
		queue.close();
		queue.open();
		// The snapshot with 0 in the fourth argument is left out of the day's readings, and only
		// the one with count 60 comes back.
		queue.write(new GeigerSnapShot(true, 30, 0.2, 0, 85, time, 0, 0));
		queue.write(new GeigerSnapShot(true, 60, 0.4, 1, 85, time, 0, 0));
		queue.getTodaysGcSnapShots();
		queue.finish();
		waitFor(() -> m_todays != null);
		assertEquals(1, m_todays.length);
		assertEquals(60, m_todays[0].GeigerCpm);
		// 12:34:56 must come back with exactly the millisecond value it was written with.
		assertEquals(time.getTime(), m_todays[0].UtcTimeTicks);
		// Reading back must not log any error under the service's tag.
		assertTrue(ShadowLog.getLogsForTag("GyoroRS").stream().noneMatch(log -> log.type == Log.ERROR));
	}
	
	@Test
	public void droneDatagramGivesCountAndPosition() throws Exception {
		m_service.connectDrone(1000);
		// A single datagram carries both a fix and a count line, so the reading is stamped with
		// that fix.
		byte[] bytes = (GGA + "\n$GMCPM,150,1,85\n").getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			// The drone reads only while its socket is bound, so the datagram is sent again every
			// 1.5 s, up to 10 times, until count 150 shows up.
			for (int n = 0; n < 10 && reading(150) == null; n++) {
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 12345));
				Thread.sleep(1500);
			}
		}
		GeigerSnapShot snap = reading(150);
		assertEquals(1.0, snap.GeigerSv, 1e-9);
		assertEquals(503134.068, snap.Lon, 1e-6);
		assertEquals(128407.404, snap.Lat, 1e-6);
		assertTrue(m_events.contains("DeviceConnecting AirDrone"));
		m_service.disconnectGc();
		waitFor(() -> m_events.contains("DeviceDisconnected AirDrone"));
	}
	
	@Test
	public void droneRepeatsNoReadingWhileItsPortIsTaken() throws Exception {
		m_service.connectDrone(3000);
		byte[] bytes = "$GMCPM,150,1,85\n".getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			// Sends every 250 ms, up to 40 times, stopping at the first reading with count 150.
			for (int n = 0; n < 40 && reading(150) == null; n++) {
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 12345));
				Thread.sleep(250);
			}
		}
		// Holding port 12345 for 4 s keeps the drone from binding it for longer than one 3 s
		// interval, and during that time the last count must not be reported again.
		try (DatagramSocket port = new DatagramSocket(12345)) {
			Thread.sleep(4000);
		}
		assertEquals(1, m_gcSnaps.stream().filter(snap -> snap.GeigerCpm == 150).count());
	}
	
	@Test
	public void destroyStopsTheDroneAndTheRangefinder() throws Exception {
		m_service.connectDrone(1000);
		m_service.connectMeasureDevice(bondedDevice("00:11:22:33:44:88", "TP360B"), false);
		MeasureDevice device = (MeasureDevice) field(m_controller.get(), "m_measureDevice");
		Thread.sleep(1500);
		m_controller.destroy();
		assertFalse(device.isAlive());
		// Binding 12345 succeeds only after the drone has released the port, so this poll ends
		// once the drone has stopped.
		waitFor(() -> {
			try (DatagramSocket port = new DatagramSocket(12345)) {
				return true;
			}
			catch (SocketException e) {
				return false;
			}
		});
	}
	
	@Test
	public void serialCounterReadsGmcpmLines() throws Exception {
		BluetoothDevice device = bondedDevice("00:11:22:33:44:77", "GMC");
		// With the adapter off, start must report an error event and then connect once the adapter
		// is turned back on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		GeigerCounter counter = new GeigerCounter();
		counter.start(device, 1000);
		waitFor(() -> m_events.contains("DeviceErrored GMC Bluetooth is not enable."));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		waitFor(() -> counter.isConnected());
		// A half line with no line end stays in m_buff, waiting for the rest.
		feed(counter, "$GMCPM,99");
		waitFor(() -> !"".equals(field(counter, "m_buff")));
		// After a stop and a fresh start, a complete line must give count 45, warm-up 1 and
		// battery 90.
		counter.stop();
		counter.start(device, 1000);
		waitFor(() -> counter.isConnected());
		feed(counter, "$GMCPM,45,1,90\r\n");
		GeigerSnapShot[] snap = new GeigerSnapShot[1];
		// The one-element array holds the last snapshot seen, because the lambda cannot assign to
		// a local variable.
		waitFor(() -> (snap[0] = counter.getModifiedSnapShot()) != null && snap[0].GeigerCpm == 45);
		assertEquals(0.3, snap[0].GeigerSv, 1e-9);
		assertEquals(1, snap[0].Warmup);
		assertEquals(90, snap[0].Battery);
		counter.stop();
		assertFalse(counter.isAlive());
	}
}
