/*
 * Scans for Bluetooth LE devices that advertise the heart rate service UUID and passes each device
 * found to a PulseMeterScanCallback as a scan result item. The static create method checks the
 * coarse location permission, then picks this scanner on Lollipop and newer or the legacy one
 * otherwise. startScan builds a ConcreteTask, which starts the platform scan in its constructor
 * and is itself the platform callback. Platform failure codes are translated to PulseMeterScanner
 * codes, and any failure also stops the task.
 */
package com.dornelia.android.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.common.io.OneLineTextFile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLEPulseMeterScanner implements PulseMeterScanner {

	public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	
	private static final String TAG = BluetoothLEPulseMeterScanner.class.getSimpleName();

	/**
	 * Is both the task handed to the caller and the platform ScanCallback. bluetoothLeScanner
	 * stays non-null only while stop still has a scan to end.
	 */
	private static final class ConcreteTask extends ScanCallback implements Task {

		private final PulseMeterScanCallback callback;
		private BluetoothLeScanner bluetoothLeScanner;
		
		public ConcreteTask(final BluetoothAdapter bluetoothAdapter, final PulseMeterScanCallback callback) {
			this.callback = callback;
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			// There is no LE scanner while Bluetooth is off; that is reported as a failed scan.
			if (bluetoothLeScanner == null) {
				// The failure reaches the callback from inside this constructor, before startScan
				// returns the task. onScanFailed then calls stop, which returns at once because
				// the scanner is null.
				onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
				return;
			}
			
			List<ScanFilter> filters = new ArrayList<>();
			ScanFilter.Builder builder = new ScanFilter.Builder(); 
			builder.setServiceUuid(new ParcelUuid(UUID_HEART_RATE_SERVICE));
			filters.add(builder.build());
			
			ScanSettings.Builder setBuilder = new ScanSettings.Builder();
		    // A report delay of 0 sends each match through onScanResult instead of batching
		    // matches for onBatchScanResults.
		    setBuilder.setReportDelay(0);
		    setBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
		    ScanSettings settings = setBuilder.build();
		    
			bluetoothLeScanner.startScan(filters, settings, this);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			final ArrayList<PulseMeterScanResultItem> resultItems = new ArrayList<>();
			// Null devices are skipped, so the list passed on can be shorter than results, or even
			// empty.
			for (ScanResult result : results) {
				final BluetoothDevice device = result.getDevice();
				if (device == null) {
					OneLineTextFile.DebugToDefaultFile(TAG, "BLE Generic: onBatchScanResults: device is null");
					continue;
				}
				resultItems.add(BluetoothLEPulseMeterScanResultItem.CreateAsFound(device));
			}
			try {
				callback.onBatchScanResults(resultItems);
			} catch (Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
		}

		@Override
		public void onScanFailed(final int errorCode) {
			OneLineTextFile.DebugToDefaultFile(TAG, "BLE Generic: " + String.format("Scan failed, error code: %d", errorCode));
			try {
				// Only the already-started and unsupported-feature codes keep their meaning. Every
				// other platform code, including the internal error raised by the constructor,
				// becomes SCAN_FAILED_INTERNAL_ERROR.
				if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
					callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_ALREADY_STARTED);
				} else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
					callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_FEATURE_UNSUPPORTED);
				} else {
					callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_INTERNAL_ERROR);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
			// Runs even when the callback throws an exception, so a failed scan is stopped.
			stop();
		}

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			final BluetoothDevice device = result.getDevice();
			if (device == null) {
				OneLineTextFile.DebugToDefaultFile(TAG, "BLE Generic: onScanResult: device is null");
				return;
			}
			OneLineTextFile.DebugToDefaultFile(TAG, "BLE Generic Scan Result name: " + device.getName() + " address: " + device.getAddress());
			try {
				callback.onScanResult(BluetoothLEPulseMeterScanResultItem.CreateAsFound(device));
			} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
			}
		}

		@Override
		public synchronized void stop() {
			if (bluetoothLeScanner == null) {
				return;
			}
			try {
				try {
					bluetoothLeScanner.stopScan(this);
				} catch (IllegalStateException e) {
					// An IllegalStateException from stopScan is only logged, so stop itself does
					// not throw.
					Log.e(TAG, "", e);
				}
			} finally {
				bluetoothLeScanner = null;
			}
		}

	}

	/**
	 * Returns null when this process lacks ACCESS_COARSE_LOCATION, so callers must check the
	 * result. A null adapter makes either constructor throw IllegalArgumentException.
	 */
	public static PulseMeterScanner create(final Context context, final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
		Log.i(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		final int res = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid());
		if (res != PackageManager.PERMISSION_GRANTED) 
			return null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new BluetoothLEPulseMeterScanner(bluetoothAdapter);
		} else {
			return new com.dornelia.android.ble.legacy.BluetoothLEPulseMeterScanner(bluetoothAdapter);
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
		// Each call starts a new platform scan. The task is returned even when its start already
		// failed in the constructor.
		return new ConcreteTask(this.bluetoothAdapter, callback);
	}
	
}
