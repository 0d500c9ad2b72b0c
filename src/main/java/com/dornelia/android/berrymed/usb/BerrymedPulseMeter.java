package com.dornelia.android.berrymed.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.HexDump;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.dornelia.android.berrymed.Callback;
import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.UsbSerialProberTask;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Represents a BerryMed Pulse Meter USB peripheral.
 */
public class BerrymedPulseMeter implements PulseMeter {

    private static final String TAG = BerrymedPulseMeter.class.getSimpleName();
    /**
     * When true, the constructor allocates the packet buffer and resets the packet statistics.
     */
    private static final boolean TEST_DATA_INTEGRITY = true;

    private final UsbManager usbManager;

    private Callback callback;
    private volatile int connectionState = STATE_DISCONNECTED;
    private volatile BerrymedPulseMeterScanResultItem scanResultItem;
    private UsbSerialPort port;

    private UsbSerialProberTask proberTask;
    private SerialInputOutputManager serialIOManager;


    /**
     * Each instance keeps its own statistics, reset by its constructor.
     */
    private String lastPacket;
    private double goodPackets, badPackets;
    private int lastPacketIndex;
    private long startTime;
    /**
     * Collects the bytes of one 12-byte packet across serial reads.
     */
    private LinkedList<Byte> byteBuffer;

    public BerrymedPulseMeter(@NonNull final UsbManager usbManager) throws IllegalArgumentException {
        if (usbManager == null) {
            throw new IllegalArgumentException("usbManager is null");
        }
        this.usbManager = usbManager;

        if (TEST_DATA_INTEGRITY) {
            byteBuffer = new LinkedList<>();
            goodPackets = 0;
            badPackets = 0;
            lastPacket = "";
            lastPacketIndex = 0;
            startTime = System.nanoTime();
        }
    }

    /**
     * Reconnects using the saved scan result item. A saved proberTask selects async mode;
     * otherwise the connect is synchronous. Returns false if no item is saved, and true without
     * doing anything if already connecting or connected.
     */
    @Override
    public boolean connect() {
        final BerrymedPulseMeterScanResultItem scanResultItem;
        final Callback callback;
        final UsbSerialProberTask proberTask;
        // Get the previously saved values in a synchronized block
        synchronized (this) {
            // No scan result item?
            if (this.scanResultItem == null) {
                return false;
            }
            // Already connected or connecting?
            if (connectionState == STATE_CONNECTED ||
                    connectionState == STATE_CONNECTING
                    ) {
                return true;
            }
            // Copy the saved values
            scanResultItem = this.scanResultItem;
            callback = this.callback;
            proberTask = this.proberTask;
        }
        // Close any active connection
        close();
        // Is the asynchronous mode active?
        if (proberTask != null) {
            final Integer connectionState = doConnectAsync(scanResultItem, callback);
            if (connectionState == null) {
                return false;
            }
            // Invoke the callback
            try {
                callback.onConnectionStateChange(this, connectionState);
            } catch (final Exception e) {
                Log.e(TAG, "Error invoking callback", e);
            }
        } else {
            // Synchronous mode: connect right away
            final SyncConnectResult result = doConnectSync(scanResultItem, callback);
            return result.Code == SyncConnectResult.SUCCESS;
        }

        return true;
    }

    /**
     * Initiates a connection to a device, asynchronously.
     * The callback is informed of the connection state changes.
     *
     * @return True if the connecting attempt was started
     */
    public boolean connectAsync(@NonNull final BerrymedPulseMeterScanResultItem scanResultItem, @NonNull final Callback callback) throws IllegalArgumentException {
        if (scanResultItem == null) {
            throw new IllegalArgumentException("scanResultItem is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // Close any active connection
        close();
        // Start the connect
        final Integer connectionState = doConnectAsync(scanResultItem, callback);
        if (connectionState == null) {
            return false;
        }
        // Invoke the callback
        try {
            callback.onConnectionStateChange(this, connectionState);
        } catch (final Exception e) {
            Log.e(TAG, "Error invoking callback", e);
        }

        return true;
    }

    /**
     * Saves the callback and item for later reconnects and returns the new state, STATE_CONNECTING.
     * Ports are reported later through proberTaskCallback.
     */
    private synchronized @Nullable
    Integer doConnectAsync(final @NonNull BerrymedPulseMeterScanResultItem scanResultItem, final @NonNull Callback callback) {
        // Save for reconnects
        this.callback = callback;
        this.scanResultItem = scanResultItem;

        connectionState = STATE_CONNECTING;
        // Probe for the device by USB vendor and product id
        proberTask = new UsbSerialProberTask(
                usbManager,
                1204,
                62002,
                BerrymedSerialDriver.class,
                proberTaskCallback,
                0L
        );
        // We are now connecting
        return connectionState;
    }

    /**
     * Initiates a connection to a device, synchronously.
     * If permission to access the device is required, the result carries the device to request it for.
     *
     * @return A result object signaling the outcome
     */
    public SyncConnectResult connectSync(@NonNull final BerrymedPulseMeterScanResultItem scanResultItem, @NonNull final Callback callback) throws IllegalArgumentException {
        if (scanResultItem == null) {
            throw new IllegalArgumentException("scanResultItem is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        // Close any active connection
        close();
        // Save for reconnects
        return doConnectSync(scanResultItem, callback);
    }

    /**
     * Tries each detected port until one opens. A port that needs permission aborts the whole
     * attempt and returns that device. The callback is saved only on success. connectSync has
     * already cleared proberTask, so onPortDetected reports no state change during this call.
     */
    private synchronized @NonNull
    SyncConnectResult doConnectSync(
            final @NonNull BerrymedPulseMeterScanResultItem scanResultItem,
            final @NonNull Callback callback
    ) {
        this.scanResultItem = scanResultItem;
        // We are now connecting
        connectionState = STATE_CONNECTING;
        final List<UsbSerialPort> portPending = UsbSerialProberTask.GetSyncResult(usbManager, 1204, 62002, BerrymedSerialDriver.class);
        for (final UsbSerialPort detectedPort : portPending) {
            final int result = onPortDetected(detectedPort);
            if (result == SyncConnectResult.ERROR_PERMISSION_REQUIRED) {
                // close() resets the state to STATE_DISCONNECTED and forgets the scan result item before the
                // permission result is returned.
                close();
                return SyncConnectResult.PermissionRequired(detectedPort.getDriver().getDevice());
            } else if (result == SyncConnectResult.SUCCESS) {
                break;
            }
        }
        // Not connected?
        if (connectionState == STATE_CONNECTING) {
            close();
            return SyncConnectResult.Failure();
        }
        // Save for asynchronous steps
        this.callback = callback;
        return SyncConnectResult.Success();
    }

    // Async handlers

    private final UsbSerialProberTask.AsyncCallback proberTaskCallback = new UsbSerialProberTask.AsyncCallback() {

        @Override
        public void onPortDetected(final UsbSerialPort detectedPort) {
            BerrymedPulseMeter.this.onPortDetected(detectedPort);
        }

        @Override
        public void onFinished() {
            // No port found
            if (connectionState == STATE_CONNECTING) {
                disconnect();
            }
        }

    };

    // Listeners

    private void onDataReceived(final byte[] data){
        // Byte 11 is an index from 0 to 255 that rises by one per packet. A difference of -255 is
        // the wrap; for example, last 255 and now 0 is not reported as a gap. Only reads longer
        // than 11 bytes are checked.
        if(data.length > 11){
            final int packetIndex = data[11] & 0xff;
            final int indexDiff = (packetIndex - lastPacketIndex);
            if(indexDiff != 1 && indexDiff != -255){
                Log.e("libBFBLib", "usb missing packet this index: " + packetIndex + " last index: " + lastPacketIndex);
            }
            lastPacketIndex = packetIndex;
        }
        boolean bad = false;
        for(final byte bt : data){
            byteBuffer.add(bt);
            // Once two bytes are buffered they must be 0x55 0xAA. Otherwise the buffer is dropped
            // and the read counts as bad.
            if(byteBuffer.size() == 2 && ((byteBuffer.get(0) & 0xff) != 0x55 || (byteBuffer.get(1) & 0xff) != 0xaa)){
                if(badPackets < 1){
                    badPackets = 1; //either we have a good packet or we have one bad packet. To prevent from very early division by zero set this to one
                }
                final double time = (System.nanoTime()-startTime)/1e9;
                Log.d("libBFBLib", "usb packets: " + (goodPackets + badPackets) +
                " time: " + time +
                        " dataRate: " + (goodPackets+badPackets)/time +
                        " Ratio bad/total " + (badPackets)/(goodPackets+badPackets));
                Log.d("libBFBLib", "Java USB BerrymedPulseMeter: ratio bad/total "+ (badPackets)/(goodPackets+badPackets) +  " bad data packet: " + HexDump.toHexString(data) + " prior packet: "+ lastPacket);
                byteBuffer.clear();
                // In a read of another length the search goes on through the rest of the read;
                // a 0x55 may begin the header.
                if(data.length != 12 && (bt & 0xff) == 0x55){
                    byteBuffer.add(bt);
                }
                // Only a 12-byte read is rotated so that its 0x55 0xAA pair comes first. For
                // example, a pair at index 10 refills the buffer with bytes 10, 11, 0 to 9. A pair
                // split across the end and the start, with data[11] = 0x55 and data[0] = 0xAA,
                // gives index 11.
                if(data.length == 12){ // BFB packet size: need to put in correct order
                    int startByte0 = -1;
                    // Find index of start byte
                    for(int idx = 0; idx<data.length-1; ++idx){
                        if((data[idx] & 0xff) == 0x55 && (data[idx+1] & 0xff) == 0xaa){
                            //found the "start" byte
                            startByte0 = idx;
                            break;
                        }
                    }
                    // Failed to find if start byte is in last and first positions
                    if(startByte0 == -1 && (data[data.length-1] & 0xff) == 0x55 && (data[0] & 0xff) == 0xaa){
                        startByte0 = data.length-1;
                    }
                    if(startByte0 != -1){ // Found the start byte
                        // Write from startByte0 to end of data
                        for(int idx = startByte0; idx<data.length; ++idx){
                            byteBuffer.add(data[idx]);
                        }
                        // If startByte0 > 0 wrap around to the beginning:
                        if(startByte0 > 0){
                            for(int idx= 0; idx<startByte0; ++idx){
                                byteBuffer.add(data[idx]);
                            }
                        }
                    }
                    final byte[] stream = new byte[byteBuffer.size()];
                    for(int i=0; i<byteBuffer.size(); ++i){
                        stream[i] = byteBuffer.get(i);
                    }
                    Log.d("libBFBLib", "usb reordered packet to: " + HexDump.toHexString(stream) + " byteBuffer has size: " + byteBuffer.size());
                }
                bad = true;
            }
            // Exactly 12 buffered bytes form one delivered packet. More than 12 drops the buffer
            // and returns early, without counting the read as bad and without updating lastPacket.
            if(byteBuffer.size() >= 12) {
                final byte[] stream = new byte[byteBuffer.size()];
                for(int i=0; i<byteBuffer.size(); ++i){
                    stream[i] = byteBuffer.get(i);
                }
                if(byteBuffer.size() > 12) {
                    Log.e("libBFBLib", "usb error byte buffer too big: " + HexDump.toHexString(stream) + " size: " + byteBuffer.size());
                    byteBuffer.clear();
                    return;
                } else {
                    byteBuffer.clear();
                }
                ++goodPackets;
                try {
                    callback.onDataReceived(this, stream );
                } catch (final Exception e) {
                    Log.e(TAG, "Error invoking callback", e);
                }
            }
            // Stop after a bad packet in a 12-byte read, once the reordered packet has been delivered
            if(bad && data.length == 12){
                break;
            }
        }
        // A read counts as at most one bad packet, however many bytes it held.
        if(bad){
            ++badPackets;
        }
        double time = (System.nanoTime()-startTime)/1e9;
        // Logs only when the elapsed whole seconds pass the last log time by more than 5. For
        // example, a log at 0 means the next one comes at 6.
        if( ((int)time) > debugInfoLastSend + 5) {
            debugInfoLastSend = (int)time;
            Log.d("libBFBLib", "usb packets: " + (goodPackets + badPackets) +
                    " time: " + time +
                    " dataRate: " + (goodPackets + badPackets) / time +
                    " Ratio bad/total " + (badPackets) / (goodPackets + badPackets));
        }
        lastPacket = HexDump.toHexString(data);
    }
    private int lastStatus = -1;
    private int debugInfoLastSend = 0;

    /**
     * One thread runs the SerialInputOutputManager loop, so listener callbacks, including
     * onDataReceived, arrive on that thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final SerialInputOutputManager.Listener serialIOManagerListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(final Exception e) {
            Log.e(TAG, "Serial IO error occured", e);
            // Disconnect
            disconnect();
        }

        @Override
        public void onNewData(final byte[] buffer) {
            BerrymedPulseMeter.this.onDataReceived(buffer);
        }

    };

    // State handling

    private void doDisconnect(final boolean close) {
        final Callback callback;
        final int connectionState;
        synchronized (this) {
            if (proberTask != null) {
                proberTask.cancel();
            }
            if (serialIOManager != null) {
                serialIOManager.stop();
                serialIOManager = null;
            }
            if (port != null) {
                try {
                    port.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing USB serial port", e);
                } finally {
                    port = null;
                }
            }
            callback = this.callback;
            if (close) {
                scanResultItem = null;
                this.callback = null;
                proberTask = null;
            }
            // Already disconnected: resources are still released, but no state change is reported.
            if (this.connectionState == STATE_DISCONNECTED) {
                return;
            }
            this.connectionState = STATE_DISCONNECTED;
            connectionState = this.connectionState;
        }
        // Invoke the callback
        if (callback != null) {
            try {
                callback.onConnectionStateChange(this, connectionState);
            } catch (final Exception e) {
                Log.e(TAG, "Error invoking callback", e);
            }
        }
    }

    @Override
    public void disconnect() {
        doDisconnect(false);
    }

    @Override
    public void close() {
        doDisconnect(true);
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    // Private

    private int onPortDetected(final UsbSerialPort detectedPort) {
        final Callback callback;
        final int connectionState;

        synchronized (this) {
            // Okay to attempt to open USB?
            if (!usbManager.hasPermission(detectedPort.getDriver().getDevice())) {
                return SyncConnectResult.ERROR_PERMISSION_REQUIRED;
            }
            // Yes
            UsbDeviceConnection connection = usbManager.openDevice(detectedPort.getDriver().getDevice());
            if (connection == null) {
                Log.e(TAG, "Unable to open USB device");
                try {
                    detectedPort.close();
                } catch (final IOException closeException) {
                    Log.e(TAG, "Error closing USB serial port", closeException);
                }
                return SyncConnectResult.FAILURE;
            }
            try {
                detectedPort.open(connection);
            } catch (final IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    detectedPort.close();
                } catch (final IOException closeException) {
                    Log.e(TAG, "Error closing USB serial port", closeException);
                }
                return SyncConnectResult.FAILURE;
            }
            // No serial number known yet?
            if (scanResultItem.getSerialNumber() == null) {
                // Apply to scan result item so could be saved
                scanResultItem = new BerrymedPulseMeterScanResultItem(detectedPort);
            }
            // Did we get the right USB port?
            else if (!scanResultItem.getSerialNumber().equals(detectedPort.getSerial())) {
                // Not the right; close and wait for the next one
                try {
                    detectedPort.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing USB serial port", e);
                }
                // Failed
                return SyncConnectResult.FAILURE;
            }
            // Have it
            // Stop the prober
            if (proberTask != null) {
                // One port is enough, so the prober is cancelled and no further ports are handled.
                proberTask.cancel();
            }
            // Start IO
            port = detectedPort;
            serialIOManager = new SerialInputOutputManager(port, serialIOManagerListener);
            // IO starts before the command is written so the device's reply is read.
            executorService.submit(serialIOManager);
            final byte[] baudRateRequestCommand = {(byte) 0xF0};
            // Send the command; a failed write is only logged
            try {
                detectedPort.write(baudRateRequestCommand, 250);
            } catch (final IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
            // The state becomes connected even if the write failed.
            this.connectionState = STATE_CONNECTED;
            // Prepare for the callback
            callback = proberTask != null ? this.callback : null;
            connectionState = this.connectionState;
        }
        // Invoke the callback
        if (callback != null) {
            try {
                callback.onConnectionStateChange(this, connectionState);
            } catch (final Exception e) {
                Log.e(TAG, "Error invoking callback", e);
            }
        }
        return SyncConnectResult.SUCCESS;
    }

    @Override
    public String getTag() {
        return "iFeel Labs USB";
    }

    /**
     * Returns the saved item, which may have been replaced by one carrying the port serial.
     * Returns null after close().
     */
    public BerrymedPulseMeterScanResultItem getConnectionParameters() {
        return scanResultItem;
    }

    /**
     * Device is set only for ERROR_PERMISSION_REQUIRED and is null for the other codes.
     */
    public final static class SyncConnectResult {
        public static final int SUCCESS = 0;
        /**
         * General communication/state failure
         */
        public static final int FAILURE = 1;
        /**
         * The application needs permission to access the device.
         * The {@link UsbDevice} to be passed to UsbManager.requestPermission()
         */
        public static final int ERROR_PERMISSION_REQUIRED = 2;

        public final int Code;
        public final UsbDevice Device;

        private SyncConnectResult(final int code, final UsbDevice device) {
            this.Code = code;
            this.Device = device;
        }

        public static SyncConnectResult Success() {
            return new SyncConnectResult(SUCCESS, null);
        }

        public static SyncConnectResult Failure() {
            return new SyncConnectResult(FAILURE, null);
        }

        public static SyncConnectResult PermissionRequired(final UsbDevice device) {
            return new SyncConnectResult(ERROR_PERMISSION_REQUIRED, device);
        }

    }

}
