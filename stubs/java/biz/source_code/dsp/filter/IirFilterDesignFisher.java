/*
 * Replacement for the DSP collection's IIR filter design (no registry serves it). Only the
 * Butterworth band-pass that the project designs; the filter itself is iirj's (see IirFilter).
 */
package biz.source_code.dsp.filter;

public final class IirFilterDesignFisher {

	private IirFilterDesignFisher() {
	}

	/**
	 * @param filterOrder Filter order.
	 * @param ripple Pass-band ripple in dB, not used by Butterworth filters.
	 * @param fcf1 Lower corner frequency as a fraction of the sampling rate.
	 * @param fcf2 Upper corner frequency as a fraction of the sampling rate.
	 */
	public static IirFilterCoefficients design(FilterPassType filterPassType, FilterCharacteristicsType filterCharacteristicsType,
			int filterOrder, double ripple, double fcf1, double fcf2) {
		if (filterPassType != FilterPassType.bandpass || filterCharacteristicsType != FilterCharacteristicsType.butterworth) {
			throw new IllegalArgumentException("Only Butterworth band-pass filters are supported");
		}
		if (filterOrder < 1 || fcf1 <= 0 || fcf2 <= fcf1 || fcf2 >= 0.5) {
			throw new IllegalArgumentException("Invalid filter parameters");
		}
		IirFilterCoefficients coefficients = new IirFilterCoefficients();
		coefficients.filterOrder = filterOrder;
		coefficients.lowerCutoff = fcf1;
		coefficients.upperCutoff = fcf2;
		return coefficients;
	}
}
