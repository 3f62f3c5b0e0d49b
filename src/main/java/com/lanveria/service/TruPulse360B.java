/*
 * Reads measurements from a paired Bluetooth device that sends $PLTIT NMEA-style sentences over a
 * serial link. start stores the device and schedules one task every second; that task connects
 * while the port is disconnected and reads while connected, and m_isPortWorking keeps a tick from
 * starting while another is still running. Received bytes are split into CR-LF lines, checked
 * against their checksum, and parsed into the shared m_snapShot under m_lockSnapShot. m_isUpdated
 * marks new data, and getSnapShot hands each update out once. Connect and read failures are logged
 * and queued as device-error events instead of being thrown.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanveria.gis.GrmMath;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;
import com.lanveria.gis.utils.LogEx;

import java.io.BufferedInputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class TruPulse360B implements MeasureDevice {

	/**
	 * Values held in m_portState: connect moves it from Disconnected to Connecting to Connected,
	 * or back to Disconnected on failure, and disconnect passes through Disconnecting on its way
	 * to Disconnected.
	 */
	public static final int PortStateDisconnected = 0;
	public static final int PortStateConnecting = 1;
	public static final int PortStateConnected = 2;
	public static final int PortStateDisconnecting = 3;
	
    /**
     * The standard Serial Port Profile service UUID, used only by the insecure socket path in
     * connect.
     */
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");    
	
    protected AtomicInteger m_portState = new AtomicInteger(PortStateDisconnected);
    protected AtomicBoolean m_isPortWorking = new AtomicBoolean(false);
    protected AtomicBoolean m_isAlive = new AtomicBoolean(false);
    protected AtomicBoolean m_isUpdated = new AtomicBoolean(false);
    protected MeasuredValues m_snapShot = new MeasuredValues();
    protected final ReentrantLock m_lockSnapShot = new ReentrantLock();    
    protected int m_trackInterval = 1000;
    
	private boolean m_secure = false;
	private BluetoothDevice m_device = null;
    private BluetoothAdapter m_bluetooth = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket m_socket = null;
	private BufferedInputStream m_stream = null;
    
	private ScheduledExecutorService m_portScheduler = null;
	private Runnable m_portTask = new Runnable() {
		@Override
		public void run() {
			// A tick that runs after stop returns here, so a stopped reader never reconnects.
			if(m_isPortWorking.get() || !m_isAlive.get())
				return;
			
			if(m_portState.get() == PortStateConnected) {
				try {
					m_isPortWorking.set(true);
					read();
				}
				catch(Exception exp) {
					LogEx.write(exp);
				
					GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device.getName(), exp.getMessage()));
				}
				finally {
					m_isPortWorking.set(false);
				}
			}
			else if(m_portState.get() == PortStateDisconnected){
				m_isPortWorking.set(true);
				connect();
				m_isPortWorking.set(false);
			}
		}
	};
	
	@Override
	public void start(BluetoothDevice device, boolean secure) {
		// Only a fully stopped reader can be started; during the 500 ms sleep in a pending
		// disconnect the state is not Disconnected, so start is ignored.
		if(m_isAlive.get() || m_portState.get() != PortStateDisconnected)
			return;
		
		// Clearing under the lock keeps getSnapShot from returning values left over from an
		// earlier session.
		m_lockSnapShot.lock();
		try {
			m_snapShot.clear();
			m_isUpdated.set(false);
		}
		finally {
			m_lockSnapShot.unlock();
		}
		
		m_device = device;
		m_secure = secure;
		
		m_portScheduler = Executors.newSingleThreadScheduledExecutor();
		m_portScheduler.scheduleAtFixedRate(m_portTask, 0, 1000, TimeUnit.MILLISECONDS);
		
		// This flag is set after scheduling with zero delay, so the first tick can see it as false
		// and skip; in that case connecting begins on the next tick, about 1 s later.
		m_isAlive.set(true);
	}

	@Override
	public void stop() {
		// getAndSet makes repeated stop calls harmless, because only the first call does the
		// shutdown.
		if(m_isAlive.getAndSet(false)) {
			
			if(m_portScheduler != null)
				m_portScheduler.shutdownNow();
			// A local copy is captured so the background thread waits on this scheduler even if a
			// later start replaces the field.
			final ScheduledExecutorService scheduler = m_portScheduler;
			
			// disconnect() sleeps, so it runs off the caller's thread, after a tick still connecting.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try { scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); } catch(Exception e) { }
					disconnect();
				}
			}).start();
		}
	}

	@Override
	public boolean isAlive() {
		return m_isAlive.get();
	}

	@Override
	public boolean isConnected() {
		return m_isAlive.get() && m_portState.get() == PortStateConnected;
	}
	
	@Override
	public MeasuredValues getSnapShot() {
		MeasuredValues snapShot = null;
		m_lockSnapShot.lock();
		try {
			// Returns null when nothing arrived since the last call; getAndSet clears the flag so
			// the same update is never returned twice.
			if(m_isUpdated.getAndSet(false)) {
				snapShot = m_snapShot.clone();
			}
		}
		catch(Exception exp) {
		}
		finally {
			m_lockSnapShot.unlock();
		}
		return snapShot;
	}
	
	/**
	 * Holds the unterminated tail of the last chunk, so it can be joined to the next chunk.
	 */
	private String m_buff = "";
	byte[] m_readBuff = new byte[1024];

	private void read() throws Exception {
		
		if(m_device.getBondState() != BluetoothDevice.BOND_BONDED)
			return;
		
		if(m_bluetooth == null || !m_bluetooth.isEnabled())
			return;
		
		if(m_socket == null || m_stream == null)
			return;

		int bytes = 0;
		// Checking available() first keeps the tick from blocking; each tick consumes at most 1024
		// bytes.
		if(m_stream.available() > 0) 
			bytes = m_stream.read(m_readBuff);
		
		if(bytes <= 0)
			return;
		
		String buff = new String(m_readBuff, 0, bytes);
		
		// Example: a held "$PLTIT,H" plus a new "V,...*1F\r\n$PL" gives "$PLTIT,HV,...*1F\r"
		// (parsed) and "$PL" (kept). split drops trailing empty strings, so a chunk that ends in
		// "\n" keeps nothing.
		String[] lines = (m_buff + buff).split("\n");
		m_buff = "";
		
		for(String line : lines) {
			if(line.length() == 0)
				continue;
			
			// an unterminated line is kept until the rest of it arrives
			if(!line.endsWith("\r")) {
				m_buff = line;
				return;
			}
			
			line = line.replace("\r", "");
			
			parseNmeaData(line);
		}
	}
	
	protected void connect() {

		if(m_device == null || m_device.getBondState() != BluetoothDevice.BOND_BONDED) {
			// When the device is null, the event carries a null name.
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device != null ? m_device.getName() : null, "Bluetooth device is not paired."));
			return;
		}
		
		String deviceName = m_device.getName();
		
		if(m_portState.get() != PortStateDisconnected) {
			return;
		}
		
		try {
			m_portState.set(PortStateConnecting);
			m_bluetooth = BluetoothAdapter.getDefaultAdapter();
			// An ongoing discovery scan is cancelled before connecting, as Android advises,
			// because discovery slows down connection attempts.
			if(m_bluetooth.isDiscovering()) 
				m_bluetooth.cancelDiscovery();
			
			if(!m_secure) {
				m_socket = m_device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
				m_socket.connect();
			}
			else {
				// The secure path calls createRfcommSocket by reflection on RFCOMM channel 1,
				// skipping the service-record lookup.
				Method m = m_device.getClass().getMethod("createRfcommSocket", int.class);
				m_socket = (BluetoothSocket) m.invoke(m_device, 1);

				m_socket.connect();
			}
			
			m_stream = new BufferedInputStream(m_socket.getInputStream());

			m_portState.set(PortStateConnected);
		} 
        catch(Exception exp) {
        	// Partial resources are released and the state reset, so the next tick can retry a
        	// clean connect.
        	if(m_stream != null) {
        		try { m_stream.close(); } catch(Exception e){}
        		m_stream = null;
        	}
        	
        	if(m_socket != null) {
        		try { m_socket.close(); } catch(Exception e){}
        		m_socket = null;
        	}
        	
        	m_portState.set(PortStateDisconnected); 
			
        	LogEx.write(exp);
			
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(deviceName, exp.getMessage()));
		}        
	}
	
	protected void disconnect() {
		if(m_portState.get() == PortStateDisconnected)
			return;
		
		m_portState.set(PortStateDisconnecting);
		
		if(m_stream != null) {
			try { m_stream.close(); } catch(Exception e) { }
			m_stream = null;
		}
		
		if(m_socket != null) {
			try { m_socket.close(); } catch(Exception e) { }
			m_socket = null;
		}
		
		// The port stays in Disconnecting for 500 ms before it is marked Disconnected.
		try { Thread.sleep(500); } catch(Exception e) { }
		
		m_portState.set(PortStateDisconnected);
	}
	
	protected void parseNmeaData(String line) {
		
		if(line == null || line.length() <= 0 || !line.startsWith("$"))
			return;
		
		line = line.replace("\r", "");
		
		// \Q*\E splits on a literal asterisk; a sentence without exactly one '*' is rejected.
		String[] dt = line.split("\\Q*\\E");
		if(dt.length == 2) {
			byte[] buff = dt[0].getBytes();
			byte checksum = 0;
			// XOR of every byte after '$' up to '*'. Example: for "$AB" this gives 0x41^0x42 =
			// 0x03, which must match the hex field "03". An empty checksum field skips the
			// comparison.
			for(int n=1; n<buff.length; n++){
				checksum = (byte)(buff[n]^checksum);
			}

			try {
				if(dt.length==2 && dt[1].length() > 0 && Integer.parseInt(dt[1], 16) != checksum)
					return;
			} catch (Exception e) {
				return;
			}
		}
		else
			return;
		
		// The limit -1 keeps empty trailing fields, so field indexes stay fixed when values are
		// blank.
		String[] tk = dt[0].split(",", -1);
		
		if(!tk[0].equals("$PLTIT"))
			return;
		
		String cmd = tk[1];
		
		// HV layout used here: tk[2]/tk[3] horizontal distance and unit, tk[4] AZ, tk[6] IC,
		// tk[8]/tk[9] slope distance and unit. F and Y values are converted to meters, and any
		// other unit is stored as given.
		if(cmd.equals("HV")) {
			
			double v1;

			m_lockSnapShot.lock();
			
			try {
			
				// Every HV sentence replaces the whole snapshot; a number that fails to parse
				// leaves it cleared without setting m_isUpdated.
				m_snapShot.clear();
				
				if(tk[2].length() > 0 && tk[3].length() > 0) {
					v1 = Double.parseDouble(tk[2]);
					if(tk[3].equals("F"))
						v1 = GrmMath.FeetToMeter(v1);
					else if(tk[3].equals("Y"))
						v1 = GrmMath.YardToMeter(v1);
					m_snapShot.HD = v1;
				}
				
				if(tk[4].length() > 0) {
					m_snapShot.AZ = Double.parseDouble(tk[4]);
				}
				
				if(tk[6].length() > 0) {
					m_snapShot.IC = Double.parseDouble(tk[6]);
				}				
				
				if(tk[8].length() > 0 && tk[9].length() > 0) {
					v1 = Double.parseDouble(tk[8]);
					if(tk[9].equals("F"))
						v1 = GrmMath.FeetToMeter(v1);
					else if(tk[9].equals("Y"))
						v1 = GrmMath.YardToMeter(v1);
					m_snapShot.SD = v1;
				}
				
				m_snapShot.updateTime();		
				m_isUpdated.set(true);
			}
			catch(Exception e) {
				return;
			}
			finally {
				m_lockSnapShot.unlock();
			}
		}
		else if(cmd.equals("HT")) {
			m_lockSnapShot.lock();
			
			try {
				// HT changes only the HT field, keeping the other fields, and marks an update only
				// when both value and unit are present.
				m_snapShot.HT = 0;
				
				if(tk[2].length() > 0 && tk[3].length() > 0) {
					double v1 = Double.parseDouble(tk[2]);
					if(tk[3].equals("F"))
						v1 = GrmMath.FeetToMeter(v1);
					else if(tk[3].equals("Y"))
						v1 = GrmMath.YardToMeter(v1);
					m_snapShot.HT = v1;
					m_snapShot.updateTime();		
					m_isUpdated.set(true);
				}				
			}
			catch(Exception e) {
				return;
			}
			finally {
				m_lockSnapShot.unlock();
			}
		}
		else if(cmd.equals("ML")) {
			m_lockSnapShot.lock();
			
			try {
			}
			finally {
				m_lockSnapShot.unlock();
			}
		}
		else
			return;
		
	}	
}
