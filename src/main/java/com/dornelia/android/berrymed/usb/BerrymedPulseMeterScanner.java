/*
 * Finds USB serial ports with vendor id 1204 and product id 62002 through BerrymedSerialDriver,
 * and turns each one into a BerrymedPulseMeterScanResultItem. startScan wraps a
 * UsbSerialProberTask in a ConcreteTask that passes each detected port to the caller's callback
 * until stop is called on that task. getScanResults does the same lookup synchronously and returns
 * every match in one list. The scanner holds only the UsbManager, and each scan gets its own task.
 */
package com.dornelia.android.berrymed.usb;

import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.dornelia.bfb.android.PulseMeterScanCallback;
import com.dornelia.bfb.android.PulseMeterScanner;
import com.dornelia.bfb.android.UsbSerialProberTask;

import java.util.ArrayList;
import java.util.List;

/** Scans for Berrymed-compatible USB pulse meters
 * <p>
 * You can start as scan through calling {@link #startScan(PulseMeterScanCallback)}. The
 * scan stays active until {@link PulseMeterScanner.Task#stop()}
 * is called on the returned instance.
 */
public final class BerrymedPulseMeterScanner implements PulseMeterScanner {

	private static final String TAG = BerrymedPulseMeterScanner.class.getSimpleName();
	
	private final UsbManager usbManager;
	
	public BerrymedPulseMeterScanner( UsbManager usbManager )
		throws IllegalArgumentException
	{
		if (usbManager == null) {
			throw new IllegalArgumentException("usbManager is null");
		}
		this.usbManager = usbManager;
	}
	
	/** Scans for available Berrymed compatible sensors, asynchronously. */
	public final Task startScan( PulseMeterScanCallback callback ) 
		throws IllegalArgumentException
	{
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		Log.i(TAG, "USB Starting scan...");
		// Each call creates an independent task, so several scans can run at once and each must be
		// stopped separately.
		return new ConcreteTask(this.usbManager, callback);
	}
	
    private static final class ConcreteTask extends UsbSerialProberTask.AsyncCallback implements PulseMeterScanner.Task {

    	private final UsbSerialProberTask impl;
    	private final UsbManager usbManager;
    	private final PulseMeterScanCallback callback;
    	
    	public ConcreteTask( UsbManager usbManager, PulseMeterScanCallback callback) {
    		this.usbManager = usbManager;
    		// The task passes itself as the prober's callback, along with the same ids and driver
    		// class that getScanResults uses.
    		this.impl = new UsbSerialProberTask(
    				usbManager,
    				1204,
    				62002,
    				BerrymedSerialDriver.class,
    				this,
    				1000L);
    		this.callback = callback;
    	}
    	
		@Override
		public void stop() {
			Log.i(TAG, "USB Stopping...");
			// Cancelling the prober is the only thing that ends the scan. onFinished does not
			// notify the scan initiator either.
			this.impl.cancel();
			Log.i(TAG, "USB Stopped");
		}

		@Override
		public void onPortDetected( UsbSerialPort port ) {
			// Report each detected port to the scan initiator.
			BerrymedPulseMeterScanResultItem scanResult = 
					new BerrymedPulseMeterScanResultItem(port);
			// Exceptions thrown by the caller's callback are logged and swallowed, so they never
			// reach the prober. Building the item stays outside the try block.
			try {
				this.callback.onScanResult(scanResult);
			} catch (Exception e) {
				Log.e(TAG, "Error invoking callback", e);
			}
		}

		@Override
		public void onFinished() {
			// Nothing to do
		}
    }
    
	public static List<BerrymedPulseMeterScanResultItem> getScanResults( UsbManager usbManager )
		throws IllegalArgumentException
	{
		if (usbManager == null) {
			throw new IllegalArgumentException("usbManager is null");
		}
	
		// Synchronous counterpart of the prober used by ConcreteTask, with the same ids and driver
		// class.
		final List<UsbSerialPort> ports =          
				UsbSerialProberTask.GetSyncResult(
    				usbManager,
    				1204,
    				62002,
    				BerrymedSerialDriver.class);
		
		// One item per returned port, in the same order. The list is empty when nothing is
		// connected.
		final List<BerrymedPulseMeterScanResultItem> results = new ArrayList<BerrymedPulseMeterScanResultItem>(ports.size());
		for (UsbSerialPort port : ports) {
			results.add(new BerrymedPulseMeterScanResultItem(port));
		}
		
		return results;
	}
	
}
