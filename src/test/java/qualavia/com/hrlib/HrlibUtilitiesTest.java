/*
 * Checks the hrlib helpers on small known inputs. Both peak detectors run on one sampled sine
 * whose maxima sit at known indices. A bounded CircularArrayList is traced through adding,
 * refusing, removing and inserting.
 */
package qualavia.com.hrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import qualavia.com.hrlib.util.CircularArrayList;
import qualavia.com.hrlib.util.PeakDetect;
import qualavia.com.hrlib.util.PeakDetector;

public class HrlibUtilitiesTest {

	/** A 1 Hz sine sampled at 10 Hz for three seconds: maxima at samples 2, 12 and 22. */
	private static double[] sine() {
		double[] samples = new double[30];
		for (int i = 0; i < samples.length; i++) {
			// The half-sample shift puts each crest exactly on a sample: for i=2, (2 + 0.5) / 10 =
			// 0.25 of a cycle, where the sine is 1.
			samples[i] = Math.sin(2 * Math.PI * (i + 0.5) / 10);
		}
		return samples;
	}

	@Test
	public void peakDetectorsFindTheMaximaOfASampledSignal() {
		double[] samples = sine();
		double[] times = new double[samples.length];
		for (int i = 0; i < times.length; i++) {
			// Times advance 0.1 s per sample, matching the 10 Hz rate.
			times[i] = i / 10.0;
		}
		// With a window of 5, sample 2 falls among the first five left out, so PeakDetector keeps
		// only 12 and 22.
		assertArrayEquals(new int[] {2, 12, 22}, new PeakDetect(samples, times).process());
		// PeakDetector leaves out the first and last `window` samples and keeps the highest of close ones.
		assertArrayEquals(new int[] {12, 22}, new PeakDetector(samples).process(5, 1.0));
	}

	@Test
	public void circularArrayListKeepsItsBoundedOrder() {
		CircularArrayList<Double> list = new CircularArrayList<>(3);
		list.add(1.0);
		list.add(2.0);
		list.add(3.0);
		try {
			list.add(4.0);
			fail("full");
		} catch (IllegalStateException expected) {
			// Bounded.
		}
		// remove(0) yields 1.0 and leaves [2, 3]. add(1, 9) then gives [2, 9, 3]. remove(2) yields
		// 3.0, and the plain add appends 5 at the end.
		assertEquals(1.0, list.remove(0), 0);
		list.add(1, 9.0);
		assertEquals(3, list.size());
		assertArrayEquals(new double[] {2.0, 9.0, 3.0}, list.getDoubleArray(), 0);
		assertEquals(3.0, list.remove(2), 0);
		list.add(5.0);
		assertArrayEquals(new double[] {2.0, 9.0, 5.0}, list.getDoubleArray(), 0);
	}
}
