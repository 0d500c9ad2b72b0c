package com.dornelia.testing;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.PulseMeterCallback;
import com.dornelia.bfb.android.PulseMeterScanResultItem;

import java.lang.reflect.Field;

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
		set("pulseMeter", this);
		set("connectionParameters", item);
		callback = (PulseMeterCallback) get("pulseMeterCallback");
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

	private void set(String name, Object value) {
		try {
			Field field = BFBLibControllerService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(service, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object get(String name) {
		try {
			Field field = BFBLibControllerService.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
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
