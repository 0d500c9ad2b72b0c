/*
 * Scans for Bluetooth LE devices with the heart rate service through the older
 * BluetoothAdapter.startLeScan call, which create uses before Lollipop. startScan creates a
 * ConcreteTask that starts the scan in its constructor and, as the LeScanCallback, passes each
 * device found on as a scan result item. A task whose start failed has already reported
 * SCAN_FAILED_INTERNAL_ERROR and is not returned.
 */
package com.dornelia.android.ble.legacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dornelia.android.ble.BluetoothLEPulseMeter;
import com.dornelia.android.ble.BluetoothLEPulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.common.io.OneLineTextFile;

import java.util.UUID;

public class BluetoothLEPulseMeterScanner implements PulseMeterScanner {
	
	private static final String TAG = BluetoothLEPulseMeterScanner.class.getSimpleName();
	
	/**
	 * Holds the adapter only while scanning. A null adapter marks the task as stopped or never
	 * started, and isRunning and stop both rely on that.
	 */
	private static final class ConcreteTask implements Task, BluetoothAdapter.LeScanCallback {
		
		private final PulseMeterScanCallback callback;
		private BluetoothAdapter bluetoothAdapter;
		
		public ConcreteTask(final BluetoothAdapter bluetoothAdapter, final PulseMeterScanCallback callback) {
			this.callback = callback;
			this.bluetoothAdapter = bluetoothAdapter;
			if (this.bluetoothAdapter.startLeScan(new UUID[] { BluetoothLEPulseMeter.UUID_HEART_RATE_SERVICE }, this) == false) {
				// Cleared before the failure is reported, so isRunning is false and startScan
				// returns null.
				this.bluetoothAdapter = null;
				OneLineTextFile.DebugToDefaultFile(TAG, "BLE Legacy Generic: Unable to start BLE scan.");
				try {
					this.callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_INTERNAL_ERROR);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}
		}

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// rssi and scanRecord are not used, and each call creates a new item for the callback.
			OneLineTextFile.DebugToDefaultFile(TAG, "BLE Legacy Generic: A new device discovered, name: " + device.getName() + ", address: " + device.getAddress());
			try {
				callback.onScanResult(BluetoothLEPulseMeterScanResultItem.CreateAsFound(device));
			} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
			}
		}

		@Override
		public void stop() {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(this);
				bluetoothAdapter = null;
			}
		}
		
		public boolean isRunning() {
			return bluetoothAdapter != null;
		}
		
	}

	private final BluetoothAdapter bluetoothAdapter;

	public BluetoothLEPulseMeterScanner(final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
		if (bluetoothAdapter == null) {
			throw new IllegalArgumentException("bluetoothAdapter is null");
		}
		this.bluetoothAdapter = bluetoothAdapter;
	}
	
	@Override
	public Task startScan(final PulseMeterScanCallback callback) throws IllegalArgumentException {
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}
		final ConcreteTask result = new ConcreteTask(this.bluetoothAdapter, callback);
		// The failure has already gone to the callback, so null only tells the caller there is no
		// task to stop.
		if (!result.isRunning()) {
			return null;
		}
		return result;
	}
	
}
