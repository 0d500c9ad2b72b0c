/*
 * Scan result item standing for the device camera, with the fixed name "Camera", an empty
 * description and no fallback option. Every instance equals every other and all share one hash
 * code, so collections treat them as a single entry.
 */
package com.dornelia.android.camerahr;

import com.dornelia.bfb.android.PulseMeterScanResultItem;

public class CameraPulseMeterScanResultItem implements PulseMeterScanResultItem {
	
	private static final long serialVersionUID = 1000L;
	
	private static final String TAG = CameraPulseMeterScanResultItem.class.getSimpleName();

	public CameraPulseMeterScanResultItem() {
	}
	
	@Override
	public final String getName() {
		return "Camera";
	}

	@Override
	public final String getDescription() {
		return "";
	}

	@Override
	public boolean equals(final Object object) {
		return (object != null && object instanceof CameraPulseMeterScanResultItem);
	}

	@Override
	public int hashCode() {
		return 16;
	}

	@Override
	public PulseMeterScanResultItem getFallbackOption() {
		return null;
	}
	
}
