/*
 * Finds peaks in three passes: it scores each sample by how far it rises above nearby samples,
 * keeps samples whose score is more than sigma standard deviations above the mean score, then
 * thins candidates closer together than the window.
 */
package qualavia.com.hrlib.util;

import java.util.ArrayList;

public class PeakDetector {
	private double[] samples;

	public PeakDetector(double[] samples) {
		this.samples = samples;
	}

	public int[] process(int window, double sigma) {
		int i, j;
		double r1, r2;
		int[] peaks;

		// For each sample, take the largest rise above its neighbours within
		// the window on each side and average the two sides
		double[] smoothedSamples = new double[samples.length];
		// The first and last window samples keep a score of 0, so an array of no more than
		// 2*window samples scores all zeros and yields no peaks.
		for (i = window; i < smoothedSamples.length - window; i++) {
			r1 = samples[i] - samples[i - 1];
			r2 = samples[i] - samples[i + 1];

			for (j = 2; j <= window; j++) {
				if (samples[i] - samples[i - j] > r1)
					r1 = samples[i] - samples[i - j];
				if (samples[i] - samples[i + j] > r2)
					r2 = samples[i] - samples[i + j];
			}
			smoothedSamples[i] = (r1 + r2) / 2;// mean of R1 and R2
		}

		double mean = 0, M2 = 0, delta;
		int count = 0;

		// Running mean and sum of squared deviations (Welford's method), taken over every score
		// including the zero edges.
		for (j = 0; j < smoothedSamples.length; j++) {
			count++;
			delta = smoothedSamples[j] - mean;
			mean += delta / count;
			M2 += delta * (smoothedSamples[j] - mean);
		}
		double std = Math.sqrt(M2 / (count - 1));

		ArrayList<Integer> pksList = new ArrayList<Integer>();
		for (j = 0; j < smoothedSamples.length; j++)
			if (smoothedSamples[j] > 0 && smoothedSamples[j]-mean > sigma*std) {
				pksList.add(j);
			}

		// Remove concurrent peaks, keeping the higher one
		ArrayList<Integer> peaksToRemove = new ArrayList<Integer>();
		int a, b;
		for (j = 0; j < pksList.size()-1; j++)
		{
			a = pksList.get(j);
			b = pksList.get(j+1);
			
			// Of two candidates closer than window, the lower raw sample is removed; on a tie the
			// later one goes.
			if (b-a < window)
			{
				if (samples[b] > samples[a])
				{
					b = a;
				}
				peaksToRemove.add(b);
			}
		}
		
		pksList.removeAll(peaksToRemove);
		
		peaks = new int[pksList.size()];
		for (j = 0; j < peaks.length; j++)
			peaks[j] = pksList.get(j);

		return peaks;
	}
}
