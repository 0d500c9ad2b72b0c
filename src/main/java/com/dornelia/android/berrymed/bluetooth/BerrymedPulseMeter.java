package com.dornelia.android.berrymed.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.hoho.android.usbserial.util.HexDump;
import com.dornelia.android.berrymed.Callback;
import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.common.io.OneLineTextFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

/**
 * This class represents a pulse meter device connected through a Bluetooth
 * serial (RFCOMM) socket.
 */
public class BerrymedPulseMeter implements PulseMeter {
	
	/*
	 * Toggle these to display information on received bitstream
	 */
	private static final boolean LOG_BLUETOOTH_ACTIVITY = false;
	// checks to ensure the packets are in the correct order and valid
	private static final boolean TEST_DATA_INTEGRITY = true;
		
	/**
	 * Represents the internal worker thread responsible for talking to a Bluetooth device.
	 * This thread waits for the Android Bluetooth Socket to connect to the remote device and
	 * then enters an infinite loop reading the data packets sent by the device and notifying
	 * the user of any changes.
	 */
	private final class WorkerThread extends Thread {
		
		// UUID for Serial Port Profile
	  public final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		/**
		 * Guards cancel so that the socket is taken and closed only once.
		 */
		private Boolean isCancelled = false;

		
		/*
		 * Fields.
		 */
		private final BluetoothDevice device;
		/**
		 * Volatile because cancel clears it from another thread while run reads it; run treats a
		 * NullPointerException on the socket as cancellation.
		 */
		private volatile BluetoothSocket socket;

		
		/**
		 * Begin constructor. 
		 * Initializes an instance of {@link WorkerThread}.
		 */
		public WorkerThread(final BluetoothDevice device) throws IOException {
			this.device = device;
			this.socket = this.device.createRfcommSocketToServiceRecord(UUID_SPP);
		}

		
		/**
		 * Cancels the worker thread. This closes the Bluetooth socket, which will cause the outstanding
		 * blocking call to be canceled and thrown, thus tearing down the worker thread. It is
		 * responsibility of the caller to notify the user what the closure has occurred.
		 */
		public final void cancel() {
			BluetoothSocket bluetoothSocket;
			
			synchronized (this.isCancelled) {
				if (this.isCancelled) {
					return;
				}

				// The socket is taken and cleared under the lock and closed outside it. A null
				// socket is how run and close detect cancellation.
				bluetoothSocket = this.socket;
				this.socket = null;
				this.isCancelled = true;
			}
			
			try {
				// Closing unblocks a pending connect or read in run. The caller of cancel, not the
				// worker, reports the state change.
				bluetoothSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Unable to close Bluetooth socket while cancelling the worker thread.", e);
			}
		}
		
		
		/**
		 * Closes the connection to the device and notifies the callback of the state change.
		 * Closing the Bluetooth socket will also cancel the outstanding blocking input stream
		 * reading call.
		 */
		private void close() {
			try {
				// A null socket means the thread was cancelled. close then returns without calling
				// onDisconnect, because the canceller reports the state change.
				this.socket.close();
			} catch (NullPointerException e) {
				return;
			} catch (IOException e) {
				Log.e(TAG, "Unable to close Bluetooth socket.", e);
			}
			
			onDisconnect();
		}			
		
		
		/**
		 * {@inheritDoc}
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			Log.i(TAG, "Worker thread started.");
			setName(WorkerThread.class.getCanonicalName());
			
			// connects to device
			try {
				this.socket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Unable to establish a Bluetooth socket connection.", e);
				close();
				
				return;
			} catch (NullPointerException e) {
				
				return;
			}
			
			
			// tries to get an input stream to the socket
			InputStream inputStream;
			try {
				inputStream = this.socket.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, "Unable to get a Bluetooth socket input stream.", e);
				close();
				
				return;
			} catch (NullPointerException e) {
				
				return;
			}
														
			// tries to get an output stream to the socket
			try {
				// The output stream is only checked for availability; nothing is ever written.
				this.socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Unable to get a Bluetooth socket output stream.", e);
				close();
				
				return;
			} catch (NullPointerException e) {
				
				return;
			}
			
			// the thread has been cancelled meanwhile
			if (null == this.socket) {
				return;
			}
			
			onConnect();
			
			// collects incoming bytes until a full packet can be checked
			LinkedList<Byte> totalBuffer = new LinkedList<Byte>();
			// These are doubles so that the rate and ratio divisions in the statistics are done in
			// floating point.
			double packetOkCounter = 0;
			double badPkts = 0;
			long start = System.nanoTime();
			long stop = 0;
			double elapsedSeconds = 0;
			int previousPacketIndex = 0;
			int previousLogTime = 0;
			int dataLength = 0;

		
			// reads incoming data until reading the socket fails
			while (true) {
				int MAX_NUMBER_OF_BYTES_TO_READ = 512;
				
				byte[] input = new byte[MAX_NUMBER_OF_BYTES_TO_READ];
				try {
					dataLength = inputStream.read(input, 0, MAX_NUMBER_OF_BYTES_TO_READ);
				} catch (IOException e) {
					Log.e(TAG, "Error reading Bluetooth socket input stream.", e);
					
					close();
					break;
				}
				
				// -1 is the end of the stream: the device has closed its end.
				if (dataLength < 0)
				{
					close();
					break;
				}
				
				if (dataLength < 1)
				{
					continue;
				}
				
				// Marks the whole read, so badPkts grows by at most one per read, however many
				// packets in it were bad.
				boolean badPacket = false;

				// reads all characters in the byte array and adds to the buffer for processing
				for (int i = 0; i < dataLength; i++) {
					totalBuffer.add(input[i]);
					// The header is checked when the buffer reaches 3 bytes. The first two must be
					// 85, 170, and the third byte allows a header shifted by one to be recognised.
					if (TEST_DATA_INTEGRITY == true)
					{
						// if we're just starting the packet then this needs to be valid
						if (totalBuffer.size() == 3 && ((totalBuffer.get(0) & 0xFF) != 85 || (totalBuffer.get(1) & 0xFF) != 170))
						{
							// if we already got a bad data packet no need to count each bad byte
							if (1 > badPkts)
								badPkts = 1;
							
							// the packet start is shifted by one byte
							if ((totalBuffer.get(1) & 0xFF) == 85 && (totalBuffer.get(2) & 0xFF) == 170)
							{
								Log.d("libBFBLib", "bluetooth data found slightly offset packet and fixing start byte");
								// For example, 0x12, 85, 170 becomes 85, 170, which is accepted as
								// a header.
								totalBuffer.remove(0);
								continue;
							}
							// the third byte may start the next packet, so the first two are dropped
							else if ((totalBuffer.get(2) & 0xFF) == 85)
							{
								// A third byte of 85 may begin the next header, so it is kept as
								// the new first byte.
								totalBuffer.remove(0);
								totalBuffer.remove(0);
								continue;
							}
							else
							{

								// this resets totalBuffer regardless of how large it is
								badPacket = true;
								byte[] result = new byte[totalBuffer.size()];
								for (int x = 0; x < totalBuffer.size(); x++)
								{
									result[x] = totalBuffer.get(x);
								}
	
							  stop = System.nanoTime();
							  elapsedSeconds = ((double) (stop - start)) / 1000000000;
		 						Log.d("libBFBLib", "Java Bluetooth BerrymedPulseMeter malformed start. packets: " + (packetOkCounter + badPkts) + " time: " + elapsedSeconds + " dataRate: " + ( (packetOkCounter + badPkts) / elapsedSeconds) + " Ratio bad/total " + (badPkts / (packetOkCounter + badPkts)) + " " + "bad data packet, byte buffer was: " + HexDump.toHexString(result));
							  
	 						// Otherwise all buffered bytes are dropped and the search for a header
	 						// starts over.
	 						totalBuffer.clear();
							}
						}
					}

					
					// checks to ensure the totalBuffer fits with a single packet
					if (totalBuffer.size() >= 14) {
						// A packet is only accepted once the next packet's header confirms where
						// it ends, which is why 14 bytes are needed rather than 12.
						if (totalBuffer.size() > 14) {
							Log.e("libBFBLib", "bluetooth data error byte buffer too big, size: " + totalBuffer.size());
							totalBuffer.clear();
						} else {						
							// a packet has 12 bytes, the two bytes after it must start the next packet
							boolean gotErrorPacket = false;
							// Bytes 12 and 13 must be the next header, 85, 170.
							if (((totalBuffer.get(12) & 0xFF) == 85 && (totalBuffer.get(13) & 0xFF) == 170))
							{
								// looks for the start of a packet in the middle of the current one
								int innerHeaderIndex = 2;
								// Checks the byte pairs (2,3) through (10,11) for a header inside
								// the current packet.
								while (innerHeaderIndex < 11) {
									if (((totalBuffer.get(innerHeaderIndex) & 0xFF) == 85) && ((totalBuffer.get(innerHeaderIndex + 1) & 0xFF) == 170))
									{
										Log.d("libBFBLib", "bluetooth data packet malformed with start packet in the middle");
										gotErrorPacket = true;
										badPacket = true;
										break;
									}
									
									innerHeaderIndex++;
								}
								
								// drops the bytes before the start found in the middle
								if (gotErrorPacket == true) {
									// Drops everything before the inner header. For example, a
									// header found at index 5 removes 5 bytes, leaving 9 bytes
									// that start with 85, 170.
									for (int numberOfSlots = 0; numberOfSlots < innerHeaderIndex; numberOfSlots++)
									{
										totalBuffer.remove(0);
									}
									continue;
								}
								
								// checks the SpO2 value
								int checkByte = totalBuffer.get(6) & 0xFF;
								// Accepts SpO2 values 35 to 100, and also 127.
								if (checkByte < 35 || checkByte > 100 && checkByte != 127)
								{
									Log.d("libBFBLib", "bluetooth data spo2 malformed");
									gotErrorPacket = true;
								}
								
								// checks the status value
								checkByte = totalBuffer.get(7) & 0xFF;
								// Accepts status values 0, 1, 2, 4 and 8.
								if (checkByte > 4 && checkByte != 8 || checkByte == 3)
								{
									Log.d("libBFBLib", "bluetooth data status malformed");
									gotErrorPacket = true;								
								}
								
								// checks the battery value
								checkByte = totalBuffer.get(8) & 0xFF;
								if (checkByte < 0 || checkByte > 100 && checkByte != 127)
								{
									Log.d("libBFBLib", "bluetooth data battery malformed battery shows: " + (totalBuffer.get(8) & 0xFF));
									gotErrorPacket = true;
								}
								
								// skips an invalid packet
								if (gotErrorPacket == true)
								{
									
									badPacket = true;

									// Removing 12 bytes leaves the next packet's header at the
									// front of the buffer.
									for (int numberOfSlots = 0; numberOfSlots < 12; numberOfSlots++)
									{
										totalBuffer.remove(0);
									}
									
									continue;
								}		
	
								byte[] packet = new byte[12];
								for (int x = 0; x < 12; x++)
								{
									// poll removes the packet, and the next header stays buffered
									// as the start of the following packet.
									packet[x] = totalBuffer.poll();
								}
								
								packetOkCounter++;

								// the last byte is the packet index, which is expected to grow by one
								int packetIndex = packet[11] & 0xFF;
								// The index byte wraps from 255 to 0, giving a difference of -255,
								// which is accepted. A gap is only logged; the packet is still
								// delivered. previousPacketIndex starts at 0, so the first packet is
								// logged unless its index is 1.
								int packetIndexDiff = packetIndex - previousPacketIndex;
								if (packetIndexDiff != 1 && packetIndexDiff != -255)
								{
									Log.e("libBFBLib", "bluetooth data missing packet this index: " + packetIndex + " last index: " + previousPacketIndex);
								}
								
								previousPacketIndex = packetIndex;
								
								// callback
								try {
									BerrymedPulseMeter.this.callback.onDataReceived(BerrymedPulseMeter.this, packet);
								} catch (Exception e) {
									Log.e(TAG, "Error invoking callback", e);
								}

								continue;
							}
							
							badPacket = true;
							Log.d("libBFBLib", "bluetooth data packet malformed with incorrect start of next packet");
							// Without the next header at 12, all 12 bytes are discarded; the
							// remaining 2 bytes become the start of a new packet.
							for (int numberOfSlots = 0; numberOfSlots < 12; numberOfSlots++)
							{
								totalBuffer.remove(0);
							}
						}
					}
				}
				
				if (badPacket)
				{
					badPkts++;
				}
				
				// logs statistics about once a second
				stop = System.nanoTime();
				elapsedSeconds = ((double) (stop - start)) / 1000000000;
				// Logs once each time the elapsed whole-second count increases.
				if ((int) elapsedSeconds > previousLogTime) {
					previousLogTime = (int) elapsedSeconds;
	  				Log.d("libBFBLib", "bluetooth data packets: " + (packetOkCounter + badPkts) + " time: " + elapsedSeconds + " dataRate: " + ( (packetOkCounter + badPkts) / elapsedSeconds) + " Ratio bad/total " + (badPkts / (packetOkCounter + badPkts)));
				}
			}
		}
	}

	
	// logging tag
	private static final String TAG = BerrymedPulseMeter.class.getSimpleName();

	
	private final BluetoothAdapter bluetoothAdapter;
	private Callback callback;
	private String bluetoothDeviceAddress;
	private volatile int connectionState = STATE_DISCONNECTED;
	private WorkerThread workerThread;


	/**
	 * Begin constructor. 
	 * Initializes an instance of {@link BerrymedPulseMeter}.
	 */
	public BerrymedPulseMeter(final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
		if (null == bluetoothAdapter) {
			throw new IllegalArgumentException("bluetoothAdapter is null");
		}
		
		this.bluetoothAdapter = bluetoothAdapter;
	}

	
	/**
	 * Connects to the device with the given address, closing any previous connection.
	 * @return true if the connection procedure has been scheduled, false otherwise.
	 */
	public boolean connect(final String address, final Callback callback) throws IllegalArgumentException {		
		if (null == address) {
			throw new IllegalArgumentException("address is null");
		}
		
		if (null == callback) {
			throw new IllegalArgumentException("callback is null");
		}

		boolean res = false;
		
		// Releases any previous connection first. This reports the disconnection to the old
		// callback and forgets its address before the new address is stored.
		close();
		Integer newConnectionState = doConnect(address, callback);
		
		if (null != newConnectionState) {
			try {
				// The callback receives the connecting state outside the monitor.
				callback.onConnectionStateChange(this, newConnectionState);
			} catch (Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
			
			res = true;
		}
		
		return res;
	}
	
	
	/**
	 * Connects to a device with a particular address.
	 * @return An updated connection state, if scheduled the connection procedure, null otherwise.
	 */
	private synchronized Integer doConnect(final String address, final Callback callback) {		
		Integer res = null;
		final BluetoothDevice bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(address);
		
		OneLineTextFile.DebugToDefaultFile(TAG, "Connecting to device name: " + bluetoothDevice.getName() + " address: " + bluetoothDevice.getAddress());
		
		if (null == bluetoothDevice) {
			OneLineTextFile.DebugToDefaultFile(TAG, "Device not found. Unable to connect.");
		} else {
			try {
				this.workerThread = new WorkerThread(bluetoothDevice);
			} catch (IOException e) {
				Log.e(TAG, "Unable to create a worker thread.", e);
				return res;
			}
							
			this.bluetoothDeviceAddress = address;
			// Set before the thread starts, because onConnect only promotes a connecting state to
			// connected.
			this.connectionState = STATE_CONNECTING;
			this.callback = callback;
			
			// discovery interferes with communication
			this.bluetoothAdapter.cancelDiscovery();
			this.workerThread.start();
			
			res = this.connectionState;
			
			OneLineTextFile.DebugToDefaultFile(TAG, "Connection state: " + this.connectionState);
		}

		return res;
	}


	/**
	 * {@inheritDoc}
	 * @see PulseMeter#close()
	 */
	@Override
	public void close() {
		doDisconnect(true);
	}


	/**
	 * Notifies the monitor that the Bluetooth connection has been established.
	 */
	private void onConnect() {
		Integer connectionStateCopy;
		Callback callbackCopy;		
		
		synchronized (this) {
			// A connection that completes after disconnect or close is not reported.
			if (this.connectionState != STATE_CONNECTING) {
				Log.e(TAG, "this.connectionState != STATE_CONNECTING");
				return;
			}

			this.connectionState = STATE_CONNECTED;
			
			callbackCopy = this.callback;
			connectionStateCopy = this.connectionState;
		}
		
		// The state changes under the lock, but the callback runs outside it, so user code never
		// runs while holding the monitor.
		try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}
	
	
	/**
	 * Notifies the monitor that the Bluetooth connection has been terminated.
	 */
	private void onDisconnect() {
		Integer connectionStateCopy;
		Callback callbackCopy;		
		
		synchronized (this) {
			// Ensures a disconnection is reported only once.
			if (this.connectionState == STATE_DISCONNECTED) {
				return;
			}

			this.connectionState = STATE_DISCONNECTED;
			
			callbackCopy = this.callback;
			connectionStateCopy = this.connectionState;
		}
		
		try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}		
	}


	/**
	 * {@inheritDoc}
	 * @see PulseMeter#connect()
	 */
	@Override
	public boolean connect() {
		String deviceAddress;
		Callback callbackCopy;
		
		synchronized (this) {
			// close clears the address, so reconnecting requires connect(address, callback).
			if (null == this.bluetoothDeviceAddress) {
				return false;
			}
			
			// While already connecting or connected, no second worker is started.
			if ((connectionState == STATE_CONNECTED) || (connectionState == STATE_CONNECTING)) {
				return true;
			}
			

			deviceAddress = this.bluetoothDeviceAddress;
			callbackCopy = this.callback;
		}

		boolean res = false;
		
		// close clears the address and callback; the copies taken above are handed back to
		// doConnect.
		close();
		Integer newConnectionState = doConnect(deviceAddress, callbackCopy);
		
		if (null != newConnectionState) {
			try {
				callbackCopy.onConnectionStateChange(this, newConnectionState);
			} catch (Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
			
			res = true;
		}
		
		return res;		
	}

	
	/**
	 * {@inheritDoc}
	 * @see PulseMeter#disconnect()
	 */
	@Override
	public void disconnect() {
		doDisconnect(false);
	}
	

	private void doDisconnect(boolean close) {
		int connectionStateCopy;
		Callback callbackCopy;

		synchronized (this) {
			if (null != this.workerThread) {
				// Closing the socket ends the worker's blocked call. The worker's own close then
				// finds a null socket and does not report a second time.
				this.workerThread.cancel();
				this.workerThread = null;
			}			

			callbackCopy = this.callback;
			
			// close forgets the device, while disconnect keeps the address and callback so that
			// connect() can resume.
			if (close) {
				this.bluetoothDeviceAddress = null;
				this.callback = null;			
			}
			
			// The worker is cancelled even when the state is already disconnected.
			if (this.connectionState == STATE_DISCONNECTED) {
				return;
			}

			this.connectionState = STATE_DISCONNECTED;			
			
			connectionStateCopy = this.connectionState;
		}
		
		try {
			callbackCopy.onConnectionStateChange(this, connectionStateCopy);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}		
	}


	@Override
	public int getConnectionState() {
		return this.connectionState;
	}

	
	public synchronized boolean isConnectingToDevice(final String address) throws IllegalArgumentException {
		if (null == address) {
			throw new IllegalArgumentException("address is null");
		}
		return this.connectionState == STATE_CONNECTING && this.bluetoothDeviceAddress.equals(address);
	}


	@Override
	public String getTag() {
		return "iFeel Labs Bluetooth";
	}
}
