/*
 * Represents one USB serial port found by a pulse meter scan as an immutable value. The
 * constructor reads the vendor id, product id and serial number from the port once, and builds a
 * hex description from the two ids. Equality and hashing use the ids and the serial number, so
 * items built from different port objects for the same device compare equal.
 */
package com.dornelia.android.berrymed.usb;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.HexDump;
import com.dornelia.bfb.android.PulseMeterScanResultItem;

public class BerrymedPulseMeterScanResultItem implements PulseMeterScanResultItem {

	private static final long serialVersionUID = 1000L;
	
	private static final String TAG = BerrymedPulseMeterScanResultItem.class.getSimpleName();

	private final String serialNumber;
	private final String description;
	private final int vendorId;
	private final int productId;
	
	public BerrymedPulseMeterScanResultItem( UsbSerialPort port )
		throws IllegalArgumentException
	{
		if (port == null) {
			throw new IllegalArgumentException("port is null");
		}
	
		final UsbSerialDriver driver = port.getDriver();
		final UsbDevice device = driver.getDevice();
		this.vendorId = device.getVendorId();
		this.productId = device.getProductId();
		
		String serialNumber = null;
		try {
			// The code treats a NullPointerException from getSerial as "serial unavailable". It
			// logs a warning and keeps a null serial number, so the item can still be built.
			serialNumber = port.getSerial();
		} catch (NullPointerException e) {
			Log.w(TAG, "Can't get serial (no connection established?)");
		}
		this.serialNumber = serialNumber;
		
		// The casts keep the low 16 bits, which is the width of a USB id, so each id prints as
		// four hex digits. For example, 1204 gives 04B4.
		this.description = String.format("Vendor Id: %s, Product Id: %s", 
				HexDump.toHexString((short) this.vendorId), 
				HexDump.toHexString((short) this.productId));
	}

	public final String getName() {
		return "iFeel USB sensor";
	}

	public final String getDescription() {
		return this.description;
	}
	
	public final int getVendorId() {
		return this.vendorId;
	}
	
	public final int getProductId() {
		return this.productId;
	}
	
	public final String getSerialNumber() {
		return this.serialNumber;
	}
	
	@Override
	public boolean equals( Object object ) {
		boolean result = false;
		if (object != null && object instanceof BerrymedPulseMeterScanResultItem) {
			BerrymedPulseMeterScanResultItem other = (BerrymedPulseMeterScanResultItem) object;
			// Items match only when both ids match and the serial numbers are equal. Two null
			// serials count as equal, and a null serial never equals a non-null one.
			if (this.vendorId == other.vendorId && this.productId == other.productId) {
				if (this.serialNumber != null) {
					result = this.serialNumber.equals(other.serialNumber);
				} else if (other.serialNumber == null) {
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// XOR of both ids, combined with the serial hash when there is one. This stays consistent
		// with equals, because equal items have the same ids and either equal serials or both
		// null.
		int result = this.vendorId ^ this.productId;
		if (this.serialNumber != null) {
			result ^= this.serialNumber.hashCode();
		}
		return result;
	}

	@Override
	public PulseMeterScanResultItem getFallbackOption() {
		// No alternative item is offered; callers always get null.
		return null;
	}
}
