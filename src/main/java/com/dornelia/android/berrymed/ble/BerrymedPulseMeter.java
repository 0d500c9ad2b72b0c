/*
 * Rebuilds the byte stream of Bluetooth LE notifications from a pulse meter into 12-byte packets
 * and passes each valid packet to the callback's onDataReceived. Bytes are appended one at a time
 * to a shared buffer. A packet is only accepted once the two header bytes of the following packet
 * have also arrived, so after each packet the buffer keeps those two bytes as the start of the
 * next frame. Misaligned or out-of-range frames are dropped and counted, and running statistics
 * are logged about once per second. On service discovery, the expected service and characteristic
 * must both be present: notifications are then enabled and the connection is reported, and
 * otherwise the connection is closed.
 */
package com.dornelia.android.berrymed.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.hoho.android.usbserial.util.HexDump;
import com.dornelia.android.berrymed.Callback;
import com.dornelia.android.ble.BluetoothLEPulseMeterBase;

import java.util.LinkedList;
import java.util.UUID;

/** Class that connects to a BerryMed pulse meter via Bluetooth LE. */
public final class BerrymedPulseMeter extends BluetoothLEPulseMeterBase<Callback> {
    private final static boolean LOG_BLUETOOTH_ACTIVITY = false;
    private static final boolean TEST_DATA_INTEGRITY = true;
    private final static String TAG = BerrymedPulseMeter.class.getSimpleName();

	/** Universal Unique Identifier for the characteristic of the pulse oximeter */
    public final static UUID UUID_CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /** Universal Unique Identifier for the service of the pulse oximeter */
    public final static UUID UUID_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

    /**
     * Each instance keeps its own packet statistics, reset by its constructor.
     */
    private int lastPacketIndex;
    /**
     * Doubles so the ratio and rate divisions in the logs are floating point; goodPackets counts
     * delivered frames, while badPackets counts notifications that held any bad data, not
     * individual bad frames.
     */
    private double goodPackets;
    private double badPackets;
    /**
     * Whole number of elapsed seconds at which statistics were last logged.
     */
    private int debugInfoLastSend = 0;
    /**
     * System.nanoTime() at construction; elapsed times below divide the difference by 1e9 to get
     * seconds.
     */
    private long startTime;
    /**
     * Pending bytes of the frame being assembled, which once aligned begin with the 0x55 0xAA
     * header.
     */
    private LinkedList<Byte> byteBuffer;

    public BerrymedPulseMeter(final Context context, final BluetoothAdapter bluetoothAdapter) throws IllegalArgumentException {
        super(context, bluetoothAdapter);
        byteBuffer = new LinkedList<Byte>();
        this.goodPackets = 0;
        this.badPackets = 0;
        lastPacketIndex = 0;
        startTime = System.nanoTime();
    }

    @Override
    protected void onCharacteristicReceived(final BluetoothGattCharacteristic characteristic, final Callback callback) {
        // Other characteristics are only logged; with no callback the data is dropped and the
        // buffer is left untouched.
        if (!UUID_CHARACTERISTIC.equals(characteristic.getUuid())) {
            Log.w(TAG, "Characteristic " + characteristic.getUuid() + " not supported.");
        } else if (callback != null) {
            final byte[] buffer = characteristic.getValue();
            if (buffer == null) {
                Log.e(TAG, "characteristic.getValue() returned null");
	        } else {
                // Set once any bad data shows up in this notification, so badPackets grows by at
                // most one per notification.
                boolean seenBadData = false;
                for(byte b: buffer) {
                    byteBuffer.add(b);
                    // The header is checked when the third byte arrives, because that byte decides
                    // how much of a misaligned start can be kept.
                    if(byteBuffer.size() == 3 && (byteBuffer.get(0) != (byte)0x55 || byteBuffer.get(1) != (byte)0xAA)) {
                        // Ensures the bad count is at least 1 from the first misalignment on,
                        // apart from the increment at the end of the notification.
                        if(badPackets < 1) {
                            badPackets = 1;
                        }
                        // Example: buffer [x, 55, AA] drops x and leaves [55, AA], which is
                        // aligned.
                        if (byteBuffer.get(1) == (byte) 0x55 && byteBuffer.get(2) == (byte) 0xAA) {//if this is a sync packet, then remove the bad value instead of clearing everything
                            Log.d("libBFBLib", "ble data found slightly offset packet and fixing start byte");
                            byteBuffer.pollFirst();
                        } else if(byteBuffer.get(2) == (byte)0x55) {//if this is a sync packet, then remove the bad value instead of clearing everything
                            byteBuffer.pollFirst();
                            byteBuffer.pollFirst();
                        } else {
                            // No header is in sight, so the three bytes are copied only for the
                            // log and then discarded.
                            byte[] byteArray = new byte[byteBuffer.size()];
                            for (int i = 0; i < byteBuffer.size(); i++) {
                                byteArray[i] = byteBuffer.get(i);
                            }
                            byteBuffer.clear();
                            double dataDuration = ((double) (System.nanoTime() - startTime)) / 1000000000.0;
                            Log.d("libBFBLib", "Java BLE BerrymedPulseMeter malformed start. packets: " + (goodPackets + badPackets) + " time: " + dataDuration + " dataRate: " + ((goodPackets + badPackets) / dataDuration) + " Ratio bad/total " + (badPackets / (goodPackets + badPackets)) + " bad data packet: " + HexDump.toHexString(buffer) + " byte buffer was: " + HexDump.toHexString(byteArray));

                            seenBadData = true;
                        }
                    }
                    // Fourteen bytes are a 12-byte frame plus the next frame's header at positions
                    // 12 and 13, which confirms this frame's length.
                    if(byteBuffer.size() >= 14) {
                        // A buffer longer than 14 bytes is discarded whole.
                        if(byteBuffer.size() > 14) {
                            Log.e("libBFBLib", "ble data error byte buffer too big, size: " + byteBuffer.size());
                            byteBuffer.clear();
                        } else {
                            boolean foundBadData = false;
                            if(byteBuffer.get(12)  == (byte)0x55 && byteBuffer.get(13)  == (byte)0xAA) {
                                int innerHeaderIndex = 2;
                                // Scans positions 2 through 10 for a header pair inside the frame;
                                // positions 0 and 1 are its own header and 12 and 13 belong to the
                                // next frame.
                                for(; innerHeaderIndex<11; innerHeaderIndex++) {
                                    if(byteBuffer.get(innerHeaderIndex) == (byte) 0x55 && byteBuffer.get(innerHeaderIndex+1) == (byte) 0xAA) {
                                        Log.d("libBFBLib", "ble data packet malformed with start packet in the middle");
                                        foundBadData = true;
                                        seenBadData = true;
                                        break;
                                    }
                                }

                                if(foundBadData) {
                                    // Drops innerHeaderIndex bytes so the buffer starts at the
                                    // embedded header; for example, a match at 5 leaves 9 bytes
                                    // starting 55 AA, and continue goes on to the next input byte.
                                    for(; innerHeaderIndex>0; innerHeaderIndex--) {
                                        byteBuffer.pollFirst();//remove the bad data
                                    }
                                    continue;//continue with the next byte
                                }

                                // Range checks on bytes 6, 7 and 8, which the logs call spo2,
                                // status and battery; any failure rejects the frame.
                                if ((byteBuffer.get(6) & 0xFF) < 0x23 || ((byteBuffer.get(6) & 0xFF) > 0x64 && (byteBuffer.get(6) & 0xFF) != 0x7F)) {
                                    Log.d("libBFBLib", "ble data spo2 malformed");
                                    foundBadData = true;
                                }
                                if ((byteBuffer.get(7) & 0xFF) > 4 && (byteBuffer.get(7) & 0xFF) != 8 || (byteBuffer.get(7) & 0xFF) == 3) {
                                    Log.d("libBFBLib", "ble data status malformed");
                                    foundBadData = true;
                                }
                                if ((byteBuffer.get(8) & 0xFF) < 0 || (byteBuffer.get(8) & 0xFF) > 100 && (byteBuffer.get(8) & 0xFF) != 127) {
                                    Log.d("libBFBLib", "ble data battery malformed");
                                    foundBadData = true;
                                }
                                // A rejected frame removes 12 bytes, leaving the next frame's
                                // header at the front.
                                if (foundBadData) {
                                    seenBadData = true;
                                    for (int i = 0; i < 12; i++) {
                                        byteBuffer.pollFirst();//remove the bad data
                                    }
                                } else {
                                    // poll removes the frame from the front, so the buffer is left
                                    // holding just the next frame's two header bytes.
                                    final byte[] byteArray = new byte[12];
                                    for (int i = 0; i < 12; i++) {
                                        byteArray[i] = byteBuffer.poll();
                                    }
                                    goodPackets++;
                                    // The last byte is a one-byte counter that must step by 1,
                                    // with the wrap from 255 to 0 giving -255; for example, 7 then
                                    // 9 logs a gap. lastPacketIndex is updated either way, so each
                                    // gap is logged once.
                                    int packetIndex = byteArray[byteArray.length - 1] & 0xFF;
                                    if (packetIndex - lastPacketIndex != 1 && packetIndex - lastPacketIndex != -255) {
                                        Log.e("libBFBLib", "ble data missing packet this index: " + packetIndex + " last index: " + lastPacketIndex);
                                    }
                                    lastPacketIndex = packetIndex;


                                    // Callback exceptions are caught so the loop keeps parsing;
                                    // the buffer has already moved past this frame.
                                    try {
                                        callback.onDataReceived(this, byteArray);
                                    } catch (final Exception e) {
                                        Log.e(TAG, "Error invoking callback", e);
                                    }
                                }
                            } else {
                                // No header at 12 and 13 means the frame length is wrong. Dropping
                                // 12 bytes leaves 2, and the next byte triggers the size-3 header
                                // check on them.
                                seenBadData = true;
                                Log.d("libBFBLib", "ble data packet malformed with incorrect start of next packet");
                                for (int i = 0; i < 12; i++) {
                                    byteBuffer.pollFirst();//remove the bad data
                                }
                            }
                        }
                    }
                }

                // Counted once per notification, however many frames in it failed.
                if(seenBadData) {
                    badPackets++;
                }

                double dataDuration = ((double)(System.nanoTime() - startTime)) / 1000000000.0;
                // Comparing whole seconds logs at most once per second; since debugInfoLastSend
                // starts at 0, the first log comes after one full second.
                if((int)dataDuration > debugInfoLastSend) {
                    debugInfoLastSend = (int) dataDuration;
                    Log.d("libBFBLib", "packets: " + (goodPackets + badPackets) + " time: " + dataDuration + " dataRate: " + ((goodPackets + badPackets) / dataDuration) + " Ratio bad/total " + (badPackets / (goodPackets + badPackets)));
                }
            }
        }
    }

    @Override
    public String getTag() {
        return "iFeel Labs Bluetooth LE";
    }

    @Override
    protected void onServicesDiscovered(final BluetoothGatt gatt) {
        // A missing service or characteristic closes the connection instead of reporting it.
        final BluetoothGattService gattService = gatt.getService(UUID_SERVICE);
        if (gattService == null) {
            Log.w(TAG, "No heart rate service offered by the remote device.");
            close();
        } else {
            final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID_CHARACTERISTIC);
            if (characteristic == null) {
                Log.w(TAG, "No heart rate measurement characteristic found in the given service.");
                close();
            } else {
                // Notifications are enabled before onConnect is reported, so incoming values
                // arrive in onCharacteristicReceived.
                enableCharacteristicNotification(gatt, characteristic);
                onConnect();
            }
        }
    }
}
