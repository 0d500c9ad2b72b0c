/*
 * Finds classic Bluetooth BerryMed pulse meters by running an adapter discovery and filtering each
 * device it reports. startScan builds a ConcreteTask whose constructor does all the setup: it
 * cancels any discovery already running, registers itself for found-device and discovery-finished
 * broadcasts, then starts a new discovery. Each accepted device is passed to the callback as a
 * "found" result item. The task's adapter field doubles as its running flag, because it is
 * non-null exactly while the receiver is registered.
 */
package com.dornelia.android.berrymed.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.io.OneLineTextFile;

/**
 * Scans for classic (non-LE) Bluetooth devices that are BerryMed pulse meters.
 */
public class BerrymedPulseMeterScanner implements PulseMeterScanner {

    private static final String TAG = BerrymedPulseMeterScanner.class.getSimpleName();

    private final
    @NonNull
    BluetoothAdapter bluetoothAdapter;
    private final
    @NonNull Context context;

    /**
     * Both arguments are checked at run time despite the annotations, and a null throws
     * IllegalArgumentException rather than failing later inside a task.
     */
    public BerrymedPulseMeterScanner(
            @NonNull final Context context,
            @NonNull final BluetoothAdapter bluetoothAdapter
    ) throws IllegalArgumentException {
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("bluetoothAdapter is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.bluetoothAdapter = bluetoothAdapter;
        this.context = context;
    }

    /**
     * Starts scanning. The result items are reported via the callback.
     * Execution will continue until stop() is invoked on the returned Task or the discovery finishes.
     * Returns null if the discovery could not be started.
     */
    @Override
    public @Nullable
    Task startScan(final @NonNull PulseMeterScanCallback callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // If discovery cannot start, the constructor has already reported
        // SCAN_FAILED_INTERNAL_ERROR to the callback and cleared its adapter. isRunning is then
        // false, so a failed start both notifies the callback and returns null.
        final ConcreteTask task = new ConcreteTask(context, bluetoothAdapter, callback);
        return task.isRunning() ? task : null;
    }

    /**
     * Rejects null devices, LE-only devices and devices without a name. A classic or dual-mode
     * device with a name is accepted only when PulseMeterScannerActivity.isBerryMedDevice approves
     * that name.
     */
    static public boolean acceptsDevice(BluetoothDevice device) {
        if (device != null) {
            // DEVICE_TYPE_LE marks LE-only devices, so dual-mode devices fall through to the name
            // check.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Found and not using BLE device name: " + device.getName() + " address: " + device.getAddress());
            } else if (device.getName() != null) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Found device name: " + device.getName() + " address: " + device.getAddress());
                return PulseMeterScannerActivity.isBerryMedDevice(device.getName());
            }
        }
        return false;
    }

    /**
     * A single scan run that acts as both the broadcast receiver and the Task handle returned to
     * the caller. Once it has stopped it cannot be restarted; startScan must build a new one.
     */
    private static final class ConcreteTask extends BroadcastReceiver implements Task {

        private final
        @NonNull
        Context context;
        private final
        @NonNull
        PulseMeterScanCallback callback;
        /**
         * Cleared when the task stops, either after a failed start or in onStop; isRunning and
         * onStop read it as the running flag.
         */
        private
        @Nullable
        BluetoothAdapter bluetoothAdapter;

        public ConcreteTask(final @NonNull Context context, final @NonNull BluetoothAdapter bluetoothAdapter, final @NonNull PulseMeterScanCallback callback) {
            // Fields
            this.callback = callback;
            this.context = context;
            this.bluetoothAdapter = bluetoothAdapter;

            // Already discovering?
            if (this.bluetoothAdapter.isDiscovering()) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth already discovering, canceling discovery.");
                // A discovery that is already running is cancelled first. Its DISCOVERY_FINISHED
                // may arrive once this task's own discovery runs, and onReceive then ignores it.
                this.bluetoothAdapter.cancelDiscovery();
            }

            // Register for broadcasts on BluetoothDevice discovery
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver is registered before startDiscovery, so broadcasts sent right after
            // discovery begins are not missed.
            this.context.registerReceiver(this, filter);

            // Discover Bluetooth devices
            OneLineTextFile.DebugToDefaultFile(TAG, "Starting discovery of Bluetooth devices.");
            // On failure the receiver is removed again, so a task that never started holds no
            // registration.
            if (!this.bluetoothAdapter.startDiscovery()) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Unable to start Bluetooth discovery.");
                // Remove receiver
                this.context.unregisterReceiver(this);
                // With the adapter cleared, startScan returns null and a later stop() does
                // nothing.
                this.bluetoothAdapter = null;
                // Notify
                try {
                    callback.onScanFailed(PulseMeterScanner.SCAN_FAILED_INTERNAL_ERROR);
                } catch (final Exception e) {
                    Log.e(TAG, "Error invoking callback", e);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth onReceive called with action: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: A new device discovered, name: " + device.getName() + ", address: " + device.getAddress());
                // Only accepted devices reach the callback, and an exception thrown by the
                // callback is logged so the receiver keeps handling broadcasts.
                if (acceptsDevice(device)) {
                    // Add as "found" to list
                    try {
                        callback.onScanResult(BerrymedPulseMeterScanResultItem.CreateAsFound(device));
                    } catch (final Exception e) {
                        Log.e(TAG, "Error invoking callback", e);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !this.bluetoothAdapter.isDiscovering()) {
                // Discovery ended by itself, so only the receiver is removed and nothing is
                // cancelled. While discovery still runs, the broadcast is that of a cancelled one.
                onStop(false);
            }
        }

        /**
         * The null check plus synchronization makes stopping idempotent. Whether stop() or a
         * finished discovery comes first, the receiver is unregistered only once, which matters
         * because Android throws IllegalArgumentException for a receiver that is not registered.
         */
        private synchronized void onStop(boolean cancelDiscovery) {
            if (bluetoothAdapter != null) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Stopping...");
                context.unregisterReceiver(this);
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Receiver unregistered");
                if (cancelDiscovery) {
                    bluetoothAdapter.cancelDiscovery();
                    OneLineTextFile.DebugToDefaultFile(TAG, "Discovery cancelled");
                }
                bluetoothAdapter = null;
                OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth: Stopped");
            }
        }

        @Override
        public void stop() {
            // An explicit stop also cancels the discovery this task started, whereas a discovery
            // that ended by itself needs no cancel.
            onStop(true);
        }

        public boolean isRunning() {
            return bluetoothAdapter != null;
        }

    }

}
