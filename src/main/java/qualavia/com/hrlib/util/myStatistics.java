/*
 * Computes summary statistics and first differences over a double array held by reference; the
 * array is not copied, so later changes to it show up in the results.
 */
package qualavia.com.hrlib.util;

import java.util.Arrays;

public class myStatistics {
	double[] values;
	double count;

	public myStatistics(double[] set) {
		values = set;

		count = values.length;
	}

	// mean: EX
	public double getMean() {
		double sum = 0.0;
		for (double a : values)
			sum += a;
		return sum / count;
	}

	public double getVariance() {
		double mean = getMean();
		double temp = 0;
		for (double a : values)
			temp += (mean - a) * (mean - a);
		return temp / (count - 1);
	}

	public double getStdDev() {
		return Math.sqrt(getVariance());
	}

	public double median() {
		double[] b = new double[values.length];
		System.arraycopy(values, 0, b, 0, b.length);
		Arrays.sort(b);

		double median = 0;
		// Even lengths average the two middle sorted values, e.g. [4,1,3,2] sorts to [1,2,3,4],
		// giving 2.5.
		if (values.length % 2 == 0)
			median = (b[(b.length / 2) - 1] + b[b.length / 2]) / 2;
		else
			median = b[b.length / 2];
		return median;
	}

	public double max() {
		double max = values[0];
		for (double a : values)
			if (a > max)
				max = a;
		return max;
	}

	public double min() {
		double min = values[0];
		for (double a : values)
			if (a < min)
				min = a;
		return min;
	}

	/**
	 * The output has the input's length and a leading 0, e.g. [1,4,2] gives [0,3,-2].
	 */
	public double[] diff() {
		double[] diff = new double[values.length];
		diff[0] = 0;
		for (int i = 1; i < values.length; i++) {
			diff[i] = values[i] - values[i - 1];
		}
		return diff;
	}
}
