package qualavia.com.hrlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.FrameLayout;

import qualavia.com.hrlib.util.Signal_v1;

/**
 * Callback, handlers, camera view and signals are static, so the static handler classes can reach
 * them; constructing another processor replaces them for every instance.
 */
public class HRProcessor {

    /**
     * PPG PROCESSOR STATES
     * STOP / INIT / START
     */
    private enum ProcessorState
    {
        STOP /* Initial state, when processor is invoked */,
        INIT /* After proper initialization */,
        START /* After successful camera opening */
    }

    // Library config
    private ProcessorState state = ProcessorState.STOP;

    // Application context
    private Context context;

    // Processor callback
    private static HRCallback callback;

    // RR Handler
    private static RrHandler rrHandler;
    private HandlerThread rrThread;

    // Quality Handler
    private static QualityHandler qualityHandler;
    private HandlerThread qualityThread;

    // Camera view
    private static PpgCameraView cameraView;

    // Signal vectors
    private static Signal_v1 ppgSignal;
    private static Signal_v1 peakSignal;
    private static Signal_v1 rrSignal;

    /**
     * PPG Processor constructor.
     * @param context Application context
     * @param callback Processor callback object
     */
    public HRProcessor(final Context context, HRCallback callback) {
        this.context = context;
        this.callback = callback;

        // Data
        this.ppgSignal = new Signal_v1("PPG", 9000);
        this.peakSignal = new Signal_v1("PPG Peaks", 100);
        this.rrSignal = new Signal_v1 ("RR", 1000);

        // HR thread & handler
        this.rrThread = new HandlerThread("HR Handler Thread");
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not running.
        this.rrThread.start();
        this.rrHandler = new RrHandler(rrThread.getLooper());

        /// Quality thread & handler
        this.qualityThread = new HandlerThread("Quality Handler Thread");
        this.qualityThread.start();
        this.qualityHandler = new QualityHandler(qualityThread.getLooper());

    }

    /**
     * Calling this method starts camera and sensor processing.
     * @param layout Preview layout must be declared in FrameLayout type
     * @return true if camera is initialized, or false on failure
     */
    public boolean Start(FrameLayout layout) {
        int permissionCheck = ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.CAMERA);

        // Check if the user has allowed to use the camera and processor initialization
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // The view opens the camera in its constructor; whether that worked is only known from
            // attachTo.
            this.cameraView = new PpgCameraView(this.context, ppgSignal, peakSignal, rrSignal);
            state = ProcessorState.INIT;
        } else {
            state = ProcessorState.STOP;
        }

        // If processor is prepared, start the measurement
        if (state == ProcessorState.INIT) {
            // Clearing first keeps samples from an earlier run out of the new RR and quality
            // reports.
            clearSignals();
            // attachTo adds the view to the layout even when it returns false.
            if (!this.cameraView.attachTo(layout)) {
                Log.d("HR Library", "Camera not initialized");
                state = ProcessorState.STOP;
            } else {
                // Message code 500 is the only one used: both handlers reschedule themselves with
                // it, and Stop removes them by the same code. The first runs come after 500 ms.
                this.rrHandler.sendEmptyMessageDelayed(500, 500);
                this.qualityHandler.sendEmptyMessageDelayed(500, 500);
                state = ProcessorState.START;
                return true;
            }
        }
        return false;
    }

    /**
     * Calling this method stops camera and sensor processing.
     */
    public void Stop() {
        // Only in START are the handler loops scheduled and the camera open. The handler threads
        // stay alive, so Start can be called again.
        if (state == ProcessorState.START) {
            this.qualityHandler.removeMessages(500);
            this.rrHandler.removeMessages(500);
            this.cameraView.stopCamera();
        }
        state = ProcessorState.STOP;
    }

    private void clearSignals() {
        ppgSignal.clearAll();
        peakSignal.clearAll();
        rrSignal.clearAll();
    }

    /**
     * Heart rate handler to get data from sensors.
     */
    private static class RrHandler extends Handler {
        /**
         * Time of the last RR delivered; a sample with the same or an older time is not reported
         * again.
         */
        private static long lastRrUpdateMs;
        private static long lastRrTimeMs;

        /**
         * RR bounds in seconds: 0.5 s is 120 beats per minute and 1.2 s is 50.
         */
        public static double MIN_RR = 0.5;
        public static double MAX_RR = 1.2;

        private static double previousRr;
        private static double currentRr;


        /**
         * Heart rate handler constructor
         */
        public RrHandler(Looper looper) {
            super(looper);
            lastRrTimeMs = System.currentTimeMillis();
            lastRrUpdateMs = 0;
            currentRr = 0.8;
            previousRr = 0.8;
        }

        /**
         * Process the HR thread messages
         */
        @Override
        public void handleMessage(Message msg) {
            // data[0] is read as the RR value and data[1] as its time in seconds.
            double [] data = rrSignal.getLast();

            // Get the last input from RR detection algorithm
            if (data.length <= 0) {
                // Polling interval: 500 ms while the signal is empty, 200 ms while nothing is new,
                // 100 ms after a delivery.
                rrHandler.sendEmptyMessageDelayed(500, 500);
                return;
            }

            if(data.length == 0 || lastRrUpdateMs >= (long) (data[1] * 1000)) {
                rrHandler.sendEmptyMessageDelayed(500, 200);
                return;
            }
            else
            {
                lastRrTimeMs = (long) (data[1] * 1000);
                currentRr = data[0];
            }

            // Correct last RR estimation
            if (currentRr < MIN_RR)
                currentRr = MIN_RR;

            if (currentRr > MAX_RR)
                currentRr = MAX_RR;

            // Callback for app with RR data
            callback.onRRupdate(lastRrTimeMs, currentRr);

            // Remember the last reported RR
            lastRrUpdateMs = lastRrTimeMs;

            previousRr = currentRr;

            rrHandler.sendEmptyMessageDelayed(500, 100);
        }
    }

    /**
     * Quality handler to estimate RR accuracy
     */
    private static class QualityHandler extends Handler {
        /**
         * A qualityMean of 0 means no estimate yet, so the next raw value is taken unsmoothed.
         */
        private double quality = -1;
        private double qualityMean = 0;

        public QualityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long t = System.currentTimeMillis();

            double [][] data;

            // Get the RR data
            if(rrSignal.length() > 10) {

                // Buffer size in s
                int wSize = 10;

                // Evaluate quality by the amount of detected peaks in a fixed time window
                data = rrSignal.getDataFrom((double)t/1000 - wSize);

                // Calculate mean RR interval from the data..
                double rrMean = 0.0;
                double count = 0.0;
                for(double sample : data[0]) {
                    rrMean += sample;
                    count++;
                }

                rrMean = count > 0 ? rrMean / count : 60;

                // Calculate quality metric and correct the value
                quality = data[0].length > 0 ? data[0].length * rrMean / wSize * 100.0 : 50;

                quality = quality > 100.0 ? 100 : quality;

                // Smoothing weights the new value 60% and the old one 40%, truncated to int. For
                // example, old 80 and new 50 give 62.
                qualityMean = qualityMean == 0.0 ? (int)(quality) : (int)(quality * 0.6 + qualityMean * 0.4);

                // Callback for app with quality data
                callback.onQualityUpdate((int)Math.round(qualityMean));
            }

            // Quality is re-estimated every 3 s whether or not a value was reported.
            qualityHandler.sendEmptyMessageDelayed(500, 3000);
        }
    }

}
