/*
 * Replacement for the DSP collection's IIR filter (no registry serves it), handing on to iirj's
 * Butterworth band-pass with the sampling rate taken as 1.
 */
package biz.source_code.dsp.filter;

import uk.me.berndporr.iirj.Butterworth;

public class IirFilter {

	private final Butterworth butterworth = new Butterworth();

	public IirFilter(IirFilterCoefficients coefficients) {
		double centre = (coefficients.lowerCutoff + coefficients.upperCutoff) / 2;
		double width = coefficients.upperCutoff - coefficients.lowerCutoff;
		butterworth.bandPass(coefficients.filterOrder, 1.0, centre, width);
	}

	/** Filters one input sample and returns one output sample. */
	public double step(double inputValue) {
		return butterworth.filter(inputValue);
	}
}
