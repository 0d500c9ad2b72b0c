/*
 * Replacement for the usb-serial library's driver interface (no registry serves it), written from
 * this project's callers. Implementations have a public (UsbDevice) constructor, through which
 * UsbSerialProber builds them.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
