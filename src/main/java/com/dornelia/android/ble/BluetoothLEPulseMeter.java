package com.dornelia.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.dornelia.bfb.android.PulseMeterCallback;

import java.util.UUID;

/**
 * BluetoothLEPulseMeter encapsulates a bluetooth LE pulse meter providing
 * communication functionality to wearable pulse meters using the heart rate profile.
 *
 */
public final class BluetoothLEPulseMeter extends
		BluetoothLEPulseMeterBase<PulseMeterCallback> {

	/**
	 * Log tag for this class; the base class logs connection events under its own tag.
	 */
	private final static String TAG = BluetoothLEPulseMeter.class
			.getSimpleName();


	public final static UUID UUID_HEART_RATE_SERVICE = UUID
			.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	public BluetoothLEPulseMeter(final Context context,
			final BluetoothAdapter bluetoothAdapter)
			throws IllegalArgumentException {
		super(context, bluetoothAdapter);
	}

	@Override
	protected void onCharacteristicReceived(
			BluetoothGattCharacteristic characteristic,
			PulseMeterCallback callback) {
		/*
		 * This is special handling for the Heart Rate Measurement profile. Data
		 * parsing is carried out as per profile specifications.
		 */
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()) == false) {
			Log.w(TAG, "Characteristic " + characteristic.getUuid() + " not supported.");
		} else if (callback != null) {			
			// The first byte of the measurement holds the flags
			final Integer flagValue = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			// A missing flag byte counts as 0: an 8-bit heart rate and no RR values.
			final int flag = flagValue == null ? 0 : flagValue;
			// Bit 0x01 of the flags selects a 16-bit heart rate field instead of an 8-bit one,
			// which changes every later offset.
			final int format = (flag & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16
					: BluetoothGattCharacteristic.FORMAT_UINT8;
			
			final boolean sensorContacted = (flag & 0x10) != 0;
			
			// Characteristic has RR data
			if (sensorContacted == true) {
				
				// Bit 0x08 marks an extra 2-byte field that sits between the heart rate and the RR
				// values, so it must be skipped.
				final int sensorContactStatus = (flag & 0x08) != 0 ? 1 : 0;
				
				// skip offset 1 or 2 depending on format, + 1 to skip the flag byte
				// gives us start index of RR Data
				int startPos = 1; // start index of the first byte
				if (format == BluetoothGattCharacteristic.FORMAT_UINT16) {
					startPos += 2;
				} else if (format == BluetoothGattCharacteristic.FORMAT_UINT8) {
					startPos++;
				}
				
				if (sensorContactStatus == 1) {
					startPos += 2;
				}
				
				// Example: flags 0x10 with an 8-bit rate gives startPos 2; a 6-byte value leaves 4
				// bytes, so 2 RR values. An odd trailing byte is dropped by the integer division.
				final int numRRBytes = characteristic.getValue().length - startPos;
				final int numRRs = numRRBytes / 2; // 2 bytes per physical R-R interval

				if (numRRs > 0) {
					double tempRRDurations[] = new double[numRRs];
					for (int index = 0; index < numRRs; index++) {
						Integer units = characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT16,
								startPos + (index * 2));
						// Example: 512 units is 0.5 s and 820 units is about 0.80 s.
						double duration = (double) units / 1024; // 1/1024ths
																	// of a second
						Log.i(TAG,
								"RR interval received: "
										+ Double.toString(duration));
						tempRRDurations[index] = duration;
					}
					// Callback exceptions are only logged, so the read below is still scheduled.
					try {
						callback.onDataPacketReceived(this,
								PACKET_TYPE_IBI,
								tempRRDurations);
					} catch (Exception e) {
						Log.e(TAG, "Error invoking callback", e);
					}
				}
			} else {
				// The heart rate sits right after the flag byte, read as 8 or 16 bits per bit
				// 0x01.
				Integer heartRate = characteristic.getIntValue(format, 1);
				Log.i(TAG, "Heart rate value received: " + heartRate);
				try {
					callback.onDataPacketReceived(this,
							PACKET_TYPE_HEART_RATE, heartRate.intValue(),
							100);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}
			
			// Each packet handled with a non-null callback schedules another read 250 ms later.
			// close() and disconnect() drop reads still pending.
			long delayTime = 250;  
			super.scheduleTimerReadTask(characteristic, delayTime);
		}

	}

	@Override
	public String getTag() {
		// Returns the device name, shortened to the matched word when it contains it in any letter
		// case, or null when there is no GATT connection.
		String shortName = getDeviceName();
		if (shortName != null && shortName.toLowerCase().contains("polar")) {
			shortName = "Polar";
		}
		return shortName;
	}

	@Override
	protected void onServicesDiscovered(BluetoothGatt gatt) {
		BluetoothGattService heartRateService = gatt
				.getService(UUID_HEART_RATE_SERVICE);

		// A device without the heart rate service or its measurement characteristic is closed.
		// close() notifies the callback only if the state was not already disconnected.
		if (heartRateService == null) {
			Log.w(TAG, "No heart rate service offered by the remote device.");
			close();
		} else {
			BluetoothGattCharacteristic heartRateMeasurement = heartRateService
					.getCharacteristic(UUID_HEART_RATE_MEASUREMENT);
			
			
			if (heartRateMeasurement == null) {
				Log.w(TAG,
						"No heart rate measurement characteristic found in the given service.");
				close();
			} else {
				// Enable notification for heart rate measurement.
				enableCharacteristicNotification(gatt, heartRateMeasurement);
				// The state becomes connected only after the measurement characteristic is found
				// and notification is requested.
				onConnect();
			}
		}
	}
}
