package com.dornelia.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.util.HexDump;
import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.PulseMeterConnectionStateCallback;
import com.dornelia.common.io.OneLineTextFile;

import java.util.UUID;

/**
 * BluetoothLEPulseMeterBase is a generalized implementation for bluetooth LE pulse meters.
 * The only part missing from this implementation are abstract methods to handle characteristic
 * data parsing and device specific initialization. A device needs to only implement these two
 * abstract methods to provide complete data sensing functionality.
 *
 *
 */
public abstract class BluetoothLEPulseMeterBase<T extends PulseMeterConnectionStateCallback> implements PulseMeter {
	
	/**
	 * Log tag for this class.
	 */
	private final static String TAG = BluetoothLEPulseMeterBase.class.getSimpleName();
	
	/**
	 * Standard client characteristic configuration descriptor. Writing the enable value to it
	 * makes the device send notifications.
	 */
	public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");	

	/**
	 * Written under this object's lock but volatile, so getConnectionState() can read it without
	 * locking. Its values are the 0/1/2 constants below.
	 */
	private volatile int connectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
	
    // vendor specific characteristic used for writing commands
	public final static UUID UUID_CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

	// vendor specific service holding UUID_CHARACTERISTIC
	public final static UUID UUID_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

	private final BluetoothAdapter bluetoothAdapter; // initialized in constructor

	private String bluetoothDeviceAddress; // initialized on first successful connect
	
	private BluetoothGatt bluetoothGatt;

	/**
	 * Volatile because GATT callbacks read it without the lock. It is null after close().
	 */
	private volatile T callback; // initialized on first successful connect
	
	private final Context context;
	
	/**
	 * Both arguments are required. The device and callback are supplied later, by connect().
	 */
	public BluetoothLEPulseMeterBase(final Context context, final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException
	{
		if (context == null)
			throw new IllegalArgumentException("context is null");
		
		if (bluetoothAdapter == null)
			throw new IllegalArgumentException("bluetoothAdapter is null");
		
		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
	}
	
	/*
	 * Implements callback methods for GATT events that the app cares about.  For example,
	 * connection change and services discovered.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// A failed start of service discovery closes the connection. A disconnect goes through
		// onDisconnect(), which ignores repeats, so the callback is not told twice.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth gatt connection state changed to: " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				OneLineTextFile.DebugToDefaultFile(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				boolean result = gatt.discoverServices();
				if (result == false) {					
					OneLineTextFile.DebugToDefaultFile(TAG, "Unable to discover services offered by the remote device.");
					close();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				OneLineTextFile.DebugToDefaultFile(TAG, "Disconnected from GATT server.");
				onDisconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			onCharacteristicUpdated(gatt, characteristic, status);
			// Another read is started after every completed read, whatever its status, so polling
			// continues alongside the timer reads.
			gatt.readCharacteristic(characteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status, so they are treated as successful.
			onCharacteristicUpdated(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}
		
		private void onCharacteristicUpdated(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, String.format("onCharacteristicRead status: %d.", status));
			}
			else
			{
				// The callback may be null here after close(), so onCharacteristicReceived must
				// allow for null.
				onCharacteristicReceived(characteristic, callback);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			if (status != BluetoothGatt.GATT_SUCCESS) {				
				Log.w(TAG, String.format("onServicesDiscovered status: %d.", status));
				close();
			} else {
				BluetoothLEPulseMeterBase.this.onServicesDiscovered(gatt);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		    if (status == BluetoothGatt.GATT_SUCCESS) {
		        Log.d(TAG, "Write to Characteristic Success! !");
		    }
		}
	};
	
	/**
	 *
	 * Does not use callback lock
	 */
	private synchronized boolean canUseExistingConnection(String address) {
		
		// Reuse needs the same address, a GATT object still kept and a disconnected state. close()
		// clears the address and GATT object, so only a connection ended by disconnect() can be
		// reused.
		return bluetoothDeviceAddress != null && 
				address.equals(bluetoothDeviceAddress) &&
                bluetoothGatt != null &&
                connectionState == STATE_DISCONNECTED;		
	}
	
	/**
	 *
	 *
	 *	- precondition canUseExistingConnection(device)
	 *
	 */
	private synchronized Integer tryUseExistingConnection(String address, T newCallback) {
	    // Previously connected device.  Try to reconnect.

		Integer returnValue = null;
		
		if (canUseExistingConnection(address))
		{
		    OneLineTextFile.DebugToDefaultFile(TAG, "Trying to use an existing BluetoothGatt for connection.");
	        connectionState = STATE_CONNECTING;
	        if (bluetoothGatt.connect()) {
	        	callback = newCallback;
	        	returnValue = connectionState;
	        } else {
	            connectionState = STATE_DISCONNECTED;
	        }
		}
		
		return returnValue;
	}

	
	/** 
	 * Description: this function tries to connect to the bluetooth device based on address using bluetoothAdapter.  
	 * It provides no additional functionality.  Should only be called from connect method.
	 * 
	 * Thread synchronization: protected by this object.
	 */
	private synchronized Integer doConnect(String address, T newCallback)
	{
		Integer returnValue = null;
		
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
		    OneLineTextFile.DebugToDefaultFile(TAG, "Device not found. Unable to connect.");
		}
		else
		{
	        // We want to directly connect to the device, so we are setting the autoConnect
	        // parameter to false.
	        OneLineTextFile.DebugToDefaultFile(TAG, "Trying to create a new connection.");	        
	        bluetoothGatt = device.connectGatt(context, false, gattCallback);
	        if (bluetoothGatt == null)			        	
	        {
	        	OneLineTextFile.DebugToDefaultFile(TAG, "Unable to create a GATT client.");	            
	        } else
	        {        
	        	// The address is kept so that connect() without arguments and reuse of the GATT
	        	// object can find the device again.
	        	bluetoothDeviceAddress = address;
	        	connectionState = STATE_CONNECTING;
	        	callback = newCallback;
				returnValue = connectionState;
	        }
		}
		
	    return returnValue;
	}
	
	/**
	 *
	 * Tries to reuse the existing GATT connection to the given address.
	 * 
	 * @return true if the existing connection is being reused and the callback has been notified, false otherwise.
	 * 
	 * precondition: address != null && callback != null
	 * 
	 * Thread Safe: yes
	 */
	private boolean checkExistingConnection(String address, T callback)
	{	
	    boolean returnValue = false;

		if (canUseExistingConnection(address))
		{
	        Integer result = tryUseExistingConnection(address, callback);
	        if (result != null)
	        {
	        	try {
					callback.onConnectionStateChange(this, result);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
	        	returnValue = true;
	        }        
		}

		return returnValue;
	}
	
	/**
	 *
	 * connect
	 *
	 * @param address
	 * @param callback
	 * @return true if connected is started and the callback will eventually be invoked, or already connected using the address, false if an error occured.
	 *
	 * @throws IllegalArgumentException if address or callback is null
	 *
	 * Thread Safe: yes
	 */
	public boolean connect(String address, T callback) throws IllegalArgumentException {
		if (address == null)
			throw new IllegalArgumentException("address is null");
		
		if (callback == null)
			throw new IllegalArgumentException("callback is null");

		boolean returnValue = true;

		if (!checkExistingConnection(address, callback))
		{
			// Releases any previous GATT object. If the state was not disconnected, the old
			// callback is told before the new one replaces it.
			close(); // close connection and notify that it is closed
			
			Integer result = doConnect(address, callback);
			if (result == null)
			{
				returnValue = false;
			} else
			{
				try {
					// This reports STATE_CONNECTING (1). STATE_CONNECTED follows from onConnect()
					// after services are discovered.
					callback.onConnectionStateChange(this, result);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * closes the connection if not already closed and forgets the previous connection.
	 * 
	 * Thread Safe: yes
	 */
	@Override
	public void close() {
		
		OneLineTextFile.DebugToDefaultFile("BFBLibController", "closing BluetoothLEPulseMeterBase");
		// Pending timer reads are dropped first. The handler also skips a read when the GATT
		// object is null.
		handler.removeMessages(TIMER_READ_TASK_MSG_TYPE);
        T callbackCopy;
        int connectionStateCopy;
        
        // Make sure no one is calling us during this change to the state of the object.
        synchronized (this) {
        	
        	// Captured before the field is cleared, so the disconnect notice goes to the callback
        	// that was active.
        	callbackCopy = callback;
                
            if (bluetoothGatt != null) {
                try
                {
	                bluetoothGatt.close();
	                OneLineTextFile.DebugToDefaultFile("BFBLibController", "BluetoothLEPulseMeterBase gatt closed");
                }
                catch (Exception e)
                {
                	OneLineTextFile.DebugToDefaultFile(TAG, "Error closing GATT");
        			Log.e(TAG, "Error closing GATT", e);
                }
                finally
                {
                    bluetoothGatt = null;
                } 
            }
            
            // reset our local state data so we have no assumed
            // connection state, bluetooth adapter could have been turned off
            // remembered device could have been forgotten.
            bluetoothDeviceAddress = null;
            callback = null;
            
            // There is no notification when the state is already disconnected, but the GATT
            // object, address and callback are still cleared.
            if (connectionState == STATE_DISCONNECTED)
            {
            	return; // we are not connected
            }
            
    		connectionState = STATE_DISCONNECTED;
    		
    		connectionStateCopy = connectionState;
        }
		
		try {
			// Invoked outside the lock so that the callback can re-enter this object.
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}
	
	/**
	 * 
	 * onConnect is called by the heart rate profile specific code
	 * when it is ready to receive communication from the other 
	 * device.
	 */
	protected final void onConnect()
	{
		T callbackCopy;
		int connectionStateCopy;
		synchronized (this) {
			// Moves from connecting or disconnected to connected. When already connected it
			// returns without notifying, so no duplicate notices are sent.
			if (connectionState == BluetoothLEPulseMeterBase.STATE_CONNECTING)
			{
				connectionState = BluetoothLEPulseMeterBase.STATE_CONNECTED;
			}
			else if (connectionState == BluetoothLEPulseMeterBase.STATE_DISCONNECTED)
			{
				OneLineTextFile.DebugToDefaultFile(TAG, "Connection state going from disconnected to connected, possibly due to reconnecting device");
				// presumably device reconnected
				connectionState = BluetoothLEPulseMeterBase.STATE_CONNECTED;
			} else
			{
				// already connected
				OneLineTextFile.DebugToDefaultFile(TAG, "Error, this.connectionState != STATE_CONNECTING");
				return;
			}
			callbackCopy = callback;
			connectionStateCopy = connectionState;
		}
		
		try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}
	
	/**
	 * Marks the connection as disconnected and notifies the callback.
	 * Called from BluetoothGattCallback.onConnectionStateChange.
	 */
	private void onDisconnect()
	{
		Log.d("BFBLibController", "BluetoothLEPulseMeterBase onDisconnect");
		T callbackCopy;
		int connectionStateCopy;
		synchronized (this) {
			// Repeated disconnect events after close() or disconnect() send no further
			// notification.
			if (connectionState == BluetoothLEPulseMeterBase.STATE_DISCONNECTED)
			{
				return;
			}
			connectionState = BluetoothLEPulseMeterBase.STATE_DISCONNECTED;
			callbackCopy = callback;
			connectionStateCopy = connectionState;
		}
		
		try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}
	
	
	/**
	 * connect. Connect to the existing device
	 * 
	 * @return true if connected is started and the callback will eventually be invoked, or already connected using the address, false if an error occurred.
	 * 
	 * - returns false if there is no previous device address
	 * 
	 * Thread Safe: yes
	 */
	@Override
	public boolean connect() {
		
		boolean returnValue = false;
		String addressCopy;
		T callbackCopy;
		
        synchronized (this) {
			
			// After close() the address is null, so this works only after disconnect() or while a
			// connection is still in progress.
			if (bluetoothDeviceAddress == null)
	        {
	            return returnValue;
	        }
			
			// An active or pending connection counts as success and sends no new notification.
			if (connectionState == STATE_CONNECTED || connectionState == STATE_CONNECTING)
	        {
				return true;
	        }
			
			// Copies are needed because close() below sets the address and callback fields to
			// null.
			addressCopy = bluetoothDeviceAddress;
			callbackCopy = callback;
		}
        
        if (checkExistingConnection(addressCopy, callbackCopy))
        {
        	returnValue = true;
        }
        else
        {
        	// The state is disconnected here, so close() sends no notification before the new
        	// connection is made.
        	close();
			Integer result = doConnect(addressCopy, callbackCopy);
			if (result == null)
			{
				returnValue = false; 
				// we can't use the existing connection
				// and we can't create a new connection.
			} else
			{
				try {
					callbackCopy.onConnectionStateChange(this, result);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
				returnValue = true; // we were able to create a new connection.
			}
        }
		
		return returnValue;
	}

	/**
	 * disconnect
	 *
	 * if we are not in a connected state, calling this method will not cause the
	 * callback to be called.
	 * 
	 * Thread Safe: yes
	 */
	@Override
	public void disconnect() {
		
		
		OneLineTextFile.DebugToDefaultFile("BFBLibController", "BluetoothLEPulseMeterBase disconnect");
		handler.removeMessages(TIMER_READ_TASK_MSG_TYPE);
		
		T callbackCopy;
		int connectionStateCopy;
        synchronized (this) {
        	
        	// The GATT object and address are kept so that connect() can reuse them. Only close()
        	// drops them.
        	if (bluetoothGatt != null) {
        		// if connecting, this will stop.
        		bluetoothGatt.disconnect();        		
            }
        	
        	// The GATT disconnect above is requested even when already disconnected, but the
        	// callback is notified only on a real state change.
        	if (connectionState == STATE_DISCONNECTED)
        	{
        		return;
        	}
        	
        	connectionState = STATE_DISCONNECTED;
        	
        	callbackCopy = callback;
        	
        	connectionStateCopy = connectionState;
		}
        
        try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}

	/**
	 * getConnectionState
	 * 
	 * @return - 0 for STATE_DISCONNECTED; 1 for STATE_CONNECTING; 2 for STATE_CONNECTED;
	 * 
	 * Thread Safe: yes
	 */
	@Override
	public int getConnectionState() {
		return connectionState;
	}
	
	/**
	 * isConnectingToDevice(String address);
	 * 
	 * @return - true when trying to connect to this device.
	 * 
	 * Thread Safe: yes
	 */
	public synchronized boolean isConnectingToDevice(String address) throws IllegalArgumentException {
		if (address == null)
			throw new IllegalArgumentException("address is null");
		
		// The state is connecting only while an address is stored, so the address is non-null
		// here.
		return connectionState == STATE_CONNECTING && bluetoothDeviceAddress.equals(address);
	}

	/**
	 *
	 * Performs the scheduled characteristic reads.
	 * Thread Safe: yes
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == TIMER_READ_TASK_MSG_TYPE) {

				// The lock stops close() from releasing the GATT object between the null check and
				// the read.
				synchronized (BluetoothLEPulseMeterBase.this) {

					/**
					 * disconnect() could have been called;
					 */
					if (bluetoothGatt != null)
						bluetoothGatt
								.readCharacteristic((BluetoothGattCharacteristic) msg.obj);
				}
			}

		}
	};

	private final static int TIMER_READ_TASK_MSG_TYPE = 1;

	/**
	 * The characteristic travels as the message object. close() and disconnect() cancel every
	 * message of this type.
	 */
	protected void scheduleTimerReadTask(
			BluetoothGattCharacteristic characteristic, long delayTime) {
		handler.sendMessageDelayed(
				handler.obtainMessage(TIMER_READ_TASK_MSG_TYPE,
						characteristic), delayTime);
	}
	
	protected final String getDeviceName()
	{
		// Returns null once close() has dropped the GATT object.
		return bluetoothGatt == null ? null : bluetoothGatt.getDevice().getName(); 
	}
	
	
	/**
	 * 
	 * Enables notification and writes the enabled notification configuration to the
	 * gatt client characteristic config descriptor.
	 */
	protected static void enableCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
	{
				
		// Enable notification for the Characteristic.
		boolean result = gatt.setCharacteristicNotification(
				characteristic, true);
		// Failures are only logged, and the caller goes on to report the connection anyway.
		if (result == false) {
			Log.w(TAG, "Unable to enable characteristic notification.");
		}

		// Write the enabled notification configuration to the
		// gatt client characteristic descriptor.
		BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		if (gattDescriptor == null) {
			Log.w(TAG, "Required characteristic descriptor not found.");
		}
		else
		{
			// The descriptor value is set locally first, then written to the device. The write is
			// not attempted if setting the local value fails.
			result = gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (result == false) {
				Log.w(TAG, "Unable to update the locally stored value for the client characteristic config descriptor.");
			}
			else		
			{
				result = gatt.writeDescriptor(gattDescriptor);
				if (result == false) {
					Log.w(TAG, "Unable to write the locally stored value of the client characteristic config descriptor to the remote device.");
				}
			}
		}
	}

	/**
	 *
	 * Writes the command byte for the given data rate index (0 to 4).
	 * Any other index writes a zero byte.
	 */
	protected void setDataRate(BluetoothGattCharacteristic characteristic, int dataRate)
	{

		Log.d(TAG, "setDataRate: " + dataRate);
		final byte[] tx0 = new byte[1];
		// Indexes 0 to 4 map to consecutive command bytes from -16 to -12.
		switch (dataRate) {
			case 0:
				tx0[0] = -16;
				break;
			case 1:
				tx0[0] = -15;
				break;
			case 2:
				tx0[0] = -14;
				break;
			case 3:
				tx0[0] = -13;
				break;
			case 4:
				tx0[0] = -12;
				break;
			default:
				break;
		}
		writeCharacteristic(characteristic, tx0);

	}


	/**
	 * Send data to peripheral connected to this device
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] tx) {
		boolean status = false;
		Log.d(TAG, "writing bytes: " + HexDump.toHexString(tx));
		// Read once: close() may clear the field on another thread.
		final BluetoothGatt bluetoothGatt = this.bluetoothGatt;
		// Check if there is a GATT connection
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.e(TAG, "BluetoothAdapter not initialized");
			return status;
		}
		// get the vendor specific service on the remote device
		BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE);
		if (service == null) {
			Log.e(TAG, "service not found!");
		} else {
			BluetoothGattCharacteristic ch = service.getCharacteristic(UUID_CHARACTERISTIC);
			if (ch == null) {
				Log.e(TAG, "char not found!");
			} else {
				// write the value into the UUID_CHARACTERISTIC.
				ch.setValue(tx);
				status = bluetoothGatt.writeCharacteristic(ch);
				if (status == false) { // ble write to remote device failed
					Log.e(TAG, "writeCharacteristic 2 failed");
				}
			}
		}
		return(status);
	}

	/** Handle updates of new data */
	protected abstract void onCharacteristicReceived(BluetoothGattCharacteristic characteristic, T callback);

	/**
	 * Called after services have been discovered successfully. Implementations
	 * take device specific actions in response to service discovery.
	 * 
	 * @param gatt
	 */
	protected abstract void onServicesDiscovered(BluetoothGatt gatt);
	
}
