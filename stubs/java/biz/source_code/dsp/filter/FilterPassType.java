/*
 * Replacement for the DSP collection's filter pass type (no registry serves it); only the member
 * that the project calls.
 */
package biz.source_code.dsp.filter;

public enum FilterPassType {
	bandpass
}
