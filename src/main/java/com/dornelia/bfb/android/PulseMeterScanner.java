package com.dornelia.bfb.android;

/**
 * A common interface to start scanning of bluetooth pulse meters.
 */
public interface PulseMeterScanner {
	/**
	 * Fails to start scan as the app has already started an identical task.
	 */
	static public final int SCAN_FAILED_ALREADY_STARTED = 1;

	/**
	 * Fails to start scan as the device does not support this feature.
	 */
	static public final int SCAN_FAILED_FEATURE_UNSUPPORTED = 2;

	/**
	 * Fails to start scan due to an internal error.
	 */
	static public final int SCAN_FAILED_INTERNAL_ERROR = 3;

	/**
	 * Object to manage and stop the scan task.
	 */
	public interface Task {
		/**
		 * Stop the scan task.
		 */
		void stop();
	}

	/**
	 * Start the scan.
	 */
	Task startScan(PulseMeterScanCallback callback);
}
