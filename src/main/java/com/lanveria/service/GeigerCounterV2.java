/*
 * Talks to a Bluetooth LE Geiger counter over GATT and keeps its latest reading for a caller to
 * collect. start schedules m_portTask, which on each tick marks a read as due and calls connect
 * whenever m_portState is not connected. m_gattCallback moves the port state, turns on
 * notifications for the sensor characteristic after discovery and feeds each notification to read,
 * which joins partial lines and parses CPM lines into m_snap under m_lockSnapShot.
 * getModifiedSnapShot hands out at most one new reading per tick.
 */
package com.lanveria.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class GeigerCounterV2
{
	//// GeigerCounter Port State ////
	public static final int PortStateDisconnected = 0;
	public static final int PortStateConnecting = 1;
	public static final int PortStateConnected = 2;
	public static final int PortStateDisconnecting = 3;

	/**
	 * Each tick whose connect throws adds to m_errorCount; from the fourth such tick on, every one
	 * posts an error event, and only start resets the count.
	 */
	private static final int LimitErrorCount = 4;
	private static final long SCAN_PERIOD = 10000;
	private static final String DEVICE_NAME = "SensorTag";
	private static final String DEVICE_SENSOR_SERVICE_UUID = "2347f100-5914-15f1-9940-000feac29048";
	private static final String DEVICE_SENSOR_CHARACTERISTIC_UUID="2347f102-5914-15f1-9940-000feac29048";
	/**
	 * Standard Client Characteristic Configuration descriptor; writing the enable-notification
	 * value to it makes the device send changes.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/////////////////////////////////////////////////////////////////////////////////
	/// Private Member

	private AtomicInteger m_portState = new AtomicInteger(PortStateDisconnected);

	private AtomicBoolean m_isAlive = new AtomicBoolean(false);

	private AtomicBoolean m_isFirstConnected = new AtomicBoolean(true);

	private AtomicBoolean m_isModified = new AtomicBoolean(false);

	/**
	 * Set by each tick and cleared by getModifiedSnapShot; e.g. with a 1000 ms interval polled
	 * every 100 ms, at most one call a second returns a snapshot.
	 */
	private volatile boolean m_isTimeToRead = false;

	private GeigerSnapShot m_snap = new GeigerSnapShot(false, 0,0.0,0,1,DateUtils.localToUtc(new Date()),0.0,0.0);

	private final ReentrantLock m_lockSnapShot = new ReentrantLock();

	private BluetoothDevice m_device = null;

	private BluetoothAdapter m_bluetooth = BluetoothAdapter.getDefaultAdapter();

	public Service Service = null;

	private BluetoothGatt m_bluetoothGatt = null;

	private ScheduledExecutorService m_portScheduler = null;

	private int m_errorCount = 0;

	///////////////////////////////////////////////////////////////////////////////
	/// Public Method

	public void start(BluetoothDevice device, int interval)
	{
		if(device == null)
		{
			LogEx.write("GyoroRS GeigerCounter.start(),end device == null");
			return;
		}

		if(m_isAlive.get())
		{
			LogEx.write("GyoroRS GeigerCounter.start(),end already alive");
			return;
		}

		m_errorCount = 0;

		m_isFirstConnected.set(true);

		m_lockSnapShot.lock();
		try
		{
			m_snap = new GeigerSnapShot(false, 0,0.0,0,1,DateUtils.localToUtc(new Date()),0.0,0.0);
			// Marked modified so the first due getModifiedSnapShot returns this blank snapshot
			// before any count arrives.
			m_isModified.set(true);
		}
		finally
		{
			m_lockSnapShot.unlock();
		}

		GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(device.getName()));

		m_isTimeToRead = false;

		m_device = device;
		m_portScheduler = Executors.newSingleThreadScheduledExecutor();
		m_portScheduler.scheduleAtFixedRate(m_portTask, 0, interval, TimeUnit.MILLISECONDS);

		m_isAlive.set(true);
	}

	public void stop()
	{
		if(m_isAlive.getAndSet(false))
		{
			//// Close Port ////
			m_isModified.set(false);

			if(m_portScheduler != null)
			{
				m_portScheduler.shutdown();
				m_portScheduler = null;
			}

			// The scheduler is shut down first so no later tick calls connect after disconnect
			// closes the GATT.
			disconnect();

			GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(m_device.getName()));
		}
	}

	public boolean isAlive()
	{

		return m_isAlive.get();
	}

	public boolean isConnected()
	{

		return m_isAlive.get() && (m_portState.get() == PortStateConnected);
	}

	public GeigerSnapShot getModifiedSnapShot()
	{
		GeigerSnapShot ret = null;

		// When no tick ran since the last call it returns null and leaves m_isModified untouched,
		// so the reading waits for the next tick.
		if(!m_isTimeToRead)
		{
			return ret;
		}

		m_lockSnapShot.lock();
		try
		{
			if(m_isModified.getAndSet(false))
			{
				ret = m_snap.clone();

				// The timestamp becomes the time of collection, not of the count.
				ret.UtcTimeTicks = DateUtils.localToUtc(new Date()).getTime();
			}
		}
		finally
		{
			m_lockSnapShot.unlock();
		}

		// Cleared even when nothing was modified, so an empty result still uses up the tick.
		m_isTimeToRead = false;

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////////
	/// Private Method
	private boolean connect(BluetoothDevice device) throws Exception
	{
		// The early returns below leave the state Connecting, which is not Connected, so the next
		// tick checks again and posts the same error again.
		m_portState.set(PortStateConnecting);

		if(m_bluetooth == null)
		{
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth not supported."));
			return false;
		}

		if (!m_bluetooth.isEnabled())
		{
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth is not enable."));
			return false;
		}

		// Cancel Inquiry
		if (m_bluetooth.isDiscovering()) 
		{
			m_bluetooth.cancelDiscovery();
		}

		if(device == null || device.getBondState() != BluetoothDevice.BOND_BONDED)
		{
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth device is not paired."));
			return false;
		}
		
		m_bluetooth.stopLeScan(null);

		// Service must be set before the first tick reaches this point. autoConnect is false, so
		// this is a direct connection attempt. One still pending is left to finish or fail.
		if(m_bluetoothGatt == null)
			m_bluetoothGatt = device.connectGatt(this.Service.getBaseContext(), false, m_gattCallback);
		return true;
	}

	private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() 
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
			// The connected event is posted only for the first connection after start;
			// reconnections only move the state.
			if (newState == BluetoothProfile.STATE_CONNECTED) 
			{
				m_portState.set(PortStateConnected);

				if (m_isFirstConnected.getAndSet(false))
				{
					GyoroRemoteService.EventQueue.add(EventData.createDeviceConnected(m_device.getName()));
				}

				// The result arrives in onServicesDiscovered, where notifications are turned on.
				gatt.discoverServices();
			} 
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				m_portState.set(PortStateDisconnected);
				if (m_bluetoothGatt != null) 
				{
					try
					{
						m_bluetoothGatt.close();
					}
					catch(Exception ex) 
					{
					}
					// Dropping the closed GATT lets the next tick's connect create a new one.
					m_bluetoothGatt = null;
				}

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			if (status == BluetoothGatt.GATT_SUCCESS) 
			{
				List<BluetoothGattService> gattServices = gatt.getServices();
				for (BluetoothGattService gattService : gattServices) 
				{
					if (gattService == null) 
					{
						continue;
					}

					// Matched by characteristic UUID in every service, not by service UUID.
					BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(DEVICE_SENSOR_CHARACTERISTIC_UUID));
					if (gattCharacteristic == null) 
					{
						// No Sensor Characteristic,Passthrough to next BluetoothGattService.
						continue;
					}
						
					// Enables delivery to onCharacteristicChanged on this side; the descriptor
					// write below is what asks the device to send.
					gatt.setCharacteristicNotification(gattCharacteristic, true);

					BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);


				}

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
		{
			// UUID.toString gives lowercase text, matching the lowercase constant.
			if(DEVICE_SENSOR_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString()))
			{
				byte[] value = characteristic.getValue();
				try
				{
					// Exceptions from parsing are dropped, so a bad notification is ignored.
					read(value);
				}
				catch(Exception ex)
				{
				}
			}
		}
	};

	/**
	 * Carries text between notifications; e.g. "CPM,12,0" then ",3\r\n" join into "CPM,12,0,3\r",
	 * giving cpm 12, warmup 0, battery 3 and 0.08.
	 */
	private String m_buff = "";
	private void read(byte[] readBuff) throws Exception
	{
		if (readBuff == null || readBuff.length == 0)
		{
			return;
		}

		String data = m_buff + new String(readBuff);
		String[] lines = data.split("\n");
		m_buff = "";

		for(String line : lines)
		{
			if(line.length() == 0)
			{
				continue;
			}

			// An unterminated line is kept until the rest arrives
			if(!line.endsWith("\r"))
			{
				// Any lines after this one in the same data are not processed.
				m_buff = line;
				return;
			}

			line = line.replace("\r", "");

			if(line.startsWith("CPM"))
			{
				String[] tk = line.split(",");
				if(tk == null) continue;
				// Extra fields are ignored; fields that fail to parse become 0.
				if(tk.length < 4) continue;

				int cpm = 0;
				try{ cpm = Integer.parseInt(tk[1]); }catch(Exception ex){}
				
				int warmup = 0;
				try{ warmup = Integer.parseInt(tk[2]); }catch(Exception ex){}
				
				int battery = 0;
				try{ battery = Integer.parseInt(tk[3]); }catch(Exception ex){}
				
				// E.g. 150 cpm gives 1.0.
				double msv = cpm / 150.0;

				GeigerSnapShot snap = new GeigerSnapShot(true, cpm, msv, warmup, battery, DateUtils.localToUtc(new Date()),0.0,0.0);

				m_lockSnapShot.lock();
				try
				{
					m_snap.copy(snap);
					m_isModified.set(true);
				}
				finally
				{
					m_lockSnapShot.unlock();
				}
			}
		}
	}

	/**
	 * Closes the GATT directly; the state is Disconnecting only while that runs.
	 */
	private void disconnect()
	{
		m_portState.set(PortStateDisconnecting);

		// Close Gatt
		if(m_bluetoothGatt != null)
		{
			try
			{
				m_bluetoothGatt.close();
			}
			catch(Exception exx) 
			{
			}
			m_bluetoothGatt = null;
		}

		m_portState.set(PortStateDisconnected);
	}

	///////////////////////////////////////////////////////////////////////////////
	/// Thread Task

	private Runnable m_portTask = new Runnable()
	{
		public void run() 
		{
			if(m_isAlive.get())
			{
				try
				{
					// Marked before connecting, so each tick makes a read due even while the link
					// is down.
					m_isTimeToRead = true;

					if(m_portState.get() != PortStateConnected)
					{
						// Runs also while the state is Connecting, so the checks repeat each tick
						// until the callback reports Connected.
						connect(m_device);
					}

				}
				catch(Exception ex)
				{
					LogEx.write(ex);
					m_portState.set(PortStateDisconnected);
					//// Limit Error ////
					m_errorCount ++;
					if(m_errorCount >= LimitErrorCount)
					{
						GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device.getName(), ex.getMessage()));
					}
				}
			}
		}
	};

}
