/*
 * Checks the rangefinder reader both through the service, over an insecure Bluetooth link, and
 * directly through its NMEA parser. PLTIT HV sentences give horizontal distance, azimuth,
 * inclination and slope distance, and HT sentences give height. Distances given in feet or yards
 * come out in metres.
 */
package com.lanveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanveria.gis.dataconvert.gps.MeasuredValues;

import org.junit.Test;

public class MeasureDeviceTest extends ServiceTestBase {
	
	@Test
	public void truPulseMeasurementsComeInMetres() throws Exception {
		m_service.connectMeasureDevice(bondedDevice("00:11:22:33:44:88", "TP360B"), false);
		MeasureDevice device = (MeasureDevice) field(m_controller.get(), "m_measureDevice");
		waitFor(() -> device.isConnected());
		// Unlike the GPS, the rangefinder's socket must not be authenticated.
		assertFalse("insecure link", (Boolean) field(field(device, "m_socket"), "mAuth"));
		feed(device, nmea("PLTIT,HV,32.8,F,45.0,D,10.0,D,33.3,F") + "\r\n");
		waitFor(() -> m_measured != null);
		// F marks feet: 32.8 × 0.3048 = 9.99744 m.
		assertEquals(32.8 * 0.3048, m_measured.HD, 1e-9);
		assertEquals(45.0, m_measured.AZ, 0);
		assertEquals(10.0, m_measured.IC, 0);
		assertEquals(33.3 * 0.3048, m_measured.SD, 1e-9);
		feed(device, nmea("PLTIT,HT,10.0,Y") + "\r\n");
		waitFor(() -> m_measured.HT != 0);
		// 10.0 with unit Y becomes 9.144 m, that is 0.9144 m per unit.
		assertEquals(9.144, m_measured.HT, 1e-9);
		assertTrue(m_service.isAliveMeasureDevice());
		m_service.disconnectMeasureDevice();
		assertFalse(m_service.isAliveMeasureDevice());
	}
	
	@Test
	public void horizontalVectorClearsWhatItLacksAndHeightAloneUpdatesHeight() {
		TruPulse360B device = new TruPulse360B();
		device.parseNmeaData(nmea("PLTIT,HV,10.0,M,45.0,D,10.0,D,11.0,M"));
		device.parseNmeaData(nmea("PLTIT,HT,5.0,M"));
		// A later HV with empty inclination and slope fields sets them to 0 and also clears the
		// earlier height.
		device.parseNmeaData(nmea("PLTIT,HV,12.0,M,90.0,D,,D,,M"));
		MeasuredValues values = device.getSnapShot();
		assertEquals(12.0, values.HD, 0);
		assertEquals(90.0, values.AZ, 0);
		assertEquals(0.0, values.IC + values.SD + values.HT, 0);
		// A height on its own keeps the last HV values.
		device.parseNmeaData(nmea("PLTIT,HT,5.0,M"));
		values = device.getSnapShot();
		assertEquals(5.0, values.HT, 0);
		assertEquals(12.0, values.HD, 0);
		// An HT with no value leaves no snapshot at all.
		device.parseNmeaData(nmea("PLTIT,HT,,M"));
		assertNull(device.getSnapShot());
	}
}
