package com.dornelia.bfb.android;

import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Creates and runs a new thread that probes USB serial ports for VID/PID match with specified parameters.
 */
public final class UsbSerialProberTask {
	/**
	 * Log tag.
	 */
	final static private String TAG = UsbSerialProberTask.class.getSimpleName();

	/**
	 * Specifies callback methods.
	 */
	public static abstract class AsyncCallback {
		/**
		 * Invoked when a serial port is detected.
		 *
		 * @param port Raw serial port object.
		 */
		public abstract void onPortDetected(UsbSerialPort port);

		/**
		 * Called when all ports have been probed.
		 */
		public abstract void onFinished();
	}

	/**
	 * Timer running the async task, {@code null} once cancelled.
	 */
	private Timer timer;

	/**
	 * An object to synchronize reading and writing to timerTaskNeedsCanceling. The flag itself
	 * can't be the lock, as each assignment puts another object in it.
	 */
	private final Object timerTaskNeedsCancelingLock = new Object();
	private Boolean timerTaskNeedsCanceling = false;

	/**
	 * Timer task instance.
	 */
	private final TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// A null list means results go only to the callback, never into a list.
			UsbSerialProberTask.this.run(null);
			// The single probe is done, so the timer's thread ends.
			UsbSerialProberTask.this.cancel();
		}
	};

	/**
	 * USB manager instance.
	 */
	private final UsbManager usbManager;

	/**
	 * Async callback methods.
	 */
	private final AsyncCallback asyncCallback;

	/**
	 * Device VID. Returned devices should have the same value.
	 */
	private final int vendorId;

	/**
	 * Device PID. Returned devices should have the same value.
	 */
	private final int productId;

	/**
	 * USB serial driver class. Returned devices should have an instance of this class.
	 */
	private final Class<? extends UsbSerialDriver> driverClass;

	/**
	 * Creates and runs a new {@code UsbSerialProberTasks} task.
	 *
	 * @param usbManager USB manager instance.
	 * @param vendorId Device VID. Returned devices should have the same value.
	 * @param productId Device PID. Returned devices should have the same value.
	 * @param driverClass USB serial driver class. Returned devices should have an instance of this class.
	 * @param callback Callback methods.
	 * @param delay Delay in milliseconds before task is started.
	 *
	 * @throws IllegalArgumentException If usbManager or callback or driverClass  is null.
	 */
	public UsbSerialProberTask(UsbManager usbManager, int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass, AsyncCallback callback, long delay) throws IllegalArgumentException {
		if(usbManager == null) {
			throw new IllegalArgumentException("usbManager is null");
		}
		if(callback == null) {
			throw new IllegalArgumentException("callback is null");
		}
		if(driverClass == null) {
			throw new IllegalArgumentException("driverClass is null");
		}
		this.usbManager = usbManager;
		this.vendorId = vendorId;
		this.productId = productId;
		this.driverClass = driverClass;
		this.asyncCallback = callback;
		Log.i(TAG, String.format("New async task created: vendor id:0x%04x, product id:0x%04x, driver class:%s.", this.vendorId, this.productId, this.driverClass.getCanonicalName()));
		this.timer = new Timer();
		// The probe runs once, on the timer's thread, after the given delay in milliseconds.
		this.timer.schedule(this.timerTask, delay);
	}

	/**
	 * Creates and runs a new {@code UsbSerialProberTasks} task.
	 *
	 * @param usbManager USB manager instance.
	 * @param vendorId Device VID. Returned devices should have the same value.
	 * @param productId Device PID. Returned devices should have the same value.
	 * @param driverClass USB serial driver class. Returned devices should have an instance of this class.
	 * @param allPorts   Output list of detected {@link UsbSerialPort} objects.
	 *
	 * @throws IllegalArgumentException If usbManager or allPorts or driverClass is null.
	 */
	private UsbSerialProberTask(UsbManager usbManager, int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass, List<UsbSerialPort> allPorts) throws IllegalArgumentException {
		if(usbManager == null) {
			throw new IllegalArgumentException("usbManager is null");
		}
		if(allPorts == null) {
			throw new IllegalArgumentException("allPorts is null");
		}
		if(driverClass == null) {
			throw new IllegalArgumentException("driverClass is null");
		}
		this.usbManager = usbManager;
		this.vendorId = vendorId;
		this.productId = productId;
		this.driverClass = driverClass;
		// A null callback disables the cancellation checks in run and all callback invocations.
		this.asyncCallback = null;
		Log.i(TAG, String.format("New sync task created: vendor id:0x%04x, product id:0x%04x, driver class:%s.", this.vendorId, this.productId, this.driverClass.getCanonicalName()));
		// Probing finishes in the caller's thread before the constructor returns; the timer stays
		// null, so cancel does nothing here.
		this.run(allPorts);
	}

	/**
	 * Synchronously probes for the specified device.
	 *
	 * @param usbManager USB manager instance.
	 * @param vendorId Device VID. Returned devices should have the same value.
	 * @param productId Device PID. Returned devices should have the same value.
	 * @param driverClass USB serial driver class. Returned devices should have an instance of this class.
	 * @return List of the detected ports.
	 *
	 * @throws IllegalArgumentException If usbManager or driverClass is null.
	 */
	static public List<UsbSerialPort> GetSyncResult(UsbManager usbManager, int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) throws IllegalArgumentException {
		List<UsbSerialPort> allPorts = new ArrayList<UsbSerialPort>();
		// The task object is not kept; its only output is the list it fills.
		new UsbSerialProberTask(usbManager, vendorId, productId, driverClass, allPorts);
		return allPorts;
	}

	/**
	 * Cancels this task if it is running.
	 */
	public synchronized void cancel() {
		if(this.timer != null) {
			Log.i(TAG, "Cancelling...");
			// The flag is raised before the timer is cancelled because cancelling the timer does
			// not stop a run already in progress; that run stops at its next flag check instead.
			synchronized(this.timerTaskNeedsCancelingLock) {
				this.timerTaskNeedsCanceling = true;
			}
			Log.d(TAG, "Timer thread signalled");
			this.timer.cancel();
			this.timer = null;
			Log.d(TAG, "Timer cancelled");
			Log.i(TAG, "Cancelled");
		}
	}

	/**
	 * Probes the ports; runs in the timer thread or in the caller's thread.
	 *
	 * @param allPorts Output list of detected {@link UsbSerialPort} objects, or {@code null}.
	 */
	private void run(List<UsbSerialPort> allPorts) {
		Log.i(TAG, "Task started");
		if(allPorts != null) {
			// Clearing makes the list hold only the ports found by this run.
			allPorts.clear();
		}

		// A table with just this VID/PID and driver class makes the prober return drivers for
		// matching devices only.
		ProbeTable customTable = new ProbeTable();
		customTable.addProduct(this.vendorId, this.productId, this.driverClass);

		UsbSerialProber prober = new UsbSerialProber(customTable);
		if(this.asyncCallback != null) {
			// Checked before enumerating devices, so a cancel during the delay-to-start window
			// does no USB work.
			synchronized(this.timerTaskNeedsCancelingLock) {
				if(this.timerTaskNeedsCanceling) {
					Log.i(TAG, "Task cancelled while running");
					return;
				}
			}
		}
		List<UsbSerialDriver> drivers = prober.findAllDrivers(this.usbManager);
		Log.i(TAG, String.format("%d USB serial drivers found", drivers.size()));
		for(UsbSerialDriver driver: drivers) {
			if(this.asyncCallback != null) {
				// Checked once per driver; a cancel mid-loop returns without calling onFinished,
				// so callers cannot rely on onFinished after cancelling.
				synchronized(this.timerTaskNeedsCancelingLock) {
					if(this.timerTaskNeedsCanceling) {
						Log.i(TAG, "Task cancelled while running");
						return;
					}
				}
			}
			List<UsbSerialPort> ports = driver.getPorts();
			Log.i(TAG, String.format("%d USB serial ports found", ports.size()));
			if(allPorts != null) {
				allPorts.addAll(ports);
			}
			if(this.asyncCallback != null) {
				for(UsbSerialPort port: ports) {
					// Callback exceptions are logged and swallowed, so the remaining ports are
					// still reported and onFinished is still called.
					try {
						this.asyncCallback.onPortDetected(port);
					} catch(Exception e) {
						Log.e(TAG, "Error invoking callback", e);
					}
				}
			}
		}
		// Reached only when no cancel was seen, and also when no drivers were found.
		if(this.asyncCallback != null) {
			try {
				this.asyncCallback.onFinished();
			} catch(Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
		}
	}
}
