package com.dornelia.testing;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.PulseMeterCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;

/**
 * A connected pulse meter that reports through the service's own callback, as the device drivers
 * do, so that a test chooses the beats the engine gets.
 */
public final class DeviceFeed implements PulseMeter {

	private final BFBLibControllerService service;
	public final PulseMeterCallback callback;
	private int state = STATE_CONNECTED;

	public DeviceFeed(BFBLibControllerService service, PulseMeterScanResultItem item) {
		this.service = service;
		AndroidHost.setField(service, "pulseMeter", this);
		AndroidHost.setField(service, "connectionParameters", item);
		callback = (PulseMeterCallback) AndroidHost.field(service, "pulseMeterCallback");
		callback.onConnectionStateChange(this, STATE_CONNECTED);
	}

	public DeviceFeed(BFBLibControllerService service) {
		this(service, new PulseMeterScanResultItem() {
			public String getName() {
				return "Test strap";
			}

			public String getDescription() {
				return "";
			}

			public PulseMeterScanResultItem getFallbackOption() {
				return null;
			}
		});
	}

	/** Reports heart beats, each an interval in seconds, with full signal quality. */
	public void beats(double... intervals) {
		for (double interval : intervals) {
			callback.onDataPacketReceived(this, PACKET_TYPE_IBI, interval, 100);
		}
	}

	public boolean connect() {
		return true;
	}

	public void disconnect() {
		if (state != STATE_DISCONNECTED) {
			state = STATE_DISCONNECTED;
			callback.onConnectionStateChange(this, STATE_DISCONNECTED);
		}
	}

	public void close() {
		disconnect();
	}

	public String getTag() {
		return "Test meter";
	}

	public int getConnectionState() {
		return state;
	}
}
