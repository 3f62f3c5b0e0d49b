/*
 * Reads NMEA sentences from a paired Bluetooth GPS receiver and turns them into position and
 * satellite snapshots. start() schedules a one-second task on one thread that connects while the
 * port is disconnected and otherwise calls read(), which splits bytes into lines for
 * parseNmeaData(). Parsing updates the current position, date, state and satellite table under
 * m_lockSnapShot and sets m_isDataUpdate, which makeSnapShot() checks before getSnapShot() copies
 * the result. While tracking, parsing also queues periodic snapshots that getTrackingSnapShots()
 * drains. Connection changes and errors go to GyoroRemoteService.EventQueue as events.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.lanveria.gis.dataconvert.gps.GpsSatelliteInfo;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;

import java.io.BufferedInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothGps implements Gps {

	//max consecutive empty reads before disconnecting
	private static final int NoReadCountMax = 10;
	//snapshot max buffer
	private final int SnapShotMaxCount = 6000;
	//port state.
	public static final int PortStateDisconnected = 0;
	public static final int PortStateConnecting = 1;
	public static final int PortStateConnected = 2;
	public static final int PortStateDisconnecting = 3;
	//serial port profile uuid
	private static final UUID SERIAL_PORT_PROFILE  = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	//com port connect state.
	protected AtomicInteger m_portState = new AtomicInteger(PortStateDisconnected);
	//com port connecting, reading, is executing private variable.
	protected AtomicBoolean m_isPortWorking = new AtomicBoolean(false);
	//com port connecting task alive flag.(thread while setting.)
	protected AtomicBoolean m_isAlive = new AtomicBoolean(false);
	//tracking flag. while tracking we store snapshot to local queue.
	protected AtomicBoolean m_isTracking = new AtomicBoolean(false);
	//log raw data flag.
	protected AtomicBoolean m_isLogging = new AtomicBoolean(true);
	//new data arrived flag
	protected AtomicBoolean m_isDataUpdate = new AtomicBoolean(false);

    /**
     * Current position in signed seconds of arc (X longitude, Y latitude, west and south negative)
     * plus height, written by GGA parsing under m_lockSnapShot.
     */
    protected double m_currX = 0.0d;
    protected double m_currY = 0.0d;
    protected double m_currH = 0.0d;
    protected Date m_currUTC = DateUtils.localToUtc(new Date());
    /**
     * Wall-clock time of the last GGA with a valid position; makeSnapShot() compares it with three
     * tracking intervals to clear stale satellite data.
     */
    protected Date m_lastTime = new Date();
    
    /**
     * Satellites keyed by ID, added by GSV and flagged Used by GSA; entries are never removed.
     */
    private Hashtable<Integer, GpsSatelliteInfo> m_satellites = new Hashtable<Integer, GpsSatelliteInfo>();
    private int m_satelliteUsedCount = 0;
    private double m_satellitePDOP = 0.0d;
    
    /**
     * Current UTC date, set by RMC with the year as 2000 plus two digits; -1 until first set,
     * after which GGA fills it once from the system clock.
     */
    private int m_currYY = -1;
    private int m_currMM = -1;
    private int m_currDD = -1;
    
    protected GpsSnapShot m_snapShot = new GpsSnapShot();
    protected ArrayList<GpsSnapShot> m_gpsSnapShots = new ArrayList<GpsSnapShot>();
    protected final ReentrantLock m_lockSnapShot = new ReentrantLock();
	//log raw data
	protected ArrayList<String> m_logDatas = new ArrayList<String>();
    protected final ReentrantLock m_lockLog = new ReentrantLock();
    
    /**
     * Tracking interval in ms, also the unit of the three-interval staleness check in
     * makeSnapShot().
     */
    protected int m_trackInterval = 1000;
    protected long m_nextTrackTime = 0l;
    
    /**
     * 0 without position, 1 with position, 2 when the GGA fix quality field is 2.
     */
    private byte m_gpsState = 0;
	
	private boolean m_secure = false;
    private BluetoothDevice m_device = null;
    private BluetoothAdapter m_bluetooth = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket m_socket = null;
	private BufferedInputStream m_stream = null;
    
    private ScheduledExecutorService m_portScheduler = null;
    private int m_noReadCount = 0;
	private Runnable m_portTask = new Runnable(){
		@Override
		public void run(){
    		// Does nothing once stopped or while a previous tick is still working; a Connecting or
    		// Disconnecting port is left alone until its state settles.
    		if(!m_isPortWorking.get() && m_isAlive.get()){
        		if(m_portState.get()!=PortStateConnected){
        			if(m_portState.get()==PortStateDisconnected){
        	    		m_isPortWorking.set(true);
            			connect();
            			m_isPortWorking.set(false);
        			}
        		}else{
        			try{
        	    		m_isPortWorking.set(true);
        				read();
        			}catch(Exception ex){
        				LogEx.write(ex);
        				// Read failures, including the no-data timeout, become device error
        				// events; the port stays Connected unless read() itself disconnected it.
        				GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device.getName(), ex.getMessage()));
        			}finally{
        				m_isPortWorking.set(false);
        			}
        		}
    		}
		}
	};
	
	@Override
	public void start(BluetoothDevice device, boolean secure) {
		Log.v("GyoroRS_GPS", "BluetoothGps.start(),start");
		// Only acts when stopped and disconnected, so a second call while running is ignored and
		// the device and secure flag keep their first values. Queued snapshots and the new-data
		// flag are reset so fixes from an earlier session are not returned.
		if(!m_isAlive.get() && m_portState.get() == PortStateDisconnected){
			m_lockSnapShot.lock();
			try{
				m_snapShot = new GpsSnapShot();
				m_gpsSnapShots = new ArrayList<GpsSnapShot>();
				m_isDataUpdate.set(false);
			}finally{
			  	m_lockSnapShot.unlock();
			}
			m_device = device;
			m_secure = secure;
			m_portScheduler = Executors.newSingleThreadScheduledExecutor();
			m_portScheduler.scheduleAtFixedRate(m_portTask, 0, 1000, TimeUnit.MILLISECONDS);
			m_isAlive.set(true);
		}
		Log.v("GyoroRS_GPS", "BluetoothGps.start(),end");
	}

	@Override
	public void stop() {
		Log.v("GyoroRS_GPS", "BluetoothGps.stop(),start");
		// Returns at once: the executor is interrupted and a separate thread waits for it before
		// disconnecting, so the caller never waits through the 500 ms disconnect pause.
		if (m_isAlive.getAndSet(false)){
			m_isDataUpdate.set(false);
			if(m_portScheduler!=null) m_portScheduler.shutdownNow();
			final ScheduledExecutorService scheduler = m_portScheduler;
			new Thread(new Runnable(){
				@Override
				public void run(){
					// A tick still connecting ends first, so its socket does not outlive the stop.
					try{scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);}catch(Exception e){}
					disconnect();
				}
			}).start();
		}
		Log.v("GyoroRS_GPS", "BluetoothGps.stop(),end");
	}

	@Override
	public boolean isAlive() {
		return m_isAlive.get();
	}
	
	@Override
	public boolean isConnected() {
		// A port still Connected after stop() reports false here.
		return m_isAlive.get() && m_portState.get()==PortStateConnected;
	}

	@Override
	public void startTracking(int interval){
		// Only the first call takes effect, so a repeated call keeps the old interval. Setting the
		// next time to now makes the first parsed sentence queue a snapshot.
		if(!m_isTracking.getAndSet(true)){
			m_lockSnapShot.lock();
			try{
				m_gpsSnapShots.clear();
			}finally{
			  	m_lockSnapShot.unlock();
			}
			m_trackInterval = interval;
			m_nextTrackTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void stopTracking(){
		// Queued snapshots are discarded; drain them with getTrackingSnapShots() first if they are
		// needed.
		if(m_isTracking.getAndSet(false)){
			m_lockSnapShot.lock();
			try{
				m_gpsSnapShots.clear();
			}finally{
			  	m_lockSnapShot.unlock();
			}
		}
	}
	
	@Override
	public boolean isTracking(){
		return m_isTracking.get();
	}
	
	@Override
	public GpsSnapShot[] getTrackingSnapShots(){
		GpsSnapShot[] result = null;
		m_lockSnapShot.lock();
		try{
			// Returns null, not an empty array, when nothing is queued; otherwise the queue is
			// emptied so each snapshot is returned once.
			if(m_gpsSnapShots.size() > 0){
				result = m_gpsSnapShots.toArray(new GpsSnapShot[]{});
				m_gpsSnapShots.clear();
			}
		}finally{
		  	m_lockSnapShot.unlock();
		}
		return result;
	}

	@Override
	public GpsSnapShot getSnapShot() {
		// Refreshes m_snapShot first, then returns a clone rather than the shared object.
		makeSnapShot();
		GpsSnapShot snap = null;
		m_lockSnapShot.lock();
		try{
			if(m_snapShot!=null) snap = m_snapShot.clone();
		}finally{
		  	m_lockSnapShot.unlock();
		}
		return snap;
	}

	@Override
	public String[] getLoggingData(){
		String[] logs;
		m_lockLog.lock();
		try{
			// Drains the latest sentences, at most 32; returns an empty array, never null, when
			// none arrived.
			logs = m_logDatas.toArray(new String[]{});
			m_logDatas.clear();
		}finally{
		  	m_lockLog.unlock();
		}
		return logs;
	}
	/**
	 * One read takes at most 1024 bytes; m_buff carries an unterminated line over to the next
	 * read.
	 */
	byte[] m_readBuff = new byte[1024];
	private String m_buff = "";
	private void read() throws Exception{
		// Does nothing if the device is unbonded, Bluetooth is off, or no stream is open.
		if(m_device.getBondState()==BluetoothDevice.BOND_BONDED && m_bluetooth != null && m_bluetooth.isEnabled() && m_socket!=null && m_stream!=null){
			int readBytes = 0;
			// available() keeps the tick from blocking; with no bytes waiting the tick counts as
			// an empty read.
			if(m_stream.available() > 0){
				readBytes = m_stream.read(m_readBuff);
			}
			if(readBytes <= 0){
				m_noReadCount++;
				// With one-second ticks, the eleventh consecutive empty read, about 11 s of
				// silence, disconnects; the exception reaches the port task's error event and a
				// later tick reconnects from Disconnected.
				if(m_noReadCount > NoReadCountMax){
					disconnect();
					m_gpsState = 0;
					m_snapShot.GpsState = m_gpsState;
					m_noReadCount = 0;
					throw new Exception("データを受信出来ませんでした。再接続して下さい。");
				}						
			}else{
				m_noReadCount = 0;
				String data = new String(m_readBuff, 0, readBytes);
				// Example: carried "$GPG" plus "GA,...\r\n$GPRM" gives "$GPGGA,...\r", which is
				// parsed, and "$GPRM", which is kept for the next read.
				String[] lines = (m_buff + data).split("\n");
				m_buff = "";
				for(String line : lines){
					if(line.length()==0){ //空行を無視
					}else if(!line.endsWith("\r")){
						//行終了が無ければバッファに保存
						m_buff = line;
						return;
					}else{
						//NMEA data を解析
				    	line = line.replace("\r","");
				    	parseNmeaData(line);
					}
				}
			}
		}
	}
	
	protected void connect(){
		// Requires a bonded device; otherwise only an error event is posted.
		if(m_device!=null && m_device.getBondState()==BluetoothDevice.BOND_BONDED){
			String deviceName = m_device.getName();
			if(m_portState.get()==PortStateDisconnected){
				try{
					m_portState.set(PortStateConnecting);
					GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(deviceName));
					
					m_bluetooth  = BluetoothAdapter.getDefaultAdapter();
					// Discovery is cancelled first because it slows RFCOMM connections.
					if(m_bluetooth.isDiscovering()){
						m_bluetooth.cancelDiscovery();
					}
					
					// When m_secure is false an insecure RFCOMM socket is made from the service
					// UUID; otherwise createRfcommSocket is called by reflection for channel 1.
					if(!m_secure){
						m_socket = m_device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
						m_socket.connect();
					}else{
						Method m = m_device.getClass().getMethod("createRfcommSocket", int.class);
						m_socket = (BluetoothSocket) m.invoke(m_device, 1);
						m_socket.connect();
					}
				
					m_stream = new BufferedInputStream(m_socket.getInputStream());
					
					m_portState.set(PortStateConnected);
					GyoroRemoteService.EventQueue.add(EventData.createDeviceConnected(deviceName));
				}catch(Exception ex){
					// On failure both handles are closed and cleared and the state returns to
					// Disconnected, so the next tick retries.
					if(m_stream!=null){try{m_stream.close();}catch(Exception e){} m_stream = null;}
					if(m_socket!=null){try{m_socket.close();}catch(Exception e){} m_socket = null;}
					m_portState.set(PortStateDisconnected);
					LogEx.write(ex);
					GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(deviceName, ex.getMessage()));
				}
			}
		}else{
			GyoroRemoteService.EventQueue.add(EventData.createDeviceErrored(m_device.getName(), "Bluetooth device is not paired."));
		}
	}
	
	protected void disconnect(){
		// No-op when already disconnected, so no disconnected event is posted for a port that
		// never connected.
		if(m_portState.get()!=PortStateDisconnected){
			m_portState.set(PortStateDisconnecting);
			if(m_stream!=null){try{m_stream.close();}catch(Exception e){} m_stream = null;}
			if(m_socket!=null){try{m_socket.close();}catch(Exception e){} m_socket = null;}
		
			// The state stays Disconnecting for 500 ms after closing, so the port task does not
			// reconnect during this pause.
			try{Thread.sleep(500);}catch(Exception e){}
			m_portState.set(PortStateDisconnected);
			GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(m_device.getName()));
		}	
	}
	
	//make snapshot(gps data)
	private void makeSnapShot(){
		m_lockSnapShot.lock();
		try{
			// Copies live values only when a sentence updated them since the last call.
			// SatelliteInfos holds the same GpsSatelliteInfo objects as m_satellites, so clearing
			// flags below also clears them in the table.
			if(m_isDataUpdate.getAndSet(false)){
				//gpsstate,current position
				m_snapShot.GpsState = m_gpsState;
				m_snapShot.Position.X = m_currX;
				m_snapShot.Position.Y = m_currY;
				m_snapShot.Position.H = m_currH;
				m_snapShot.Position.setUtcTime(m_currUTC);
				m_snapShot.Position.PDOP = m_satellitePDOP;
				m_snapShot.Position.SatN = m_satelliteUsedCount;
				m_snapShot.SatelliteInfos = m_satellites.values().toArray(new GpsSatelliteInfo[]{});
			}else{
				//no position for a while: reset satellite state
				long sp = new Date().getTime() - m_lastTime.getTime();
				// Example: with the 1000 ms interval, more than 3000 ms after the last valid
				// position the PDOP, count and satellite flags are cleared, while position and
				// state keep their last values.
				if(sp > m_trackInterval * 3){
					m_snapShot.Position.PDOP = 0.0d;
					m_snapShot.Position.SatN = 0;
					if(m_snapShot.SatelliteInfos != null){
						for(GpsSatelliteInfo info : m_snapShot.SatelliteInfos){
							info.Used = false;
							info.Visible = false;
						}
					}
				}
			}
		}catch(Exception ex){
			LogEx.write(ex);
		}finally{
		  	m_lockSnapShot.unlock();
		}
	}
	
	protected static Date numberToDate(int YY, int MM, int DD, int hh, int mm, int ss, int ms){
		String dateStr = String.format("%04d%02d%02d%02d%02d%02d%03d", YY, MM, DD, hh, mm, ss, ms);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = null;
		// Returns null when parsing fails.
		try{date = sdf.parse(dateStr);}catch(Exception ex){}
		return date;
	}
	
	protected void parseNmeaData(String data){
		//store a tracking snapshot once per interval
		long tick = System.currentTimeMillis();
		// The schedule advances by one interval per sentence, and after a gap it restarts from this
		// sentence, so a gap adds one snapshot, not one for each missed interval. The snapshot holds
		// values from before this sentence. The oldest entry is dropped above 6000.
		if(tick >= m_nextTrackTime){
			if(m_isTracking.get()){
				GpsSnapShot snap = new GpsSnapShot();
				m_lockSnapShot.lock();
				try{
					snap.GpsState = m_gpsState;
					snap.Position.X = m_currX;
					snap.Position.Y = m_currY;
					snap.Position.H = m_currH;
					snap.Position.setUtcTime(m_currUTC);
					snap.Position.PDOP = m_satellitePDOP;
					snap.Position.SatN = m_satelliteUsedCount;
					m_gpsSnapShots.add(snap);
					if(m_gpsSnapShots.size() > SnapShotMaxCount) m_gpsSnapShots.remove(0);
				}finally{
				  	m_lockSnapShot.unlock();
				}
			}
			// Example: interval 1000 and next 5000: a sentence at 5200 sets next to 6000; one at
			// 9000 gives 6000, not after 9000, so next becomes 10000.
			m_nextTrackTime += m_trackInterval;
			if(m_nextTrackTime <= tick) m_nextTrackTime = tick + m_trackInterval;
		}
		
		String line = data;
		// Only sentences starting with $ are logged and parsed; logging keeps the latest 32 lines.
		if(line != null && line.length() > 0 && line.startsWith("$")){
			line = line.replace("\r", "");
			if(m_isLogging.get()){
				m_lockLog.lock();
				try{
					m_logDatas.add(line);
					if(m_logDatas.size() > 32) m_logDatas.remove(0);
				}finally{
				  	m_lockLog.unlock();
				}
			}
			
			// A sentence without '*' yields one part and is ignored after logging.
			String[] dt = line.split("\\Q*\\E");
			if(dt.length == 2){
				//XOR checksum of the characters between '$' and '*'
				byte checksum = 0;
				byte[] buff = dt[0].getBytes();
				// Starts at index 1 to skip the $. A mismatch or non-hex text after '*' drops the
				// sentence; an empty checksum skips the check.
				for(int n = 1; n < buff.length; n++) checksum ^= buff[n];
				if(dt.length == 2 && dt[1].length() > 0){
					try{
						if(Integer.parseInt(dt[1],16)!=checksum) return;
					}catch(Exception ex){
						return;
					}
				}
				
				String[] tk = dt[0].split(",", -1);
				// Drops $ and the two-letter talker prefix, so $GPGGA and $GNGGA both give GGA.
				String cmd = tk[0].substring(3);
				if(cmd.equals("GGA")){
	        		// A GGA without a time field changes nothing.
	        		if(!tk[1].isEmpty()){
	        			//Date
	        			if(m_currYY < 0){
	        				String[] dts = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.localToUtc(new Date())).split("-");
	        				m_currYY = Integer.parseInt(dts[0]);
	        				m_currMM = Integer.parseInt(dts[1]);
	        				m_currDD = Integer.parseInt(dts[2]);
	        				LogEx.write("UTCTIME fixed from SystemTime :" + dts[0] + "/" + dts[1] + "/" + dts[2]);
	        			}
	        			//Time
        				int YY = m_currYY;
        				int MM = m_currMM;
        				int DD = m_currDD;
	        			// Example: "083015" gives 08:30:15 with ms 0, since only a time longer
	        			// than seven characters has a fraction.
	        			int hh = Integer.parseInt(tk[1].substring(0, 2));
	        			int mm = Integer.parseInt(tk[1].substring(2, 4));
	        			int ss = Integer.parseInt(tk[1].substring(4, 6));
	        			//ms might not be there
	        			int ms;
	        			// The fraction from the separator at index 6 on gives the ms value, e.g. ".50" is 500.
	        			if(tk[1].length() > 7){
	        				ms = (int)Math.round(Double.parseDouble(tk[1].substring(6)) * 1000);
	        			}else{
	        				ms = 0;
	        			}
	        			//parse
	        			m_lockSnapShot.lock();
	        			try{
		        			m_currUTC = numberToDate(YY, MM, DD, hh, mm, ss, ms);
		        			
		        			//lat and lng (degrees and minutes converted to seconds)
		        			m_currY = 0;
		        			m_currX = 0;
		        			if(tk[2].length() > 0 && tk[4].length() > 0 && (tk[3].equals("N") || tk[3].equals("S")) && (tk[5].equals("E") || tk[5].equals("W"))){
			        			// Example: "3541.1234" gives 35*3600 + 41.1234*60 = 128467.404
			        			// seconds; longitude takes three degree digits, so "13946.5" gives
			        			// 500400 + 2790 = 503190.
			        			m_currY = Integer.parseInt(tk[2].substring(0, 2)) * 3600d + Double.parseDouble(tk[2].substring(2)) * 60d;
			        			m_currX = Integer.parseInt(tk[4].substring(0, 3)) * 3600d + Double.parseDouble(tk[4].substring(3)) * 60d;
			        			if(tk[5].equals("W")) m_currX = -m_currX;
			        			if(tk[3].equals("S")) m_currY = -m_currY;
			        			m_lastTime = new Date();
		        			}
		        			m_gpsState = (byte)((m_currX != 0 && m_currY != 0) ? 1 : 0);
		        			//state
		        			if(tk[6].length() > 0){
			        			byte st = (byte)Integer.parseInt(tk[6]);
			        			if(st == 2) m_gpsState = 2;
		        			}
		        			//height
		        			if(tk[9].length() > 0) m_currH = Double.parseDouble(tk[9]);
		        			m_isDataUpdate.set(true);
	        			}finally{
	        			  	m_lockSnapShot.unlock();
	        			}
	        		}
				}else if(cmd.equals("GSA")){
        			m_lockSnapShot.lock();
        			try{
	        			//clear used flags of all satellites
	        			Enumeration<GpsSatelliteInfo> it = m_satellites.elements();
	        			while(it.hasMoreElements()) it.nextElement().Used = false;
	        			m_satelliteUsedCount = 0;
	        			m_satellitePDOP = 0;
	        			if(tk[2].equals("2") || tk[2].equals("3")){
	        				// Fields 3 to 14 hold up to twelve satellite IDs; each non-empty one
	        				// is counted even when GSV has not yet added it to the table.
	        				for(int n = 3; n <= 14; n++){
	        					if(tk[n].length() > 0){
	        						int id = Integer.parseInt(tk[n]);
	        						if(m_satellites.containsKey(id)) m_satellites.get(id).Used = true;
	        						m_satelliteUsedCount++;
	        					}
	        				}
	        				if(tk[15].length() > 0) m_satellitePDOP = Double.parseDouble(tk[15]);
	        			}
	        			m_isDataUpdate.set(true);
        			}finally{
        			  	m_lockSnapShot.unlock();
        			}
				}else if(cmd.equals("GSV")){
        			m_lockSnapShot.lock();
        			try{
		        		// Up to four satellites per GSV, four fields each from index 4: ID,
		        		// elevation, azimuth, SNR. Example: n = 1 reads fields 8 to 11.
		        		for(int n = 0; n < 4; n++){
		        			if(tk.length < n * 4 + 7) break;
		        			if(tk[n * 4 + 4].length() > 0){
		        				int id = Integer.parseInt(tk[n * 4 + 4]);
		        				if(!m_satellites.containsKey(id)) m_satellites.put(id, new GpsSatelliteInfo(id));
		        				GpsSatelliteInfo info = m_satellites.get(id);
		        				info.Visible = true;
		        				// Empty fields leave 0 rather than an older reading.
		        				info.SNR = 0;
		        				info.Azimuth = 0;
		        				info.Elevation = 0;
		        				if(tk[n * 4 + 5].length() > 0) info.Elevation = Integer.parseInt(tk[n * 4 + 5]);	//Elev
		        				if(tk[n * 4 + 6].length() > 0) info.Azimuth = Integer.parseInt(tk[n * 4 + 6]);		//Azim
		        				if(tk[n * 4 + 7].length() > 0) info.SNR = Integer.parseInt(tk[n * 4 + 7]);			//SNR
		        			}
		        		}
			    		m_isDataUpdate.set(true);
        			}finally{
        			  	m_lockSnapShot.unlock();
        			}
				}else if(cmd.equals("RMC")){
					// Field 9 is ddmmyy; e.g. "230394" gives day 23, month 3 and, as the year is
					// always 2000 plus two digits, 2094.
					if(tk[9].length() >= 6){
	    				int YY = Integer.parseInt(tk[9].substring(4, 6));
	    				int MM = Integer.parseInt(tk[9].substring(2, 4));
	    				int DD = Integer.parseInt(tk[9].substring(0, 2));
	        			m_lockSnapShot.lock();
	        			try{
		    				m_currYY = YY + 2000;
		    				m_currMM = MM;
		    				m_currDD = DD;
	        			}finally{
	        			  	m_lockSnapShot.unlock();
	        			}
					}
				}
			}
		}
	}
}
