package qualavia.com.hrlib;

/**
 * Both methods are invoked on the library's background handler threads, not the main thread.
 */
public interface HRCallback {
    /**
     * Called every time when there is a new RR value
    * @param time system time in ms when the signal was detected
    * @param rr RR value in seconds
     */
    void onRRupdate(long time, double rr);

    /**
     * Called every time when there is quality estimation
     * @param quality value from 0 to 100 %
     */
    void onQualityUpdate(int quality);
}
