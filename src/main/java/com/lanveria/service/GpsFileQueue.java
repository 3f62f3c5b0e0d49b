/*
 * Records GPS track points to a track-log file on one background thread. Callers on any thread
 * queue commands (open, write, close, snapshot, finish) as FileEventData entries on a concurrent
 * queue. The loop started in the constructor takes them in order and runs the matching underscore
 * method on the single GpsTrackLogWriter it keeps in m_writer. Closing a log, and taking a
 * snapshot, post results to GyoroRemoteService.EventQueue, so the service must have created that
 * queue first. finish() ends the loop after the commands already queued have run.
 */
package com.lanveria.service;

import android.util.Log;

import com.lanveria.gis.SSG;
import com.lanveria.gis.dataconvert.gps.GpsPoint;
import com.lanveria.gis.dataconvert.shape.GpsTrackLogWriter;
import com.lanveria.gis.utils.LogEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GpsFileQueue {
	
	/**
	 * Command codes stored in FileEventData and dispatched by the switch in m_writeTask; Finish
	 * and GetCurrentGpsSnapShots are queued only through finish() and getCurrentGpsSnapShots().
	 */
	public static final int Open = 1;
	public static final int Write = 2;
	public static final int Close = 3;
	private static final int Finish = 4;
	private static final int GetCurrentGpsSnapShots = 5;

	protected ScheduledExecutorService m_scheduler = null;
	protected ConcurrentLinkedQueue<FileEventData<GpsPoint>> m_queue = null;
	
    public GpsFileQueue()
	{
    	m_queue = new ConcurrentLinkedQueue<FileEventData<GpsPoint>>();
    	m_scheduler = Executors.newSingleThreadScheduledExecutor();
		// execute() runs the task once, as a loop that keeps the scheduler's only thread until a
		// Finish command arrives.
		m_scheduler.execute(m_writeTask);
	}
	
	public void finish() {
		m_queue.add(new FileEventData<GpsPoint>(Finish, null));
		// shutdown() stops new tasks from being accepted but lets the running loop go on, so the
		// Finish queued just above is still taken and the open log is closed.
		m_scheduler.shutdown();
	}
	
	public void open() {
		m_queue.add(new FileEventData<GpsPoint>(Open, null));
	}
	
	public void write(GpsPoint pt) {
		m_queue.add(new FileEventData<GpsPoint>(Write, pt));
	}
	
	public void close() {
		m_queue.add(new FileEventData<GpsPoint>(Close, null));
	}

	public void getCurrentGpsSnapShots() {
		m_queue.add(new FileEventData<GpsPoint>(GetCurrentGpsSnapShots, null));
	}

	/**
	 * Log currently being written; null when no log is open, and then Write commands are dropped.
	 */
	private GpsTrackLogWriter m_writer = null; 
	

	Runnable m_writeTask = new Runnable() {
		public void run() {
			boolean isStop = false;
			while (!isStop) {
				FileEventData<GpsPoint> fed = m_queue.poll();
				if (fed == null) {
					try {
						// When the queue is empty the loop sleeps one second, so a new command can
						// wait up to about a second before it runs.
						Thread.sleep(1000l);
					} 
					catch (Exception e) {
					}
				}
				else {
					switch (fed.getEventType()) {
					case Open:
						_open();
						break;
					case Write:
						_write(fed.getData());
						break;
					case Close:
						_close();
						break;
					case Finish:
						_close();
						isStop = true;
						break;
					case GetCurrentGpsSnapShots:
						_getCurrentGpsSnapShots();
						break;
					}
				}
			}
			// Commands queued after Finish are discarded.
			m_queue.clear();
		}
	};
    
	protected void _open() {
		Log.v("GyoroRS", "GpsFileQueue._open() - start");
		String logSubfolder = GpsTrackLogWriter.createDefaultTrackLogFolderName(SSG.IsLangJp);
		String logPath = SSG.getLogsFolder(logSubfolder);
		String logFile = logPath + "/" + GpsTrackLogWriter.createDefaultTrackLogFileName(SSG.IsLangJp);
		try {
			// Opening while a log is already open closes that log first, which also posts a
			// StopTracking event for it.
			if (m_writer != null) {
				_close();
			}
			m_writer = new GpsTrackLogWriter(logFile);
		} 
		catch (IOException e) {
			LogEx.write(e);
		}
		Log.v("GyoroRS", "GpsFileQueue._open() - end");
	}

	protected void _reopen(String filename) {
		Log.v("GyoroRS", "GpsFileQueue._reopen() - start");
		try {
			if (m_writer != null) {
				_close();
			}
			m_writer = new GpsTrackLogWriter(filename);
		}
		catch (IOException e) {
			LogEx.write(e);
		}
		Log.v("GyoroRS", "GpsFileQueue._reopen() - end");
	}

	protected void _write(GpsPoint pt) {
		Log.v("GyoroRS", "GpsFileQueue._write() - start");
		try {
			if (m_writer != null) {
				m_writer.addTrack(pt);
			}
		} 
		catch (IOException e) {
			LogEx.write(e);
		}
		Log.v("GyoroRS", "GpsFileQueue._write() - end");
	}

	protected void _close() {
		Log.v("GyoroRS", "GpsFileQueue._close() - start");
		try {
			// Setting m_writer to null makes later closes do nothing, so Close followed by Finish
			// posts StopTracking only once.
			if (m_writer != null) {
				String filename = m_writer.getFilename();
				m_writer.close(GyoroRemoteService.ActiveContext, true);
				m_writer = null;
				GyoroRemoteService.EventQueue.add(EventData.createStopTracking(filename));
			}
		}
		catch (Exception e) {
			LogEx.write(e);
		}
		Log.v("GyoroRS", "GpsFileQueue._close() - end");
	}
	
	// Closes the current track log, copies its shape files to the tmp folder and reopens it
	protected void _getCurrentGpsSnapShots() {
		Log.v("GyoroRS", "GpsFileQueue._getCurrentGpsSnapShots() - start");
		String[] exts = new String[] {".shp", ".shx", ".dbf"};
		String filename = "";
		// The snapshot closes the log so its files are complete on disk, which also posts a
		// StopTracking event. It then copies the files and reopens the same path.
		if (m_writer != null) {
			String src = m_writer.getFilename();
			String srcFilename = src;
			File srcFile = new File(src);
			String dst = SSG.getTmpFolder() + "/" + srcFile.getName();
			filename = dst;
			_close();
			// Strips the extension from both paths, for example "/logs/a.shp" and tmp + "/a.shp",
			// so the loop below can add each of the three extensions to the same base name.
			for (String ext: exts)  {
				if (src.endsWith(ext)) {
					src = src.replace(ext, "");
				}
				if (dst.endsWith(ext)) {
					dst = dst.replace(ext, "");
				}
			}
			for (String ext: exts) {
				File srcFile2 = new File(src + ext);
				File dstFile2 = new File(dst + ext);
				copyFile(srcFile2, dstFile2);
			}
			_reopen(srcFilename);
		}
		// This event is posted even when no log is open, and then it carries an empty filename.
		GyoroRemoteService.EventQueue.add(EventData.createGetCurrentGpsSnapShots(filename));
		Log.v("GyoroRS", "GpsFileQueue._getCurrentGpsSnapShots() - end");
	}

	
	private void copyFile(File in, File out) {
		FileChannel inChannel = null; 
		FileChannel outChannel = null;

		try {
		    inChannel = new FileInputStream(in).getChannel();
		    outChannel = new FileOutputStream(out).getChannel();
		    // One transferTo call copies the whole source. Both channels are closed in finally,
		    // and an error while closing one is logged without skipping the other.
		    inChannel.transferTo(0, inChannel.size(), outChannel);
		} 
		catch (Exception e) {
		    LogEx.write(e);
		}
		finally {
			if (inChannel != null) {
				try {
					inChannel.close();
				}
				catch (Exception e) {
					LogEx.write(e);
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				}
				catch (Exception e) {
					LogEx.write(e);
				}
			}
		}
	}

}
