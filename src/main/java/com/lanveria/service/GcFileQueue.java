/*
 * Runs all Geiger logging on one background thread. The public methods only enqueue commands, and
 * a loop started in the constructor polls the queue in order and sends each command to _open,
 * _write plus saveGeigerSnap, _close or _getTodaysGcSnapShots. Each written snapshot with Warmup 1
 * goes two ways: to a GeigerLogWriter file and as a CSV row appended to a per-day text log. The
 * daily log can be parsed back into snapshots, which are posted to GyoroRemoteService.EventQueue.
 * The writer path needs an open command queued before any writes, and finish closes the writer and
 * ends the loop.
 */
package com.lanveria.service;

import com.lanveria.gis.SSG;
import com.lanveria.gis.Units;
import com.lanveria.gis.coordinate.GeoCoord;
import com.lanveria.gis.coordinate.GeoCoordTypes;
import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.shape.GeigerLogWriter;
import com.lanveria.gis.utils.ContentsRegister;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;
import com.lanveria.gis.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GcFileQueue {
	public final static int Open	= 1;
	public final static int Write	= 2;
	public final static int Close	= 3;
	/**
	 * These two are private so only finish() and getTodaysGcSnapShots() enqueue them; all five
	 * values must differ because the loop switches on them.
	 */
	private final static int Finish	= 4;
	private final static int GetTodaysGcSnapShots	= 5;
	
	protected ScheduledExecutorService m_scheduler	= null;
	protected ConcurrentLinkedQueue<FileEventData<GeigerSnapShot>> m_queue	= null;
	
	private GeigerLogWriter m_writer	= null;
	private String m_filename			= null;
	
	public GcFileQueue() {
		m_queue = new ConcurrentLinkedQueue<FileEventData<GeigerSnapShot>>();
		m_scheduler = Executors.newSingleThreadScheduledExecutor();
		// The loop runs from construction until it takes a Finish entry off the queue.
		m_scheduler.execute(m_writeTask);
	}
	
	public void finish(){
		m_queue.add(new FileEventData<GeigerSnapShot>(Finish, null));
		// shutdown does not stop the running loop; the loop still works through every command
		// queued before Finish, then exits.
		m_scheduler.shutdown();
	}
	
	public void open(){
		m_queue.add(new FileEventData<GeigerSnapShot>(Open, null));
	}
	
	public void write(GeigerSnapShot snap){
		m_queue.add(new FileEventData<GeigerSnapShot>(Write, snap));
	}
	
	public void close(){
		m_queue.add(new FileEventData<GeigerSnapShot>(Close, null));
	}
	
	public void getTodaysGcSnapShots(){
		m_queue.add(new FileEventData<GeigerSnapShot>(GetTodaysGcSnapShots, null));
	}
	
	/**
	 * The path comes from the default folder and file names, which depend on SSG.IsLangJp.
	 * m_filename is recorded even when creating the writer throws, so m_writer stays null and
	 * _write does nothing until a later open succeeds.
	 */
	protected void _open(){
		String subFolder = GeigerLogWriter.createDefaultGeigerLogFolderName(SSG.IsLangJp);
		String filename = GeigerLogWriter.createDefaultGeigerLogFileName(SSG.IsLangJp);
		String logFile = SSG.getLogsFolder(subFolder) + "/" + filename;
		try{
			if (m_writer != null){
				this._close();
			}
			m_writer = new GeigerLogWriter(logFile);
		}catch(IOException e){
			LogEx.write(e);
		}
		m_filename = logFile;
	}
	
	/**
	 * The default path is rebuilt for every snapshot. When it no longer equals the opened path,
	 * the writer is closed and reopened on the new path before the track is added. Snapshots
	 * arriving with no writer open, or with Warmup other than 1, are skipped.
	 */
	protected void _write(GeigerSnapShot snap){
		try{
			if (m_writer != null && snap != null && snap.Warmup == 1)
			{
				String subFolder = GeigerLogWriter.createDefaultGeigerLogFolderName(SSG.IsLangJp);
				String filename = GeigerLogWriter.createDefaultGeigerLogFileName(SSG.IsLangJp);
				String logFile = SSG.getLogsFolder(subFolder) + "/" + filename;
				if (!m_filename.equals(logFile))
				{
					this._close();
					this._open();
				}
				m_writer.addTrack(snap);
			}
		}catch(Exception e){
			LogEx.write(e);
		}
	}
	
	protected void _close(){
		try{
			if (m_writer != null){
				// Passes the service's ActiveContext and true to the writer's close; with no
				// writer open this does nothing.
				m_writer.close(GyoroRemoteService.ActiveContext, true);
				m_writer = null;
			}
		}catch(Exception e){
			LogEx.write(e);
		}
	}
	
	/**
	 * The loop polls instead of blocking, so a command added while it sleeps can wait up to a
	 * second. Unknown event types are ignored.
	 */
	Runnable m_writeTask = new Runnable() {
		@Override
		public void run() {
			boolean isStop = false;			
			while (!isStop)
			{
				FileEventData<GeigerSnapShot> fed = m_queue.poll();
				if (fed == null){
					try{
						Thread.sleep(1000);
					}catch(Exception e){						
					}
					continue;
				}
				
				switch(fed.getEventType())
				{
				case Open:
					_open();
					break;
				case Write:
					// Both paths get the same snapshot, and each checks for null and Warmup on its
					// own.
					_write(fed.getData());
					saveGeigerSnap(fed.getData());
					break;
				case Close:
					_close();
					break;
				case Finish:
					_close();
					isStop = true;
					break;
				case GetTodaysGcSnapShots:
					_getTodaysGcSnapShots();
					break;
				}
			}
			
			// Drops any command queued after Finish, so those are never run.
			m_queue.clear();
		}
	};
	
	/**
	 * Appends one CSV row for each snapshot with Warmup 1. Lat and Lon are held in arc seconds and
	 * written in degrees; for example, a Lat of 127800 becomes 35.5. The Coord column is the title
	 * of a WGS84 degree coordinate, the same on every row. The column order must match the indexes
	 * read by _getTodaysGcSnapShots.
	 */
	protected void saveGeigerSnap(GeigerSnapShot snap)
	{
		if (snap == null || snap.Warmup != 1)
			return;
		
		String utcTime = StringUtils.toFormattedDateTimeForSave(true, snap.UtcTimeTicks);
		String sysTime = StringUtils.toFormattedDateTimeForSave(true, DateUtils.utcToLocal(snap.UtcTimeTicks));
		GeoCoord coord = new GeoCoord(GeoCoordTypes.WGS84, Units.Degree);
		String crd = coord.toTitleString(false);
		String lat = Double.toString(snap.Lat / 3600.0d);
		String lon = Double.toString(snap.Lon / 3600.0d);
		String cpm = String.format("%d", snap.GeigerCpm);
		String msv = String.format("%.2f", snap.GeigerSv);
		String warmup = String.format("%d", snap.Warmup);
		String battery = String.format("%d", snap.Battery);
		
		String s = sysTime
				+ "," + utcTime
				+ "," + crd
				+ "," + lat
				+ "," + lon
				+ "," + cpm
				+ "," + msv
				+ "," + warmup
				+ "," + battery
				+ "\r\n";
		
		File file = getSaveFile();
		String header = "";
		// The header is written only when the file is created by this append.
		if (!file.exists())
		{
			header = "SysTime,UtcTime,Coord,Lat[deg],Lon[deg],Geiger[cpm],Geiger[msv],Warmup,Battery\r\n";
		}
		
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			if (!header.isEmpty()){
				writer.write(header);
			}
			writer.write(s);
		}
		catch (Exception e) {
			LogEx.write(e);
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
					// Registers the file only after the writer closes; it is skipped when the
					// FileWriter could not be created.
					ContentsRegister.putFile(GyoroRemoteService.ActiveContext, file.getAbsolutePath());
				}
				catch (Exception e) {
					LogEx.write(e);
				}
			}
		}
	}
	
	/**
	 * The file is named Log, then today's yyyy-MM-dd date, then .txt, inside the logs folder for
	 * today's formatted date. A row is therefore filed by the date it is saved, not by the
	 * snapshot's time.
	 */
	private File getSaveFile() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String path = "/Log" + sdf.format(new Date()) + ".txt";
		File file = new File(SSG.getLogsFolder(StringUtils.toFormattedDate(SSG.IsLangJp, new Date())) + path);
		return file;
	}
	
	/**
	 * Rebuilds snapshots from today's log and always posts them, as an empty array when the file
	 * is missing. Any row that fails to parse ends the reading, and the rows parsed before it are
	 * kept.
	 */
	private void _getTodaysGcSnapShots(){
		File file = getSaveFile();
		ArrayList<GeigerSnapShot> snaps = new ArrayList<GeigerSnapShot>();
		BufferedReader reader = null;
		if (file.exists())
		{
			try{
				reader = new BufferedReader(new FileReader(file));
				String line;
				// skip the header line
				line = reader.readLine();
				line = reader.readLine();
				while (line != null)
				{
					String[] tk = line.split(",");
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					formatter.setTimeZone(TimeZone.getDefault());
					// Only the UtcTime column is read, and it is parsed in the default time zone;
					// the SysTime, Coord and Lat/Lon columns are not used for the time.
					Date utcTime = formatter.parse(tk[1]);
					// Multiplying by 3600 undoes saveGeigerSnap's conversion, so 35.5 becomes
					// 127800 arc seconds.
					double lat = Double.parseDouble(tk[3]) * 3600.0d;
					double lon = Double.parseDouble(tk[4]) * 3600.0d;
					int cpm = Integer.parseInt(tk[5]);
					double msv = Double.parseDouble(tk[6]);
					int warmup = Integer.parseInt(tk[7]);
					int battery = Integer.parseInt(tk[8]);

					GeigerSnapShot snap = new GeigerSnapShot(true, cpm, msv, warmup, battery, utcTime, lon, lat);
					snaps.add(snap);
					line = reader.readLine();
				}
			}
			catch (Exception e) {
				LogEx.write(e);
			}
			finally {
				try {
					if (reader != null){
						reader.close();
					}
				}
				catch (Exception e) {
				}
			}
		}

		GyoroRemoteService.EventQueue.add(EventData.createGetTodaysGcSnapShots(snaps.toArray(new GeigerSnapShot[0])));
	}
}
