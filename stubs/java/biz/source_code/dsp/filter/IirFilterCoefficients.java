/*
 * Replacement for the DSP collection's IIR filter coefficients (no registry serves it). It keeps
 * the design that IirFilter hands on to iirj: order and band-pass corners as fractions of the
 * sampling rate.
 */
package biz.source_code.dsp.filter;

public class IirFilterCoefficients {
	int filterOrder;
	double lowerCutoff;
	double upperCutoff;
}
