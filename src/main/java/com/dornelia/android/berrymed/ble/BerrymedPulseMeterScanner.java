/*
 * Scans for pulse meters over Bluetooth LE on API 21 and newer and reports matching devices to a
 * PulseMeterScanCallback. create checks the coarse location permission, then picks this scanner or
 * a legacy one depending on the platform version. startScan returns a task that starts scanning as
 * soon as it is built. Results are filtered by device name, wrapped as found items and passed on.
 * Platform error codes are translated into the scanner interface's codes, and the scan is then
 * stopped.
 */
package com.dornelia.android.berrymed.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.io.OneLineTextFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses APIs that exist only from Lollipop on; create sends older versions to the legacy scanner
 * instead.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BerrymedPulseMeterScanner implements PulseMeterScanner {
    private static final String TAG = BerrymedPulseMeterScanner.class.getSimpleName();

    /**
     * Each startScan asks this adapter for its LE scanner again when the task is built.
     */
    private final BluetoothAdapter bluetoothAdapter;

    /** @throws IllegalArgumentException If bluetoothAdapter is null. */
    public BerrymedPulseMeterScanner(final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("bluetoothAdapter is null");
        }
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public Task startScan(final PulseMeterScanCallback callback) throws IllegalArgumentException {
        OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Start Bluetooth LE Scan");
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // Each call returns a separate task whose scan is already running, or has already failed,
        // by the time it returns.
        return new ConcreteTask(bluetoothAdapter, callback);
    }

    /**
     * Returns null if the coarse location permission is not granted.
     *
     * @param bluetoothAdapter The BluetoothAdapter to pass to the constructor.
     */
    public static PulseMeterScanner create(final Context context, final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
        OneLineTextFile.DebugToDefaultFile(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // The permission is checked for this process's pid and uid; if it is denied, null is
        // returned in place of a scanner, so callers must handle null.
        if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new BerrymedPulseMeterScanner(bluetoothAdapter)
                    : new com.dornelia.android.berrymed.ble.legacy.BerrymedPulseMeterScanner(bluetoothAdapter);
        }
    }

    public static boolean acceptsDevice(final BluetoothDevice device) {
        // Matching is done by name, so devices that report no name are always rejected.
        if (device == null || device.getName() == null) {
            return false;
        } else {
            OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Found device name: " + device.getName() + " address: " + device.getAddress());
            return PulseMeterScannerActivity.isBerryMedDevice(device.getName());
        }
    }

    /** Provides access to and offers control over a concrete scan task that is in progress or has
     * finished. */
    private static final class ConcreteTask extends ScanCallback implements Task {
        private final PulseMeterScanCallback callback;
        private BluetoothLeScanner bluetoothLeScanner;

        /**
         * Starts a scan using the given Bluetooth adapter and reports results to the callback.
         */
        public ConcreteTask(final BluetoothAdapter bluetoothAdapter, final PulseMeterScanCallback callback) {
            // The callback is assigned first because the null-scanner path below calls
            // onScanFailed, which uses it.
            this.callback = callback;
            this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // There is no LE scanner while Bluetooth is off; that is reported as a failed scan.
            if (this.bluetoothLeScanner == null) {
                // The failure reaches the callback before startScan returns; the stop() that
                // follows does nothing, since the scanner is null.
                onScanFailed(SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            // A report delay of 0 has the platform deliver each result right away through
            // onScanResult rather than in batches.
            final ScanSettings settings = new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            // With no scan filters, every advertising device is reported, and acceptsDevice does
            // the filtering here.
            this.bluetoothLeScanner.startScan(null, settings, this);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // The callback is invoked even when no result matched and the list is empty.
            final List<PulseMeterScanResultItem> items = new ArrayList<>();
            for (final ScanResult result : results) {
                final BluetoothDevice device = result.getDevice();
                if (device == null) {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BLE: onBatchScanResults: device is null");
                } else if (acceptsDevice(device)) {
                    items.add(BerrymedPulseMeterScanResultItem.CreateAsFound(device));
                }
            }
            try {
                callback.onBatchScanResults(items);
            } catch (final Exception e) {
                Log.e(TAG, "Error invoking callback", e);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            OneLineTextFile.DebugToDefaultFile(TAG, String.format("BLE: Scan failed, error code: %d", errorCode));
            // Map onto the codes defined in the Pulse Meter Callback class
            try {
                // Any code other than these two, registration failures included, is reported as an
                // internal error.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Scan failed SCAN_FAILED_ALREADY_STARTED");
                    callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_ALREADY_STARTED);
                } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Scan failed SCAN_FAILED_FEATURE_UNSUPPORTED");
                    callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_FEATURE_UNSUPPORTED);
                } else {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Scan failed SCAN_FAILED_INTERNAL_ERROR");
                    callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_INTERNAL_ERROR);
                }
            } catch (final Exception e) {
                Log.e(TAG, "Error invoking callback", e);
            }
            // Every failure ends the task, so a failed scan needs no separate stop call.
            stop();
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            if (device == null) {
                OneLineTextFile.DebugToDefaultFile(TAG, "BLE: onScanResult: device is null");
            } else if (acceptsDevice(device)) {

                try {
                    callback.onScanResult(BerrymedPulseMeterScanResultItem.CreateAsFound(device));
                } catch (final Exception e) {
                    Log.e(TAG, "Error invoking callback", e);
                }
            }
        }

        @Override
        public synchronized void stop() {
            // Together with clearing the field, synchronization makes stop idempotent: a second
            // call, or a call after a failed start, does nothing.
            if (bluetoothLeScanner != null) {
                /**
                 * If Bluetooth has been turned off in the meantime, then it will throw an IllegalStateException
                 * when you call stopScan.  Trap this error so that it does not crash the application.
			     */
                try {
                    bluetoothLeScanner.stopScan(this);
                } catch (final IllegalStateException ise) {
                    Log.e(TAG, "", ise);
                } finally {
                    // Cleared in finally, so the task counts as stopped even when stopScan throws.
                    bluetoothLeScanner = null;
                }
                OneLineTextFile.DebugToDefaultFile(TAG, "BLE: Stop Bluetooth LE Scan");
            }
        }
    }
}
