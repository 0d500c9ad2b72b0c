/*
 * Replacement for the usb-serial library's probe table (no registry serves it): maps vendor and
 * product ids to the driver class that serves the device.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

	private final Map<Long, Class<? extends UsbSerialDriver>> products = new HashMap<>();

	private static long key(int vendorId, int productId) {
		return ((long) vendorId << 16) | (productId & 0xFFFF);
	}

	public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
		products.put(key(vendorId, productId), driverClass);
		return this;
	}

	/** @return The driver class for the device, or null when the table has none. */
	Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
		return products.get(key(vendorId, productId));
	}
}
