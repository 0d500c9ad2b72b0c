package com.dornelia.util;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Helper class for smoothing an input value or signal.
 */
public final class Smoother
{
    /**
     * Represents a single sample of the signal being smoothed at a certain time instance.
     */
    private static final class DataSample
    {
        /**
         * Constructor.
         * @param timeStamp A time stamp associated with the sample.
         * @param value The value of the sample.
         */
        public DataSample(long timeStamp, double value)
        {
            this.timeStamp = timeStamp;
            this.value = value;
        }

        /**
         * The time stamp associated with the sample in milliseconds relative to the system boot time.
         */
        public long timeStamp;

        /**
         * The value of the sample.
         */
        public double value;
    }

    /**
     * The duration of the sliding window in milliseconds = 1 / cut-off frequency.
     */
    private final long duration;

    /**
     * The linked list holding the sliding window.
     */
    private final LinkedList<DataSample> slidingWindow = new LinkedList<DataSample>();

    /**
     * The computed weighted average of the window.
     */
    private double weightedAverage;

    /**
     * Constructor.
     * @param duration The duration of the sliding window in milliseconds.
     * @throws IllegalArgumentException Thrown whenever duration is zero or less.
     */
    public Smoother(long duration) throws IllegalArgumentException
    {
        if (duration <= 0)
        {
            throw new IllegalArgumentException("duration");
        }

        this.duration = duration;
    }

    /**
     * Add a new instance (sample) of the signal to the sliding window.
     * @param input The new sample value.
     */
    public void add(double input)
    {
        // The list is newest-first. push adds at the front, so getFirst is the newest sample and
        // getLast the oldest. window is their time span in ms.
        int n = this.slidingWindow.size();
        DataSample nMinus1Sample = null;

        long window = 0;
        if (n>0)
        {
            nMinus1Sample = this.slidingWindow.getFirst();
        }
        if (n>1)
        {
            window = this.slidingWindow.getFirst().timeStamp - this.slidingWindow.getLast().timeStamp;
        }

        // uptimeMillis stops during deep sleep, so time asleep adds no width to the window.
        long timeStamp = SystemClock.uptimeMillis();

        DataSample nSample = new DataSample(timeStamp, input);

        // Two samples in the same millisecond would form a zero-width segment. The previous newest
        // is removed and its segment taken out of the average, and the new sample replaces it.
        if (nMinus1Sample != null && nSample.timeStamp - nMinus1Sample.timeStamp == 0)
        {
            this.slidingWindow.pop();

            n--;

            if (n == 0)
            {
                nMinus1Sample = null;
            }
            else
            {
                // Back up the removed "forward" most sample into a temporary variable.
                DataSample newNMinus1Sample = nMinus1Sample;

                // Replace "forward" most sample (n-1) with next sample (n-2).
                nMinus1Sample = this.slidingWindow.getFirst();

                // Update the weighted average.
                if (n > 1)
                {
                    this.weightedAverage = (this.weightedAverage * window - ((newNMinus1Sample.value + nMinus1Sample.value) / 2) * (newNMinus1Sample.timeStamp - nMinus1Sample.timeStamp)) / (window - (newNMinus1Sample.timeStamp - nMinus1Sample.timeStamp));

                    window -= (newNMinus1Sample.timeStamp - nMinus1Sample.timeStamp);
                }
                else
                {
                    this.weightedAverage = nMinus1Sample.value;

                    window = 0;
                }
            }
        }

        this.slidingWindow.push(nSample);

        if (nMinus1Sample != null)
        {
            // Update the weighted average.
            this.weightedAverage = (this.weightedAverage * window + ((nSample.value + nMinus1Sample.value) / 2) * (nSample.timeStamp - nMinus1Sample.timeStamp)) / (nSample.timeStamp - nMinus1Sample.timeStamp + window);

            n++;
            window += (nSample.timeStamp - nMinus1Sample.timeStamp);

            nMinus1Sample = nSample;

            Iterator<DataSample> iter = this.slidingWindow.descendingIterator();

            int toRemove = 0;

            // Trimming starts at the oldest sample, which is dropped only if the next one still
            // leaves at least duration of history. The kept span therefore stays at or above
            // duration. With only two samples more than duration apart, the oldest goes and the
            // average becomes the newest value.
            DataSample nMinus2Sample = iter.next();

            while (nMinus1Sample.timeStamp - nMinus2Sample.timeStamp > this.duration)
            {
                DataSample nMinus3Sample = iter.next();

                if (iter.hasNext() && nMinus1Sample.timeStamp - nMinus3Sample.timeStamp < this.duration)
                {
                    break;
                }

                if (iter.hasNext())
                {
                    // Update the weighted average.
                    this.weightedAverage = (this.weightedAverage * window - ((nMinus3Sample.value + nMinus2Sample.value) / 2) * (nMinus3Sample.timeStamp - nMinus2Sample.timeStamp)) / (window - (nMinus3Sample.timeStamp - nMinus2Sample.timeStamp));

                    window -= (nMinus3Sample.timeStamp - nMinus2Sample.timeStamp);
                }
                else
                {
                    // Update the weighted average.
                    this.weightedAverage = nMinus3Sample.value;

                    window = 0;
                }

                toRemove++;

                nMinus2Sample = nMinus3Sample;

                n--;
            }

            // Removal waits until the walk is done, since changing the list mid-iteration would
            // make the next iter.next() throw.
            while (toRemove-- > 0)
            {
                this.slidingWindow.removeLast();
            }
        }
        else
        {
            this.weightedAverage = nSample.value;
        }
    }

    /**
     * Get the current weighted average of the sliding window.
     * @param defaultValue The default value to use if insufficient samples are available.
     * @return The weighted average upon success. Otherwise, the default value.
     */
    public double getResult(double defaultValue)
    {
        // A single sample already gives a result: its own value.
        return this.slidingWindow.isEmpty() ? defaultValue : this.weightedAverage;
    }

    /**
     * Get the current sliding window size (number of samples).
     */
    public int getWindowSize()
    {
        return this.slidingWindow.size();
    }

    /**
     * Reset the smoother.
     */
    public void reset()
    {
        this.slidingWindow.clear();
        this.weightedAverage = 0.0;
    }

}
