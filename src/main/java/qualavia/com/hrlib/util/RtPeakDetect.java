package qualavia.com.hrlib.util;

import android.util.Log;

public class RtPeakDetect {

	private final String tag = "Peak Detect";
	Signal_v1 peaks;
	Signal_v1 intervals;

	private double thresholdFactor = 3; // How many standard deviations above
										// mean is normal
	private double peakValue = 0.0;
	private double peakTime = 0.0;
	private double lastPeakTime = 0;
	private double lastInterval = 0;

	private double meanInterval = .85;
	private double maxInterval = 1.5;
	private double minInterval = .375;

	private double meanLevel = 0;
	private double deviation = 2.0;
	private boolean peaking = false;

	public RtPeakDetect(Signal_v1 peaks, Signal_v1 intervals) {
		this.peaks = peaks;
		this.intervals = intervals;
	}

	/**
	 * Samples above the threshold move the mean and deviation by only 1%, so a peak barely raises
	 * its own threshold.
	 */
	public boolean add(double value, double timestamp) {
		// Detect Threshold
		// If it is above mean + deviations
		if (value > meanLevel + (thresholdFactor * deviation)) {
			// Adjust the average
			meanLevel = meanLevel * 0.99 + value * 0.01; // very slow low-pass
															// on average
			deviation = deviation * 0.99 + Math.sqrt(Math.pow(value - meanLevel, 2)) * 0.01; // very
																						// slow
																						// low-pass
																						// on deviation

			peaking = true;
			if (value > peakValue) {
				peakValue = value;
				peakTime = timestamp;
			}
		} else {
			// Adjust the average
			meanLevel = (meanLevel + value) / 2;
			// Below the threshold the new sample gets half the weight, so the baseline follows the
			// signal quickly.
			deviation = (deviation + Math.sqrt(Math.pow(value - meanLevel, 2))) / 2;

			// A peak is emitted on the first sample back below the threshold, using the highest
			// value and its time. A peak at time 0 is never emitted.
			if (peaking && peakValue > 0 && peakTime > 0) {
				// Add peak to signal
				peaks.add(peakValue, peakTime);
				onPeak(peakValue, peakTime);

				peakValue = 0;
				peakTime = 0;
			}
			peaking = false;

		}
		return false;
	}

	/**
	 * A lastPeakTime of 0 means no peak has been seen yet.
	 */
	private void onPeak(double value, double timestamp) {
		// Check length and adjust average

		// If no previous peak
		if (lastPeakTime == 0) {
			Log.d(tag, "First Peak. Value - " + value + " Time - " + timestamp);
			lastPeakTime = timestamp;

		} else {
			// Timestamps are divided by 1000, and the 0.375..1.5 limits apply to the result.
			double length = (timestamp - lastPeakTime) / 1000; // in seconds

			if (lastInterval == 0) {
				Log.d(tag, "First RR " + length);
				if (length < maxInterval && length > minInterval) {
					lastInterval = length;
				}
				lastPeakTime = timestamp;

			} else {

				// An interval is accepted only within 30% of the previous one and inside the
				// min/max limits.
				if (length > (lastInterval - (lastInterval * 0.3))
						&& length < (lastInterval + (lastInterval * 0.3))
						&& length < maxInterval && length > minInterval) {

					// Add RR, update the average
					lastPeakTime = timestamp;
					lastInterval = length;

					intervals.add(length, timestamp / 1000);
					meanInterval = meanInterval * 0.4 + length * 0.6;
					Log.d(tag, "Adding RR " + length + " Average " + meanInterval);

				} else if (length < (lastInterval - (lastInterval * 0.3))) {
					// Discard, too short
					Log.d(tag, "Dircarding, too short " + length + meanInterval);
					// lastPeakTime is kept, so the next peak is measured from the last accepted
					// one.
					lastInterval = meanInterval;

				} else if (length > (lastInterval + (lastInterval * 0.3))) {
					// Discard, too long
					Log.d(tag, "Dircarding, too long " + length);
					// A gap of 1.8 to 2.2 mean intervals counts as one missed beat and records
					// meanInterval. With a mean of 0.85, that is 1530 to 1870 after the last peak.
					if (timestamp > lastPeakTime + (meanInterval*1000)*1.8
							&& timestamp < lastPeakTime +  (meanInterval*1000) * 2.2) 
					{
						intervals.add(meanInterval, timestamp / 1000);
					} else {
						// Maybe it was the first peak
						lastInterval = 0;
					}

					lastPeakTime = timestamp;

				}
			}
		}
	}
}
