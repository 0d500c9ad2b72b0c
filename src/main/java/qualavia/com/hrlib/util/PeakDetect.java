package qualavia.com.hrlib.util;

import java.util.ArrayList;

public class PeakDetect
{
	private double[] values;
	private double[] times;
	private int windowSize;
	private double threshold;

	public PeakDetect(double[] value, double[] timestamp, int wSize, double threshold)
	{
		this.values = value;
		this.times = timestamp;
		this.windowSize = wSize;
		this.threshold = threshold;
	}

	public PeakDetect(double[] value, double[] timestamp)
	{
		this.values = value;
		this.times = timestamp;
		this.windowSize = 30;
		this.threshold = 0.15;
	}

	public int[] process()
	{
		ArrayList<Integer> peaks = new ArrayList<Integer>();

		double normalizedSignal[];

		// Each diff value is the slope into that sample. Index 0 is always 0, so it never counts
		// as a rise.
		normalizedSignal = new myStatistics(values).diff();
		for (int i = 1; i < normalizedSignal.length; i++)
		{
			// A peak is where the slope changes from positive to negative
			if(normalizedSignal[i]*normalizedSignal[i-1]<0 && normalizedSignal[i-1]>0 && normalizedSignal[i]<0)
				peaks.add(i - 1);
		}

		// Each index is that of a local maximum: values[i-1] is above both its neighbours.
		int[] ret = new int[peaks.size()];

		for (int i = 0; i < ret.length; i++)
			ret[i] = peaks.get(i);

		return ret;
	}
}
