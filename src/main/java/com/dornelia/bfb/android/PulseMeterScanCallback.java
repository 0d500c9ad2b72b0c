package com.dornelia.bfb.android;

import java.util.List;

/**
 * An abstract class encapsulating pulse meter scan callback methods.
 */
public abstract class PulseMeterScanCallback {
	/**
	 * Failed to start scan.
	 *
	 * @param errorCode Error code.
	 */
	abstract public void onScanFailed(int errorCode);

	/**
	 * Single scan result.
	 *
	 * @param result Found pulse meter device.
	 */
	abstract public void onScanResult(PulseMeterScanResultItem result);

	/**
	 * Batch scan results.
	 *
	 * @param results The result list.
	 */
	abstract public void onBatchScanResults(List<PulseMeterScanResultItem> results);
}
