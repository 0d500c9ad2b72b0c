/*
 * Keeps a bounded, sliding history of values and their timestamps in two parallel lists that share
 * indexes; once full, each add drops the oldest pair from both lists. Callers read the newest
 * pair, every pair, or the pairs after a given time.
 */
package qualavia.com.hrlib.util;

import java.util.ArrayList;

public class Signal_v1
{
	public class myArrayList extends ArrayList<Double>
	{
		private static final long serialVersionUID = 1L;

		public myArrayList(int s)
		{
			super(s);
		}

		public double[] toDoubleArray()
		{
			double[] out = new double[this.size()];

			for (int i = 0; i < out.length; i++)
			{
				out[i] = this.get(i);
			}
			return out;
		}

		/**
		 * Linear scan that returns the first index whose value is greater than searchValue, or
		 * size() if there is none; on ascending timestamps this is the insertion point after any
		 * equal entries.
		 */
		public int find(double searchValue)
		{
			// Find where a value should be placed in a sorted list
			int i;

			for (i = 0; i < this.size(); i++)
				if (this.get(i) > searchValue)
					break;

			return i;
		}
	}

	public myArrayList PPG;
	public myArrayList timestamp;
	public boolean newData;
	public final String name;

	private int capacity = 0;
	private int skipCount = 0;

	public Signal_v1(String name, int size)
	{
		capacity = size;
		this.name = name;

		PPG = new myArrayList(capacity);
		timestamp = new myArrayList(capacity);

		newData = false;
		skipCount = 0;
	}
	
	public void add(double p, double t)
	{
		if (PPG.size() == capacity)
		{
			PPG.remove(0);
			timestamp.remove(0);
		}
		
		PPG.add(p);
		timestamp.add(t);
		
		newData= true;
		skipCount = skipCount==0?0:skipCount--;
	}

	public int length()
	{
		return this.timestamp.size();
	}
	
	public void add(double[] p, double[] t)
	{
		// Arrays of different lengths are ignored as a whole, so no partial data is added.
		if (p.length != t.length) return;
		
		for (int i =0; i < p.length; i++)
		{
			add (p[i],t[i]);
		}	
	}


	public void clearAll()
	{
		PPG.clear();
		timestamp.clear();
	}

	public double[] getLast()
	{

		if (PPG.size() == 0) return new double[0];

		return new double[] {PPG.get(PPG.size() - 1), timestamp.get(timestamp.size() - 1) };
	}

	/**
	 * Returns rows {values, timestamps} for entries timestamped strictly after startTimestamp;
	 * e.g. timestamps [1,2,3] with start 2 give index 2, so only the third pair.
	 */
	public double[][] getDataFrom(double startTimestamp)
	{
		double[][] data;
		int index = timestamp.find(startTimestamp);

		if (index == timestamp.size())
		// No new data
		{
			data = new double[][] { {}, {} };
		} else
		// New Data
		{
			int count = timestamp.size() - index;

			data = new double[2][count];

			for (int i = 0; i < count; i++)
			{
				data[0][i] = PPG.get(index + i);
				data[1][i] = timestamp.get(index + i);
			}
		}

		return data;
	}

	public double[][] getAllData()
	{
		double[][] data = new double[2][PPG.size()];

		data[0] = PPG.toDoubleArray();
		data[1] = timestamp.toDoubleArray();

		return data;
	}
}
