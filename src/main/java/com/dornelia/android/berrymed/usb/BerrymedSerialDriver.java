/*
 * Presents a USB device with one bulk IN and one bulk OUT endpoint as a single-port driver of the
 * usbserial library. open claims interface 0, sorts its endpoints by direction and prepares one
 * UsbRequest that read reuses for every packet, while write sends a plain bulk transfer. The
 * port's connection field serves as its open flag: it is set last in open and cleared in close,
 * and read and write copy it under the port's lock, so calls before open or after close throw
 * IOException.
 */
package com.dornelia.android.berrymed.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * USB serial driver of the Berrymed pulse meter: one port over the device's first interface, read
 * from its bulk IN endpoint and written to its bulk OUT endpoint.
 */
public class BerrymedSerialDriver implements UsbSerialDriver {

	private final UsbDevice device;
	private final List<UsbSerialPort> ports;

	public BerrymedSerialDriver(UsbDevice device) {
		this.device = device;
		this.ports = Collections.<UsbSerialPort>singletonList(new Port());
	}

	@Override
	public UsbDevice getDevice() {
		return device;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return ports;
	}

	private final class Port implements UsbSerialPort {

		private UsbDeviceConnection connection;
		private UsbInterface usbInterface;
		private UsbEndpoint readEndpoint;
		private UsbEndpoint writeEndpoint;
		private UsbRequest readRequest;

		@Override
		public UsbSerialDriver getDriver() {
			return BerrymedSerialDriver.this;
		}

		@Override
		public synchronized void open(UsbDeviceConnection connection) throws IOException {
			if (this.connection != null) {
				throw new IOException("Already open");
			}
			if (device.getInterfaceCount() == 0) {
				throw new IOException("Device has no interface");
			}
			UsbInterface usbInterface = device.getInterface(0);
			if (!connection.claimInterface(usbInterface, true)) {
				throw new IOException("Could not claim interface");
			}
			// Any endpoint whose direction is not IN becomes the write endpoint, and with several
			// in one direction the last one wins.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					readEndpoint = endpoint;
				} else {
					writeEndpoint = endpoint;
				}
			}
			// Releasing the claim here leaves the interface free after a failed open; connection
			// stays null, so the port still counts as closed.
			if (readEndpoint == null || writeEndpoint == null) {
				connection.releaseInterface(usbInterface);
				throw new IOException("Missing endpoint");
			}
			readRequest = new UsbRequest();
			readRequest.initialize(connection, readEndpoint);
			this.usbInterface = usbInterface;
			// Set only after every check has passed, so a failed open never marks the port open.
			this.connection = connection;
		}

		@Override
		public synchronized void close() throws IOException {
			if (connection == null) {
				return;
			}
			readRequest.close();
			connection.releaseInterface(usbInterface);
			connection.close();
			// Clearing it makes a second close return early and makes later reads and writes
			// throw.
			connection = null;
			readRequest = null;
		}

		@Override
		public int read(byte[] dest, int timeoutMillis) throws IOException {
			final UsbDeviceConnection connection;
			final UsbRequest request;
			synchronized (this) {
				connection = this.connection;
				request = readRequest;
			}
			if (connection == null) {
				throw new IOException("Port not open");
			}
			// One bulk packet per request.
			ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
			// The buffer covers dest from index 0 up to one packet: with a 64-byte packet size and
			// a 100-byte dest it spans 64 bytes, so one read returns at most 64.
			if (!request.queue(buffer, buffer.remaining())) {
				throw new IOException("Queueing USB request failed");
			}
			UsbRequest response;
			try {
				// The timed wait exists only from API 26; on older versions the call blocks until
				// some request completes and timeoutMillis has no effect.
				response = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? connection.requestWait(timeoutMillis) : connection.requestWait();
			} catch (TimeoutException e) {
				request.cancel();
				// A timeout cancels the queued request and reports 0 bytes instead of an error.
				return 0;
			}
			if (response == null) {
				throw new IOException("Waiting for USB request failed");
			}
			// Completion advances the wrapped buffer's position by the bytes received, so the
			// position is the count now stored at the start of dest.
			return buffer.position();
		}

		@Override
		public int write(byte[] src, int timeoutMillis) throws IOException {
			final UsbDeviceConnection connection;
			synchronized (this) {
				connection = this.connection;
			}
			if (connection == null) {
				throw new IOException("Port not open");
			}
			int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
			if (written < 0) {
				throw new IOException("Write failed");
			}
			return written;
		}

		@Override
		public String getSerial() {
			return connection.getSerial();
		}
	}
}
