package com.dornelia.bfb.android;

/**
 * A class encapsulating pulse meter callback methods.
 */
public abstract class PulseMeterCallback extends PulseMeterConnectionStateCallback {
	/**
	 * Data packet received from pulse meter.
	 *
	 * @param type Type of data.
	 * @param value Data value, -1 if N/A.
	 * @param signalQualityPercent Signal quality percent, -1 if N/A.
	 */
	public void onDataPacketReceived(PulseMeter device, @PulseMeter.DataType int type, double value, int signalQualityPercent) {}

	/**
	 * Data buffer received from pulse meter.
	 * @param type Type of data.
	 * @param buff Data buffer.
	 */
	public void onDataPacketReceived(PulseMeter device, @PulseMeter.DataType int type, double[] buff) {}
}
