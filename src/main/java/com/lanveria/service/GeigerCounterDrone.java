/*
 * Polls a UDP port for text datagrams that mix Geiger count lines with NMEA lines and keeps the
 * latest reading. start creates the GPS parser, resets the snapshot and schedules m_portTask,
 * which calls read each interval on a single background thread. read updates m_snap under
 * m_lockSnapShot and sets m_isModified, and getModifiedSnapShot returns each reading once, stamped
 * with the GPS position and time.
 */
package com.lanveria.service;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.utils.DateUtils;
import com.lanveria.gis.utils.LogEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class GeigerCounterDrone
{
	/////////////////////////////////////////////////////////////////////////////////
	/// Private Member

	private AtomicBoolean m_isAlive = new AtomicBoolean(false);

	private AtomicBoolean m_isFirstConnected = new AtomicBoolean(true);

	private AtomicBoolean m_isModified = new AtomicBoolean(false);

	/**
	 * Written by read on the scheduler thread and copied by getModifiedSnapShot on the caller's
	 * thread, always under m_lockSnapShot.
	 */
	private GeigerSnapShot m_snap = new GeigerSnapShot(false, 0,0.0,0,1,DateUtils.localToUtc(new Date()),0.0,0.0);

	private final ReentrantLock m_lockSnapShot = new ReentrantLock();

	private ScheduledExecutorService m_portScheduler = null;

	private String DeviceName = "AirDrone";

	private BluetoothGps m_gps = null;

	/**
	 * Last socket opened by read, kept so stop can close it from another thread.
	 */
	private DatagramSocket m_socket = null;

	///////////////////////////////////////////////////////////////////////////////
	/// Public Method

	public void start(int interval)
	{

		if(!m_isAlive.get())
		{
			m_gps = new BluetoothGps();

			m_isFirstConnected.set(true);

			m_lockSnapShot.lock();
			try
			{
				m_snap = new GeigerSnapShot(false, 0,0.0,0,1,DateUtils.localToUtc(new Date()),0.0,0.0);
				// Marking the blank snapshot modified makes the first getModifiedSnapShot after
				// start return it before any count arrives.
				m_isModified.set(true);
			}
			finally
			{
				m_lockSnapShot.unlock();
			}

			GyoroRemoteService.EventQueue.add(EventData.createDeviceConnecting(this.DeviceName));

			m_portScheduler = Executors.newSingleThreadScheduledExecutor();
			// The first run is immediate, and a run blocked in receive delays the next one, since
			// runs never overlap.
			m_portScheduler.scheduleAtFixedRate(m_portTask, 0, interval, TimeUnit.MILLISECONDS);

			m_isAlive.set(true);
		}
	}

	public void stop()
	{
		// getAndSet lets only one caller shut down, and clearing m_isModified drops a reading not
		// yet collected.
		if(m_isAlive.getAndSet(false))
		{
			//// Close Port ////
			m_isModified.set(false);

			if(m_portScheduler != null)
			{
				m_portScheduler.shutdown();
				m_portScheduler = null;
			}
			// Closing the socket ends a receive that is still waiting for a datagram.
			if(m_socket != null)
				m_socket.close();

			GyoroRemoteService.EventQueue.add(EventData.createDeviceDisconnected(this.DeviceName));
		}
	}

	public boolean isAlive()
	{

		return m_isAlive.get();
	}

	public boolean isConnected()
	{

		return m_isAlive.get();
	}

	public GeigerSnapShot getModifiedSnapShot()
	{
		GeigerSnapShot gcSnap = null;
		m_lockSnapShot.lock();
		try
		{
			// Null when nothing new arrived since the last call; m_gps is only created by start.
			if(m_isModified.getAndSet(false))
			{
				gcSnap = m_snap.clone();

				GpsSnapShot gpsSnap = m_gps.getSnapShot();

				gcSnap.Lon = gpsSnap.Position.X;
				gcSnap.Lat = gpsSnap.Position.Y;
				gcSnap.UtcTimeTicks = gpsSnap.Position.getUtcTime().getTime();
			}
		}
		finally
		{
			m_lockSnapShot.unlock();
		}

		return gcSnap;
	}

	///////////////////////////////////////////////////////////////////////////////
	/// Private Method

	private void read() throws Exception
	{
		int server_port = 12345;
		DatagramPacket p = new DatagramPacket(m_messageBuff, m_messageBuff.length); 
		DatagramSocket s = null;

		try
		{
			// A socket is bound to the fixed port for each call and closed in finally, so the port
			// is free between receives.
			s = m_socket = new DatagramSocket(server_port);
			s.receive(p);

		}
		catch(Exception ex)
		{
			LogEx.write(ex);
			// Nothing was received, so the previous datagram is not parsed again.
			p.setLength(0);
		}
		finally
		{
			if(null != s)
				s.close(); 
		}

		// cpm stays -1 unless a $GMCPM line parses, and only cpm >= 0 updates the snapshot; the
		// last such line wins, and battery is always 1.
		int cpm = -1;
		int warmup = 0;
		int battery = 1;
		if(p.getLength() > 0)
		{
			String text = new String(m_messageBuff, 0, p.getLength());
			String[] lines = text.split("\n");

			for(String line : lines)
			{
				String[] tk = line.split(",");
				if(tk.length == 4 && tk[0].equals("$GMCPM"))
				{
					//// Geiger ////
					cpm = -1;
					try{ cpm = Integer.parseInt(tk[1]); }catch(Exception exx){}
					warmup = 0;
					try{ warmup = Integer.parseInt(tk[2]); }catch(Exception exx){}
				}
				else
				{
					//// GPS ////
					try{ m_gps.parseNmeaData(line);}catch(Exception exx){ LogEx.write(exx); }
				}
			}
		}

		if(cpm >= 0)
		{
			// E.g. 300 cpm gives 2.0.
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



	///////////////////////////////////////////////////////////////////////////////
	/// Thread Task

	private byte[] m_messageBuff = new byte[1024];
	/**
	 * Exceptions are logged here because one escaping run would stop all later runs.
	 */
	private Runnable m_portTask = new Runnable()
	{
		public void run() 
		{
			if(m_isAlive.get())
			{
				try
				{
					read();
				}
				catch(Exception ex)
				{
					LogEx.write(ex);
				}
			}
		}
	};

}
