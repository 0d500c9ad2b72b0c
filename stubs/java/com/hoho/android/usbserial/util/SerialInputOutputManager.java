/*
 * Replacement for the usb-serial library's I/O manager (no registry serves it): a Runnable that
 * reads the port until stop(), handing each non-empty read to the listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

	private static final int READ_TIMEOUT_MILLIS = 200;
	private static final int BUFFER_SIZE = 4096;

	public interface Listener {
		/** Data arrived from the port. */
		void onNewData(byte[] data);

		/** Reading failed; the manager has stopped. */
		void onRunError(Exception e);
	}

	private final UsbSerialPort port;
	private final Listener listener;
	private volatile boolean stopped;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		this.port = port;
		this.listener = listener;
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			while (!stopped) {
				int length = port.read(buffer, READ_TIMEOUT_MILLIS);
				if (length > 0 && !stopped) {
					listener.onNewData(Arrays.copyOf(buffer, length));
				}
			}
		} catch (IOException | RuntimeException e) {
			if (!stopped) {
				stopped = true;
				listener.onRunError(e);
			}
		}
	}
}
