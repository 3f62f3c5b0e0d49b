/*
 * Binder interface for event callbacks that carry device connection changes, GPS and Geiger
 * snapshots, measured values and tracking notices across processes. Stub is the receiving side:
 * onTransact checks the interface token, unmarshals each transaction's arguments and calls the
 * matching abstract method. Proxy is the sending side: each method writes the token and arguments
 * in the order Stub reads them, then sends a one-way transaction, so callers never wait and get
 * nothing back. asInterface chooses between the local Stub and a new Proxy.
 */
package com.lanveria.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanveria.gis.dataconvert.geiger.GeigerSnapShot;
import com.lanveria.gis.dataconvert.gps.GpsSnapShot;
import com.lanveria.gis.dataconvert.gps.MeasuredValues;

public interface RemoteServiceEvent extends IInterface
{

	public abstract class Stub extends Binder implements RemoteServiceEvent {
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface on
		 * receipt, so both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "com.lanveria.service.RemoteServiceEvent";
		
		/**
		 * Codes 1 through 9 pair each Proxy method with its onTransact case, and both sides must
		 * agree on every number.
		 */
		static final int TRANSACTION_DeviceConnecting = 1;
		static final int TRANSACTION_DeviceConnected = 2;
		static final int TRANSACTION_DeviceDisconnected = 3;
		static final int TRANSACTION_DeviceErrored = 4;
		static final int TRANSACTION_ValueChanged = 5;
		static final int TRANSACTION_ValueMeasured = 6;
		static final int TRANSACTION_GetTodaysSnapShots = 7;
		static final int TRANSACTION_StopTracking = 8;
		static final int TRANSACTION_GetCurrentGpsSnapShots = 9;

	    public Stub()
	    {
	    	// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
	    	// process returns it directly.
	    	this.attachInterface(this, DESCRIPTOR);
	    }
	    
	    /**
	     * Cast an IBinder object into a RemoteServiceEvent interface,
	     * generating a proxy if needed.
	     */
	    public static RemoteServiceEvent asInterface(IBinder obj) {
	        if ((obj == null)) {
	            return null;
	        }
	        // In the same process the binder is the Stub itself and is returned without
	        // marshalling; otherwise calls go through a Proxy that parcels them.
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof RemoteServiceEvent))) {
	            return ((RemoteServiceEvent) iin);
	        }
	        return new Proxy(obj);
	    }
	    
	    @Override
	    public IBinder asBinder() {
	        return this;
	    }
	    
	    /**
	     * For calls from another process this runs on a binder pool thread, so implementations of
	     * the event methods must not assume the main thread.
	     */
	    @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException 
	    {
	        switch (code) {
				case INTERFACE_TRANSACTION: {
		        	// Binder's descriptor query, answered with DESCRIPTOR.
		        	reply.writeString(DESCRIPTOR);
		            return true;
		        }
				case TRANSACTION_DeviceConnecting: {
		        	// Rejects the call when the token the sender wrote differs from DESCRIPTOR.
		        	data.enforceInterface(DESCRIPTOR);
		        	String _arg0;
		            _arg0 = data.readString();
		            // No reply is written for any event, matching the one-way sends in Proxy.
		            this.DeviceConnecting(_arg0);
		            return true;
		        }
		        case TRANSACTION_DeviceConnected: {
		        	data.enforceInterface(DESCRIPTOR);
		        	String _arg0;
		            _arg0 = data.readString();
		            this.DeviceConnected(_arg0);
		            return true;
		        }
		        case TRANSACTION_DeviceDisconnected: {
		        	data.enforceInterface(DESCRIPTOR);
		            String _arg0;
		            _arg0 = data.readString();
		            this.DeviceDisconnected(_arg0);
		            return true;
		        }
		        case TRANSACTION_DeviceErrored: {
		        	data.enforceInterface(DESCRIPTOR);
		            String _arg0;
		            String _arg1;
		            _arg0 = data.readString();
		            _arg1 = data.readString();        
		            this.DeviceErrored(_arg0, _arg1);
		            return true;
		        }
		        case TRANSACTION_ValueChanged: {
		        	data.enforceInterface(DESCRIPTOR);
		        	GpsSnapShot _arg0;
		            // A leading int of 0 stands for a null snapshot, and any other value means the
		            // object's fields follow; Proxy writes 1 or 0.
		            if ((0 != data.readInt())) {
		            	_arg0 = GpsSnapShot.CREATOR.createFromParcel(data);
		            }
		            else {
		            	_arg0 = null;
		            }
		            GpsSnapShot[] _arg1;
		            // Read order must match Proxy.ValueChanged: flagged GPS snapshot, typed GPS
		            // array, string array, then flagged Geiger snapshot. A null array sent by
		            // Proxy comes back as null.
		            _arg1 = data.createTypedArray(GpsSnapShot.CREATOR);
		            
		            String[] _arg2;
		            _arg2 = data.createStringArray();
		            
		            GeigerSnapShot _arg3;
		            if ((0 != data.readInt())) {
		            	_arg3 = GeigerSnapShot.CREATOR.createFromParcel(data);
		            }
		            else {
		            	_arg3 = null;
		            }
		            
		            // Any of the four arguments may be null here, so implementations must handle
		            // that.
		            this.ValueChanged(_arg0, _arg1, _arg2, _arg3);
		            return true;
		        }
		        case TRANSACTION_ValueMeasured: {
		        	data.enforceInterface(DESCRIPTOR);
		        	MeasuredValues _arg0;
		            if ((0 != data.readInt())) {
		            	_arg0 = MeasuredValues.CREATOR.createFromParcel(data);
		            }
		            else {
		            	_arg0 = null;
		            }
		            this.ValueMeasured(_arg0);
		            return true;
		            
					
		        }
		        case TRANSACTION_GetTodaysSnapShots: {
		        	data.enforceInterface(DESCRIPTOR);
		            GeigerSnapShot[] _arg0;
		            // The array is the whole payload, and because no reply travels back, this call
		            // delivers data rather than fetching it.
		            _arg0 = data.createTypedArray(GeigerSnapShot.CREATOR);
		            
		            this.GetTodaysSnapShots(_arg0);
		            
		            return true;
		            
					
		        }
		        
		        case TRANSACTION_StopTracking: {
		        	data.enforceInterface(DESCRIPTOR);
		            String _arg0;
		            _arg0 = data.readString();
		            this.StopTracking(_arg0);
		            return true;
		        }
		        
		        case TRANSACTION_GetCurrentGpsSnapShots: {
		        	data.enforceInterface(DESCRIPTOR);
		        	String _arg0;
		            _arg0 = data.readString();
		            
		            this.GetCurrentGpsSnapShots(_arg0);
		            
		            return true;
		            
					
		        }
		    }
			// Codes not listed fall to Binder's default handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
	    }
	    
	    /**
	     * Sending side used when the target lives in another process, and it holds only the remote
	     * binder.
	     */
	    private static class Proxy implements RemoteServiceEvent {
	        private IBinder mRemote;
	        
	        Proxy(IBinder remote) {
	            mRemote = remote;
	        }
	        
	        @Override
			public IBinder asBinder() {
	            return mRemote;
	        }
	        
	        public String getInterfaceDescriptor() {
	            return DESCRIPTOR;
	        }
	        
	        @Override
			public void DeviceConnecting(String deviceName) throws RemoteException {
	        	// The Parcel comes from a shared pool and goes back in finally, even when transact
	        	// throws.
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	_data.writeString(deviceName);
					// FLAG_ONEWAY with a null reply returns once the data is queued, and the
					// receiver's exceptions are not reported back.
					mRemote.transact(TRANSACTION_DeviceConnecting, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
				
			}
	        
	        @Override
			public void DeviceConnected(String deviceName) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	_data.writeString(deviceName);
					mRemote.transact(TRANSACTION_DeviceConnected, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
				
			}
	        
	        @Override
	        public void DeviceDisconnected(String deviceName) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	_data.writeString(deviceName);
					mRemote.transact(TRANSACTION_DeviceDisconnected, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
				
			}		
	        
	        @Override
			public void DeviceErrored(String msg, String deviceName) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	// msg is written before deviceName, and Stub reads them in that same order as
	            	// _arg0 and _arg1.
	            	_data.writeString(msg);
	            	_data.writeString(deviceName);
					mRemote.transact(TRANSACTION_DeviceErrored, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }				
			}
	        
	        @Override
			public void ValueChanged(GpsSnapShot gpsSnap, GpsSnapShot[] gpsSnaps, String[] gpsLogdata, GeigerSnapShot gcSnap) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                // A nullable object is sent as a flag: 1 followed by its fields, or 0 alone,
	                // so Stub can rebuild null.
	                if ((gpsSnap != null)) {
	                	_data.writeInt(1);
	                	gpsSnap.writeToParcel(_data, 0);
	                }
	                else {
	                	_data.writeInt(0);
	                }
	                
	                // writeTypedArray accepts a null array and records it so that createTypedArray
	                // returns null.
	                _data.writeTypedArray(gpsSnaps, 0);
	                
	                _data.writeStringArray(gpsLogdata);
	                
	                if ((gcSnap != null)) {
	                	_data.writeInt(1);
	                	gcSnap.writeToParcel(_data, 0);
	                }
	                else {
	                	_data.writeInt(0);
	                }
	                
					mRemote.transact(TRANSACTION_ValueChanged, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
				
			}
	        
	        @Override
			public void ValueMeasured(MeasuredValues mdSnap) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                if ((mdSnap != null)) {
	                	_data.writeInt(1);
	                	mdSnap.writeToParcel(_data, 0);
	                }
	                else {
	                	_data.writeInt(0);
	                }
	                
					mRemote.transact(TRANSACTION_ValueMeasured, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
				
			}
	        
	        @Override
			public void GetTodaysSnapShots(GeigerSnapShot[] gcSnap) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                                
	                // Only the array is sent, and as with every method here, nothing comes back.
	                _data.writeTypedArray(gcSnap, 0);	                
	                
					mRemote.transact(TRANSACTION_GetTodaysSnapShots, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
			}

	        @Override
			public void StopTracking(String filename) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(filename);
	                
					mRemote.transact(TRANSACTION_StopTracking, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
			}
	        
	        @Override
			public void GetCurrentGpsSnapShots(String filename) throws RemoteException {
	        	Parcel _data = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	// The name string is the only argument, and the call carries no reply.
	            	_data.writeString(filename);
	                                	                
					mRemote.transact(TRANSACTION_GetCurrentGpsSnapShots, _data, null,
							IBinder.FLAG_ONEWAY);
	            }
	            finally {
	            	_data.recycle();
	            }
			}
	    }
	}
	
	/**
	 * Proxy calls throw RemoteException when the transaction cannot be delivered, for example when
	 * the receiving process has died.
	 */
	public void DeviceConnecting(String deviceName) throws RemoteException;
	
	public void DeviceConnected(String deviceName) throws RemoteException;
	
	public void DeviceDisconnected(String deviceName) throws RemoteException;
	
	public void DeviceErrored(String msg, String deviceName) throws RemoteException;
	
	public void ValueChanged(GpsSnapShot gpsSnap, GpsSnapShot[] gpsSnaps, String[] gpsLogdata,  GeigerSnapShot gcSnap) throws RemoteException;
	
	public void ValueMeasured(MeasuredValues mdSnap) throws RemoteException;
	
	public void GetTodaysSnapShots(GeigerSnapShot[] gcSnap) throws RemoteException;
	
	public void StopTracking(String filename) throws RemoteException;
	
	public void GetCurrentGpsSnapShots(String fileName) throws RemoteException;
}
