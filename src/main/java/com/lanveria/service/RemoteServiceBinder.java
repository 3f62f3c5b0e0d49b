/*
 * Binder plumbing for the service. asInterface returns the Stub itself when the binder lives in
 * this process, and otherwise wraps it in a Proxy that turns each method into a parcel sent with
 * transact. On the service side, onTransact checks the interface token, reads the arguments, calls
 * the abstract method and replies with a no-exception header followed by an int result, which is 0
 * for void calls. Proxy and Stub therefore share one layout for each call: the token, then the
 * arguments in declaration order, with a Bluetooth device written as a presence flag before its
 * fields.
 */
package com.lanveria.service;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of GyoroRemoteService. Unlike RemoteServiceEvent every call is two-way: the
 * caller waits, and the reply parcel brings back the exception header and any boolean result.
 */
public interface RemoteServiceBinder extends IInterface
{

	/**
	 * Service implementations extend Stub and fill in the abstract methods. Stub is also the
	 * Binder object to which the framework delivers transactions.
	 */
	public abstract class Stub extends Binder implements RemoteServiceBinder {
		
		/**
		 * Every Proxy call sends this string as its interface token, and enforceInterface checks
		 * it, so both sides must use exactly this value.
		 */
		private static final String DESCRIPTOR = "com.lanveria.service.RemoteServiceBinder";
		
		/**
		 * The wire contract with the other process, starting at FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_connectGc = 1;
		static final int TRANSACTION_connectDrone = 2;
		static final int TRANSACTION_disconnectGc = 3;
		static final int TRANSACTION_getTodaysGcSnapShots = 4;
		static final int TRANSACTION_isAliveGc = 5;
		static final int TRANSACTION_connectGps = 6;
		static final int TRANSACTION_disconnectGps = 7;
		static final int TRANSACTION_startTracking = 8;
		static final int TRANSACTION_getCurrentGpsSnapShots = 9;
		static final int TRANSACTION_stopTracking = 10;
		static final int TRANSACTION_isAliveGps = 11;
		static final int TRANSACTION_isTracking = 12;
		static final int TRANSACTION_setEventListener = 13;
		static final int TRANSACTION_removeEventListener = 14;
		static final int TRANSACTION_connectMeasureDevice = 15;
		static final int TRANSACTION_disconnectMeasureDevice = 16;
		static final int TRANSACTION_isAliveMeasureDevice = 17;
		static final int TRANSACTION_setOutputStoragePath = 18;

		public Stub()
		{
			// Registers this object under DESCRIPTOR, so queryLocalInterface can hand it to
			// callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into a RemoteServiceBinder interface,
		 * generating a proxy if needed.
		 */
		public static RemoteServiceBinder asInterface(IBinder obj) {
			// A null binder yields null, so callers must check the result.
			if ((obj == null)) {
				return null;
			}
			// A matching local interface means the Stub is in this process, so calls skip
			// parcelling. Otherwise a Proxy sends every call through transact.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof RemoteServiceBinder))) {
				return ((RemoteServiceBinder) iin);
			}
			// A new Proxy is made on every call for a remote binder; none is cached.
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * A device goes as a nullable parcelable: an int flag of 1 or 0, then the device for 1.
		 */
		static BluetoothDevice readDevice(Parcel data) {
			// E.g. a null device on the Proxy side writes only the 0, which reads back here as
			// null.
			return (0 != data.readInt()) ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException 
		{
			// Each call reads its arguments in the Proxy's write order, then writes the exception
			// header and, for the isAlive and isTracking calls, the result as an int.
			boolean _result = false;
			switch (code) {
				// Returns before the shared reply at the end, so only the descriptor string is
				// written.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_connectGc: {
					// enforceInterface throws a SecurityException when the token does not match,
					// before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// The device is read before the interval because the Proxy writes it first.
					BluetoothDevice _arg0 = readDevice(data);
					this.connectGc(_arg0, data.readInt());
					break;
				}
				case TRANSACTION_connectDrone: {
					data.enforceInterface(DESCRIPTOR);
					this.connectDrone(data.readInt());
					break;
				}
				case TRANSACTION_disconnectGc: {
					data.enforceInterface(DESCRIPTOR);
					this.disconnectGc();
					break;
				}
				case TRANSACTION_getTodaysGcSnapShots: {
					data.enforceInterface(DESCRIPTOR);
					this.getTodaysGcSnapShots();
					break;
				}
				case TRANSACTION_isAliveGc: {
					data.enforceInterface(DESCRIPTOR);
					// Only the four isAlive and isTracking calls set _result; every other call
					// leaves it false.
					_result = this.isAliveGc();
					break;
				}
				case TRANSACTION_connectGps: {
					data.enforceInterface(DESCRIPTOR);
					BluetoothDevice _arg0 = readDevice(data);
					// The secure flag travels as an int, where any non-zero value means true.
					this.connectGps(_arg0, 0 != data.readInt());
					break;
				}
				case TRANSACTION_disconnectGps: {
					data.enforceInterface(DESCRIPTOR);
					this.disconnectGps();
					break;
				}
				case TRANSACTION_startTracking: {
					data.enforceInterface(DESCRIPTOR);
					this.startTracking(data.readInt());
					break;
				}
				case TRANSACTION_getCurrentGpsSnapShots: {
					data.enforceInterface(DESCRIPTOR);
					this.getCurrentGpsSnapShots();
					break;
				}
				case TRANSACTION_stopTracking: {
					data.enforceInterface(DESCRIPTOR);
					this.stopTracking();
					break;
				}
				case TRANSACTION_isAliveGps: {
					data.enforceInterface(DESCRIPTOR);
					_result = this.isAliveGps();
					break;
				}
				case TRANSACTION_isTracking: {
					data.enforceInterface(DESCRIPTOR);
					_result = this.isTracking();
					break;
				}
				case TRANSACTION_setEventListener: {
					data.enforceInterface(DESCRIPTOR);
					// The listener arrives as a bare binder and is rewrapped through
					// RemoteServiceEvent.Stub.asInterface before the call.
					this.setEventListener(RemoteServiceEvent.Stub.asInterface(data.readStrongBinder()));
					break;
				}
				case TRANSACTION_removeEventListener: {
					data.enforceInterface(DESCRIPTOR);
					this.removeEventListener(RemoteServiceEvent.Stub.asInterface(data.readStrongBinder()));
					break;
				}
				case TRANSACTION_connectMeasureDevice: {
					data.enforceInterface(DESCRIPTOR);
					BluetoothDevice _arg0 = readDevice(data);
					this.connectMeasureDevice(_arg0, 0 != data.readInt());
					break;
				}
				case TRANSACTION_disconnectMeasureDevice: {
					data.enforceInterface(DESCRIPTOR);
					this.disconnectMeasureDevice();
					break;
				}
				case TRANSACTION_isAliveMeasureDevice: {
					data.enforceInterface(DESCRIPTOR);
					_result = this.isAliveMeasureDevice();
					break;
				}
				case TRANSACTION_setOutputStoragePath: {
					data.enforceInterface(DESCRIPTOR);
					// readString mirrors the Proxy's writeString, so a null path arrives as null.
					this.setOutputStoragePath(data.readString());
					break;
				}
				default:
					// Unknown codes go to Binder's own handling and skip the shared reply below.
					return super.onTransact(code, data, reply, flags);
			}
			// Every known call except the descriptor query reaches this point. Void calls reply 0,
			// so the Proxy reads the result the same way for all of them.
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			return true;
		}
		
		private static class Proxy implements RemoteServiceBinder {
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not the Proxy, so it can be passed back into
				// asInterface or written into another parcel.
				return mRemote;
			}
			
			private Parcel obtain() {
				Parcel _data = Parcel.obtain();
				// Every call starts with the token that enforceInterface checks on the other side.
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}
			
			private Parcel obtain(BluetoothDevice device) {
				Parcel _data = obtain();
				// Mirrors readDevice: flag 1 and then the device's own fields, or flag 0 alone.
				if ((device != null)) {
					_data.writeInt(1);
					device.writeToParcel(_data, 0);
				}
				else {
					_data.writeInt(0);
				}
				return _data;
			}
			
			/**
			 * Sends the call and waits. An exception thrown on the other side is rethrown here by
			 * readException; the result is the int the Stub writes after it.
			 */
			private boolean call(int code, Parcel _data) throws RemoteException {
				Parcel _reply = Parcel.obtain();
				try {
					// Flag 0 makes the call two-way, so this blocks until the Stub has replied.
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					return 0 != _reply.readInt();
				}
				finally {
					// Both parcels go back to the pool even when readException throws, so a caller
					// must not touch _data after call.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void connectGc(BluetoothDevice device, int intervalSeconds) throws RemoteException {
				Parcel _data = obtain(device);
				_data.writeInt(intervalSeconds);
				// For void calls the result int is read and dropped.
				call(TRANSACTION_connectGc, _data);
			}
			
			@Override
			public void connectDrone(int intervalSeconds) throws RemoteException {
				Parcel _data = obtain();
				_data.writeInt(intervalSeconds);
				call(TRANSACTION_connectDrone, _data);
			}
			
			@Override
			public void disconnectGc() throws RemoteException {
				call(TRANSACTION_disconnectGc, obtain());
			}
			
			@Override
			public void getTodaysGcSnapShots() throws RemoteException {
				call(TRANSACTION_getTodaysGcSnapShots, obtain());
			}
			
			@Override
			public boolean isAliveGc() throws RemoteException {
				return call(TRANSACTION_isAliveGc, obtain());
			}
			
			@Override
			public void connectGps(BluetoothDevice device, boolean secure) throws RemoteException {
				Parcel _data = obtain(device);
				_data.writeInt(secure ? 1 : 0);
				call(TRANSACTION_connectGps, _data);
			}
			
			@Override
			public void disconnectGps() throws RemoteException {
				call(TRANSACTION_disconnectGps, obtain());
			}
			
			@Override
			public void startTracking(int intervalSeconds) throws RemoteException {
				Parcel _data = obtain();
				_data.writeInt(intervalSeconds);
				call(TRANSACTION_startTracking, _data);
			}
			
			@Override
			public void getCurrentGpsSnapShots() throws RemoteException {
				call(TRANSACTION_getCurrentGpsSnapShots, obtain());
			}
			
			@Override
			public void stopTracking() throws RemoteException {
				call(TRANSACTION_stopTracking, obtain());
			}
			
			@Override
			public boolean isAliveGps() throws RemoteException {
				return call(TRANSACTION_isAliveGps, obtain());
			}
			
			@Override
			public boolean isTracking() throws RemoteException {
				return call(TRANSACTION_isTracking, obtain());
			}
			
			@Override
			public void setEventListener(RemoteServiceEvent listener) throws RemoteException {
				Parcel _data = obtain();
				// The binder crosses the process rather than the wrapper, and the Stub side wraps
				// it again.
				_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
				call(TRANSACTION_setEventListener, _data);
			}
			
			@Override
			public void removeEventListener(RemoteServiceEvent listener) throws RemoteException {
				Parcel _data = obtain();
				_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
				call(TRANSACTION_removeEventListener, _data);
			}
			
			@Override
			public void connectMeasureDevice(BluetoothDevice device, boolean secure) throws RemoteException {
				Parcel _data = obtain(device);
				_data.writeInt(secure ? 1 : 0);
				call(TRANSACTION_connectMeasureDevice, _data);
			}
			
			@Override
			public void disconnectMeasureDevice() throws RemoteException {
				call(TRANSACTION_disconnectMeasureDevice, obtain());
			}
			
			@Override
			public boolean isAliveMeasureDevice() throws RemoteException {
				return call(TRANSACTION_isAliveMeasureDevice, obtain());
			}
			
			@Override
			public void setOutputStoragePath(String storagePath) throws RemoteException {
				Parcel _data = obtain();
				_data.writeString(storagePath);
				call(TRANSACTION_setOutputStoragePath, _data);
			}
		}
	}
	
	public void connectGc(BluetoothDevice device, int intervalSeconds) throws RemoteException;
	
	public void connectDrone(int intervalSeconds) throws RemoteException;
	
	public void disconnectGc() throws RemoteException;
	
	/**
	 * The readings come back later through RemoteServiceEvent.GetTodaysSnapShots.
	 */
	public void getTodaysGcSnapShots() throws RemoteException;
	
	/**
	 * The boolean comes back as the reply int, where non-zero means true.
	 */
	public boolean isAliveGc() throws RemoteException;
	
	/**
	 * A null device connects the built-in GPS.
	 */
	public void connectGps(BluetoothDevice device, boolean secure) throws RemoteException;
	
	public void disconnectGps() throws RemoteException;
	
	public void startTracking(int intervalSeconds) throws RemoteException;
	
	/**
	 * The copy's file name comes back later through RemoteServiceEvent.GetCurrentGpsSnapShots.
	 */
	public void getCurrentGpsSnapShots() throws RemoteException;
	
	public void stopTracking() throws RemoteException;
	
	public boolean isAliveGps() throws RemoteException;
	
	public boolean isTracking() throws RemoteException;
	
	public void setEventListener(RemoteServiceEvent listener) throws RemoteException;
	
	public void removeEventListener(RemoteServiceEvent listener) throws RemoteException;
	
	public void connectMeasureDevice(BluetoothDevice device, boolean secure) throws RemoteException;
	
	public void disconnectMeasureDevice() throws RemoteException;
	
	public boolean isAliveMeasureDevice() throws RemoteException;
	
	/**
	 * A null path is allowed, since writeString and readString carry null through.
	 */
	public void setOutputStoragePath(String storagePath) throws RemoteException;
}
