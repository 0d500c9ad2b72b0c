package com.dornelia.bfb.android;

import java.io.Serializable;

/**
 * A basic scan result item exposed by {@link PulseMeterScanner}.
 */
public interface PulseMeterScanResultItem extends Serializable {
	/**
	 * Name of the found pulse meter device, {@code null} if N/A.
	 */
	public String getName();

	/**
	 * Address/description of the found pulse meter device, {@code null} if N/A.
	 */
	public String getDescription();

	/**
	 * Fallback option of the found pulse meter device, {@code null} if N/A.
	 */
	public PulseMeterScanResultItem getFallbackOption();
}
