/*
 * Replacement for the DSP collection's filter characteristics type (no registry serves it); only
 * the member that the project calls.
 */
package biz.source_code.dsp.filter;

public enum FilterCharacteristicsType {
	butterworth
}
