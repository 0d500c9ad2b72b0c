/*
 * Replacement for the usb-serial library's port interface (no registry serves it), written from
 * this project's callers: only the members that they call.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

	/** @return The driver that owns this port. */
	UsbSerialDriver getDriver();

	/** Opens the port over an open device connection. */
	void open(UsbDeviceConnection connection) throws IOException;

	/** Closes the port; harmless when it was never opened. */
	void close() throws IOException;

	/** Reads into dest; returns the number of bytes read, 0 when none arrived in time. */
	int read(byte[] dest, int timeoutMillis) throws IOException;

	/** Writes src; returns the number of bytes written. */
	int write(byte[] src, int timeoutMillis) throws IOException;

	/** @return The device's serial number; needs an open connection. */
	String getSerial();
}
