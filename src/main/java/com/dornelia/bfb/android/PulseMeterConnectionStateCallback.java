package com.dornelia.bfb.android;

/**
 * An abstract class encapsulating pulse meter callback methods.
 */
public abstract class PulseMeterConnectionStateCallback {
	/**
	 * Connection state change.
	 *
	 * @param device The pulse meter.
	 * @param newState New connection state.
	 */
	abstract public void onConnectionStateChange(PulseMeter device, @PulseMeter.ConnectionState int newState);
}
