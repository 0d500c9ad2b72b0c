package com.dornelia.bfb.android;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PulseMeter {
	/**
	 * Values returned by getConnectionState.
	 */
	public int STATE_DISCONNECTED = 0;
	public int STATE_CONNECTING = 1;
	public int STATE_CONNECTED = 2;
	public int STATE_DISCONNECTING = 3;

	@IntDef({STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING})
	@Retention(RetentionPolicy.SOURCE)
	@interface ConnectionState {}

	/**
	 * Packet type codes, a separate set from the state codes even though the numbers overlap.
	 */
	public int PACKET_TYPE_HEART_RATE = 1;
	public int PACKET_TYPE_ECG = 2;
	public int PACKET_TYPE_IBI = 3;

	@IntDef({PACKET_TYPE_HEART_RATE, PACKET_TYPE_ECG, PACKET_TYPE_IBI})
	@Retention(RetentionPolicy.SOURCE)
	@interface DataType {}

	/**
	 * Initializes the device.
	 *
	 * @return Whether all device-specific resources were initialized.
	 */
	boolean connect();

	/**
	 * Terminates the connection with the device.
	 */
	void disconnect();

	/**
	 * Closes the device.
	 */
	void close();

	/**
	 * @return Unique device tag to identify the device.
	 */
	String getTag();

	int getConnectionState();
}
