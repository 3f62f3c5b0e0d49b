/*
 * Polls a Bluetooth Geiger counter over an RFCOMM serial link and keeps the latest reading in a
 * snapshot guarded by a lock. start schedules m_portTask every interval ms on one thread. Each
 * tick connects when needed, or every tick in eco mode, then reads $GMCPM lines, then disconnects
 * again in eco mode. Callers take the reading through getModifiedSnapShot, which hands out a copy
 * only once per change. Connection and error events go to GyoroRemoteService.EventQueue. stop
 * shuts the scheduler down, waits for it, and only then disconnects.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;

import java.io.BufferedInputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class GeigerCounter {
	
	public static final int PortStateDisconnected = 0;
	public static final int PortStateConnecting = 1;
	public static final int PortStateConnected = 2;
	public static final int PortStateDisconnecting = 3;
	
	/**
	 * Standard Bluetooth Serial Port Profile UUID, used for the first, insecure connection
	 * attempt.
	 */
	private static final UUID	SERIAL_PORT_PROFILE	= UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Once four ticks in a row have failed, every further failed tick posts an error event,
	 * because only a tick that completes resets m_errorCount.
	 */
	private static final int	LimitErrorCount		= 4;
	
	/**
	 * Holds one of the PortState constants; a tick that sees Connecting or Disconnecting does
	 * nothing.
	 */
	private AtomicInteger		m_portState;
	private AtomicBoolean 		m_isAlive;
	/**
	 * Limits the DeviceConnected event to the first successful connect after start, so eco mode's
	 * reconnect on every tick does not repeat it.
	 */
	private AtomicBoolean		m_isFirstConnected;
	private AtomicBoolean		m_isModified;
	private GeigerSnapShot		m_snap;
	private final ReentrantLock	m_lockSnapShot;
	
	private BluetoothDevice 	m_device;
	private BluetoothAdapter 	m_bluetooth;
    private BluetoothSocket		m_socket;
    private BufferedInputStream	m_stream;
    private boolean				m_isEcoMode;
    private ScheduledExecutorService m_portScheduler;
    private int	m_errorCount;
    
    /**
     * Starts true. After the first insecure connect fails, it stays false for the life of this
     * object, since start does not reset it, so later connects go straight to channel 1.
     */
    private boolean m_isSSPInsecure;
    /**
     * Holds the unfinished end of the last read, to be prefixed to the next one.
     */
    private String m_buff;
	
	public GeigerCounter() {
		m_portState = new AtomicInteger(PortStateDisconnected);
		m_isAlive = new AtomicBoolean(false);
		m_isFirstConnected = new AtomicBoolean(true);
		m_isModified = new AtomicBoolean(false);
		m_snap = new GeigerSnapShot(false, 0, 0.0d, 0, 1, DateUtils.localToUtc(new Date()), 0.0d, 0.0d);
		m_lockSnapShot = new ReentrantLock();
		m_device = null;
		m_bluetooth = BluetoothAdapter.getDefaultAdapter();
		m_socket = null;
		m_stream = null;
		m_isEcoMode = false;
		m_portScheduler = null;
		m_errorCount = 0;
		m_isSSPInsecure = true;
		m_buff = "";
	}
	
	/**
	 * Does nothing for a null device or while already running. Resetting the snapshot and setting
	 * m_isModified makes the first getModifiedSnapShot return the blank snapshot.
	 */
	public void start(BluetoothDevice device, int interval)
	{
		if (device == null)
		{
			Log.v("GyoroRS", "GeigerCounter.start(),end device == null");
			return;
		}
		if (m_isAlive.get()) 
		{
			Log.v("GyoroRS", "GeigerCounter.start(),end already alive");
			return;
		}
		m_errorCount = 0;
		m_isFirstConnected.set(true);
		m_lockSnapShot.lock();
		try{
			m_snap = new GeigerSnapShot(false, 0, 0.0d, 0, 1, DateUtils.localToUtc(new Date()), 0.0d, 0.0d);
			m_isModified.set(true);
		}
		finally{
			m_lockSnapShot.unlock();
		}
		
		GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(device.getName()));

		// For example, 5000 ms keeps the link open between ticks, while 10000 ms reconnects and
		// disconnects on every tick.
		m_isEcoMode = interval >= 10000; // interval >= 10sec, eco mode
		m_device = device;
		m_portScheduler = Executors.newSingleThreadScheduledExecutor();
		// The initial delay is 0, so the first tick is queued at once.
		m_portScheduler.scheduleAtFixedRate(m_portTask, 0, interval, TimeUnit.MILLISECONDS);
		m_isAlive.set(true);
		Log.v("GyoroRS", "GeigerCounter.start(),end");
	}
	
	public void stop()
	{
		// getAndSet lets only one caller perform the shutdown; calls while stopped only log.
		if (m_isAlive.getAndSet(false))
		{
			m_isModified.set(false);
			if (m_portScheduler != null)
			{
				m_portScheduler.shutdown();
				// A tick still connecting or reading ends before disconnect closes its socket.
				try{ m_portScheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); }catch(Exception e){}
				m_portScheduler = null;
			}
			disconnect();
			// m_device was set by the start call that made m_isAlive true, so it is not null here.
			GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(m_device.getName()));
		}
		Log.v("GyoroRS", "GeigerCounter.stop(),end");
	}
	
	public boolean isAlive(){
		return m_isAlive.get();
	}
	
	public boolean isConnected(){
		return m_isAlive.get() && (m_portState.get() == PortStateConnected);
	}
	
	/**
	 * Returns null when nothing changed since the last call. The clone is taken under the lock, so
	 * later reads do not alter the caller's copy.
	 */
	public GeigerSnapShot getModifiedSnapShot(){
		GeigerSnapShot snap = null;
		
		m_lockSnapShot.lock();
		try{
			if (m_isModified.getAndSet(false)){
				snap = m_snap.clone();
			}
		}
		finally{
			m_lockSnapShot.unlock();
		}
		
		return snap;
	}
	
	private Runnable m_portTask = new Runnable() {
		@Override
		public void run() {
			Log.v("GyoroRS", "m_portTask.run(),start");
			
			if (!m_isAlive.get()) {
				Log.v("GyoroRS", "m_portTask.run(),end,not alive");
				return;
			}
			
			try{
				if (m_portState.get() == PortStateConnecting
						|| m_portState.get() == PortStateDisconnecting){
					return;
				}
				// When connect returns false (no adapter, Bluetooth off, device unpaired), the
				// tick ends without changing m_errorCount; only a thrown exception counts as a
				// failure.
				if ((m_isEcoMode 
						|| m_portState.get() != PortStateConnected) 
						&& !connect(m_device)) {
					return;
				}
				
				read();

				if (m_isEcoMode) {
					disconnect();
				}

				// Reached after read returns, with or without data, so a silent device is not
				// counted as an error.
				m_errorCount = 0;
			}
			catch(Exception e){
				Log.e("GyoroRS", "m_portTask.run()", e);
				LogEx.write(e);
				if (m_stream != null){
					try{
						m_stream.close();
					}
					catch (Exception e2){
					}
					m_stream = null;
				}
				if (m_socket != null){
					try{
						m_socket.close();
					}
					catch (Exception e2){
					}
					m_socket = null;
				}
				m_portState.set(PortStateDisconnected);
				m_errorCount++;
				if (m_errorCount >= LimitErrorCount){
					GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device.getName(), e.getMessage()));
				}
			}
			
			Log.v("GyoroRS", "m_portTask.run(),end");
		}
	};
	
	private boolean connect(BluetoothDevice device) throws Exception
	{
		Log.v("GyoroRS", "GeigerCounter.connect(),start");
		if (m_bluetooth == null) {
       		GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth not supported."));
        	return false;
        }
        if (!m_bluetooth.isEnabled()) {
       		GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth is not enable."));
        	return false;
        }
        
		if (m_bluetooth.isDiscovering()) m_bluetooth.cancelDiscovery();
		
		// Only a bonded device is tried; an unpaired one posts an error event on every tick.
		if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED){
				m_portState.set(PortStateConnecting);

				if (m_isSSPInsecure){
					try {
							m_socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
							m_socket.connect();
					}
					catch (Exception e) {
						if (m_socket != null) try { m_socket.close(); } catch (Exception e2) {}
						// Any failure of the insecure attempt, including from connect, lands here;
						// the socket is closed and the fallback below runs in this same call.
						m_isSSPInsecure = false;
					}
				}
				// fall back to a plain RFCOMM socket on channel 1
				if (!m_isSSPInsecure){
					// Uses m_device rather than the parameter; the port task passes m_device, so
					// they are the same. Exceptions from this fallback propagate to the tick's
					// catch.
					Method m = m_device.getClass().getMethod("createRfcommSocket", int.class);
					m_socket = (BluetoothSocket) m.invoke(m_device, 1);
					m_socket.connect();
				}
			m_stream = new BufferedInputStream(m_socket.getInputStream());

			m_portState.set(PortStateConnected);
			if (m_isFirstConnected.getAndSet(false))
			{
				GyoroRemoteService.EventQueue.add(EventData.createDeviceConnected(device.getName()));
			}
			Log.v("GyoroRS", "GeigerCounter.connect(),end");
			return true;
		}
		else {
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(device.getName(), "Bluetooth device is not paired."));
		}

		return false;
	}
	
	private void read() throws Exception {
		// Tries up to three times, sleeping a second after each empty poll; a silent device costs
		// about three seconds per tick. It returns after the first read that yields bytes.
		final int maxReadCount = 3;
		int readMaxCount = 0;

		byte[] readBuff = new byte[1024];

		while (readMaxCount < maxReadCount)
		{
			int readBytes = 0;
			if (m_stream != null && m_stream.available() > 0){
				readBytes = m_stream.read(readBuff);
			}
			
			Log.v("GyoroRS", "GeigerCounter.read() readBytes=" + readBytes);
			 
			if (readBytes > 0)
			{
				String data = new String(readBuff, 0, readBytes);
				String buff = m_buff + data;
				// For example, "$GMCPM,30,1,80\r\n$GMC" yields one complete line, and "$GMC" is
				// kept in m_buff. A piece without a trailing \r is taken as the unfinished end,
				// and it stops the scan.
				String[] lines = buff.split("\n");
				m_buff = "";
				for (String line : lines)
				{
					Log.v("GyoroRS", "GeigerCounter.read() line=" + line);
					if (line.length() == 0) continue;
					if (!line.endsWith("\r"))
					{
						m_buff = line;
						break;
					}
					else
					{
						line = line.replace("\r", "");
						if (line.startsWith("$GMCPM"))
						{
							final String[] tk = line.split(",");
							
							// Fields 1 to 3 are cpm, warmup and battery; a field that fails to
							// parse becomes 0.
							if (tk != null && tk.length >= 4)
							{
								int cpm = 0;
								try{
									cpm = Integer.parseInt(tk[1]);
								}catch(Exception ex){}

								int warmup = 0;
								try{
									warmup = Integer.parseInt(tk[2]);
								}catch(Exception ex){}
								
								int battery = 0;
								try{
									battery = Integer.parseInt(tk[3]);
								}catch(Exception ex){}
								
								// For example, 30 cpm gives 0.2; the snapshot gets a position of
								// 0,0.
								double msv = cpm / 150.0d;
								final GeigerSnapShot snap = new GeigerSnapShot(true, cpm, msv, warmup, battery, DateUtils.localToUtc(new Date()), 0.0d, 0.0d);
								m_lockSnapShot.lock();
								try{
									// Copies into the existing m_snap under the lock, so
									// getModifiedSnapShot never clones a half-updated value.
									m_snap.copy(snap);
									m_isModified.set(true);
								}
								finally{
									m_lockSnapShot.unlock();
								}
							}
						}
					}
				}
				Log.v("GyoroRS", "GeigerCounter.read(),end success");
				return;
			}

			try{
				Thread.sleep(1000);
			}
			catch(Exception e){}
			
			readMaxCount++;
		}

		Log.v("GyoroRS", "GeigerCounter.read(),end nodata to read");
	}
	
	private void disconnect(){
		// Marks the port Disconnecting while closing. Close errors are ignored, so the port always
		// ends Disconnected with no stream or socket.
		m_portState.set(PortStateDisconnecting);
		try{
			if (m_stream != null){
				m_stream.close();
			}
		}
		catch(Exception e){
		}
		m_stream = null;
		
		try{
			if (m_socket != null){
				m_socket.close();
			}
		}
		catch(Exception e){
		}
		m_socket = null;
		// A partial line from this link would corrupt the first line of the next one.
		m_buff = "";
		
		m_portState.set(PortStateDisconnected);
	}
}
