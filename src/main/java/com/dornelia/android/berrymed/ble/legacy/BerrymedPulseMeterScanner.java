/*
 * Runs a Bluetooth LE scan for the pulse meter through the legacy adapter scan API. startScan
 * builds a task that starts the scan in its constructor, passing itself as the scan listener. If
 * the adapter refuses to start, the task clears its adapter reference and reports
 * SCAN_FAILED_INTERNAL_ERROR to the callback. Each device found is checked by acceptsDevice of the
 * ble package scanner, and accepted ones are reported as found result items. The task's adapter
 * reference doubles as its running flag, so stop works only once.
 */
package com.dornelia.android.berrymed.ble.legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.common.io.OneLineTextFile;

/**
 * A Bluetooth LE scanner for the Berrymed pulse meter device, based on the legacy LE scan API.
 */
public class BerrymedPulseMeterScanner implements PulseMeterScanner {
	/*
	 * Fields.
	 */
	private static final String TAG = BerrymedPulseMeterScanner.class.getSimpleName();
	private final BluetoothAdapter bluetoothAdapter;

	
	/**
	 * Begin constructor. 
	 * Initializes an instance of {@link BerrymedPulseMeterScanner}.
	 */
	public BerrymedPulseMeterScanner(final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {		
		if (null == bluetoothAdapter) {
			throw new IllegalArgumentException("bluetoothAdapter is null");			
		}
		
		this.bluetoothAdapter = bluetoothAdapter;
	}
	
	
	/**
	 * {@inheritDoc}
	 * @see PulseMeterScanner#startScan(PulseMeterScanCallback)
	 */
	@Override
	public PulseMeterScanner.Task startScan(PulseMeterScanCallback callback) throws IllegalArgumentException {		
		if (null == callback) {
			throw new IllegalArgumentException("callback is null");
		}		
		
		final ConcreteTask task = new ConcreteTask(this.bluetoothAdapter, callback);
		
		// A task whose scan failed to start is not returned; its callback has already received
		// onScanFailed by this point.
		return task.isRunning() ? task : null;
	}

	
	/**
	 * The same instance is given to startLeScan and stopLeScan, so stopping removes exactly the
	 * listener that was registered.
	 */
	private static final class ConcreteTask implements PulseMeterScanner.Task, BluetoothAdapter.LeScanCallback {		
		/*
		 * Fields.
		 */
		private BluetoothAdapter bluetoothAdapter;
		private final PulseMeterScanCallback callback;
		

		/**
		 * Begin constructor. 
		 * Initializes an instance of {@link PulseMeterScanner.Task}.
		 */
		public ConcreteTask(final BluetoothAdapter bluetoothAdapter, final PulseMeterScanCallback callback) {			
			this.callback = callback;
			this.bluetoothAdapter = bluetoothAdapter;			
			
			if (!this.bluetoothAdapter.startLeScan(this)) {
				// Clearing the adapter marks the task as not running, so isRunning returns false
				// and a later stop does nothing.
				this.bluetoothAdapter = null;
				
				OneLineTextFile.DebugToDefaultFile(TAG, "Legacy: Unable to start BLE scan.");

				// Exceptions from the callback are logged and swallowed so they cannot escape the
				// constructor.
				try {
					this.callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_INTERNAL_ERROR);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}
		}

		
		/**
		 * {@inheritDoc}
		 * @see BluetoothAdapter.LeScanCallback#onLeScan(BluetoothDevice, int, byte[])
		 */
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			OneLineTextFile.DebugToDefaultFile(TAG, "Legacy: A new BLE device discovered, name: " + device.getName() + ", address: " + device.getAddress());
			
			// Devices the filter rejects are only logged, never reported.
			if (com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanner.acceptsDevice(device)) {
				try {
					this.callback.onScanResult(BerrymedPulseMeterScanResultItem.CreateAsFound(device));
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}						
		}

		
		/**
		 * {@inheritDoc}
		 * @see PulseMeterScanner.Task#stop()
		 */
		@Override
		public void stop() {
			OneLineTextFile.DebugToDefaultFile(TAG, "Legacy: Stop BLE scan");
			
			// The null check makes stop safe to repeat; a second call, or a call after a failed
			// start, does nothing.
			if (null != this.bluetoothAdapter) {
				this.bluetoothAdapter.stopLeScan(this);
				this.bluetoothAdapter = null;			
			}
		}

		
		/**
		 * Whether the scan has been started and not stopped yet.
		 */
		public boolean isRunning() {
			return (null != this.bluetoothAdapter);
		}
	}
}
