/*
 * Replacement for the usb-serial library's prober (no registry serves it): finds the attached
 * devices that the probe table names and builds their drivers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	private static final String TAG = UsbSerialProber.class.getSimpleName();

	private final ProbeTable probeTable;

	public UsbSerialProber(ProbeTable probeTable) {
		this.probeTable = probeTable;
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
			if (driverClass == null) {
				continue;
			}
			try {
				drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
			} catch (ReflectiveOperationException e) {
				Log.e(TAG, "Cannot create driver " + driverClass.getName(), e);
			}
		}
		return drivers;
	}
}
