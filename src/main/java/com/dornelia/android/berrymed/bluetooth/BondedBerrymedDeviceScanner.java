/*
 * Reports already-paired devices as pulse meter results without running a discovery. startScan
 * returns a ConcreteTask that copies the adapter's bonded devices into a queue and examines them
 * one per Handler message, about 5 ms apart, on the looper of the thread that created it. That
 * thread therefore needs a Looper. Devices accepted by the BLE BerryMed check become BerryMed "not
 * found" items; other named LE or dual-mode devices whose name contains "polar" or "bt_hrm" become
 * LE "not found" items.
 */
package com.dornelia.android.berrymed.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dornelia.android.ble.BluetoothLEPulseMeterScanResultItem;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.common.io.OneLineTextFile;

import java.util.LinkedList;

public class BondedBerrymedDeviceScanner implements PulseMeterScanner {

    private static final String TAG = BondedBerrymedDeviceScanner.class.getSimpleName();

    private final @NonNull BluetoothAdapter bluetoothAdapter;

    public BondedBerrymedDeviceScanner(@NonNull final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("bluetoothAdapter is null");
        }
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Nullable
    @Override
    public Task startScan(@NonNull final PulseMeterScanCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // Never returns null; an empty bonded set simply produces no results and no further
        // messages.
        return new ConcreteTask(bluetoothAdapter, callback);
    }

    private static final class ConcreteTask extends Handler implements Task {

        private final @NonNull PulseMeterScanCallback callback;
        /**
         * Devices still to examine, consumed from the front by handleMessage.
         */
        private final @NonNull LinkedList<BluetoothDevice> pairedDevices;


        public ConcreteTask(final @NonNull BluetoothAdapter bluetoothAdapter, final @NonNull PulseMeterScanCallback callback) {
            this.callback = callback;
            // The bonded set is copied so the queue can be drained without touching the adapter's
            // set.
            pairedDevices = new LinkedList<>(bluetoothAdapter.getBondedDevices());
            // Process the first device shortly
            sendEmptyMessageDelayed(1, 5);
        }

        /**
         * Handles exactly one device per message and posts the next message only while devices
         * remain. For example, three bonded devices take three messages roughly 5 ms apart, after
         * which nothing more is posted.
         */
        @Override
        public void handleMessage(final Message msg) {
            // What to do
            if (msg.what == 1) {
                // Anything left to do?
                if (!pairedDevices.isEmpty()) {
                    // Get the first left
                    final BluetoothDevice device = pairedDevices.pop();
                    // Process it
                    if (device == null) {
                        OneLineTextFile.DebugToDefaultFile(TAG, "device is null");
                    } else {
                        final String deviceName;
                        if (device.getName() != null) {
                            deviceName = device.getName();
                        } else {
                            // The fallback name is used only for logging; the acceptance checks
                            // below call getName() again and skip nameless devices.
                            deviceName = "N/A";
                        }
                        OneLineTextFile.DebugToDefaultFile(TAG, "device name: " + deviceName + " address: " + device.getAddress());
                        // Special case for BerryMed detection
                        if (com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanner.acceptsDevice(device)) {
                            try {
                                callback.onScanResult(BerrymedPulseMeterScanResultItem.CreateAsNotFound(device));
                            } catch (final Exception e) {
                                Log.e(TAG, "Error invoking callback", e);
                            }
                        } else
                            // Also accept paired LE heart rate monitors by name
                            if (device.getName() != null && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                                // The match ignores case, so a device named "BT_HRM 01" becomes
                                // "bt_hrm 01" and matches "bt_hrm".
                                final String lcDeviceName = device.getName().toLowerCase();
                                if (lcDeviceName.contains("polar") || lcDeviceName.contains("bt_hrm")) {
                                    try {
                                        callback.onScanResult(BluetoothLEPulseMeterScanResultItem.CreateAsNotFound(device));
                                    } catch (final Exception e) {
                                        Log.e(TAG, "Error invoking callback", e);
                                    }
                                }
                            }
                    }
                    // Anything left to do? If so, post message
                    if (!pairedDevices.isEmpty()) {
                        sendEmptyMessageDelayed(1, 5);
                    }
                }
            }
        }

        @Override
        public void stop() {
            // Removing the pending message ends the walk, and any devices still in the queue are
            // never reported.
            removeMessages(1);
        }

    }

}
