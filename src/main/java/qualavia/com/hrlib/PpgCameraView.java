/*
 * Opens the default camera, shows its preview on this view and configures it for fingertip
 * capture: torch on, lowest exposure compensation, the smallest preview size that fits the current
 * one, and the last listed frame-rate range. Its state lives in static fields that
 * PreviewFrameCallback reads per frame, so every instance shares one camera, filter, peak detector
 * and set of signals. The constructor opens the camera, attachTo then adds the view to a layout,
 * and surfaceCreated configures the camera and starts the preview. stopCamera ends capture and
 * releases the camera.
 */
package qualavia.com.hrlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import biz.source_code.dsp.filter.FilterCharacteristicsType;
import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignFisher;

import qualavia.com.hrlib.util.RtPeakDetect;
import qualavia.com.hrlib.util.Signal_v1;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
class PpgCameraView extends SurfaceView implements SurfaceHolder.Callback {

    // Camera related
    private SurfaceHolder holder;
    /**
     * Null when opening failed or after stopCamera; every method here checks it before use.
     */
    static Camera camera = null;
    // Processing
    static double lastFrameTimeMs = System.currentTimeMillis();
    /**
     * The preview callback adjusts exposure at most once per second, stepping exposureCompensation
     * by one within [minExposure, maxExposure].
     */
    static double lastExposureAdjustMs = System.currentTimeMillis();
    static int minExposure = 0;
    static int maxExposure = 0;
    static int exposureCompensation = 0;
    static boolean autoExposure = true;
    /**
     * Set by the preview callback while a frame is processed, so frames that arrive meanwhile are
     * dropped instead of queued.
     */
    static final AtomicBoolean processing = new AtomicBoolean(false);
    private static Camera.PreviewCallback previewCallback = new PreviewFrameCallback();
    //Data
    static Signal_v1 signal;
    private static IirFilterCoefficients filterCoefficients;
    static IirFilter filter;
    static Signal_v1 peakSignal;
    static Signal_v1 rrSignal;
    static RtPeakDetect peakDetector;

    /**
     * Because the fields below are static, a second instance replaces the signals, filter and peak
     * detector of the first.
     */
    public PpgCameraView(Context context, Signal_v1 signalIn, Signal_v1 peakSignalIn, Signal_v1 rrSignalIn) {
        super(context);

        openCamera();

        this.signal = signalIn;
        this.peakSignal = peakSignalIn;
        this.rrSignal = rrSignalIn;

        // The detector writes its peaks and RR intervals into the two signals that HRProcessor's
        // handlers poll.
        this.peakDetector = new RtPeakDetect(peakSignal, rrSignal);

        // Second-order Butterworth band-pass whose cutoffs are fractions of the sample rate; at 30
        // frames per second, 0.02 and 0.1 pass about 0.6 to 3 Hz.
        this.filterCoefficients = IirFilterDesignFisher.design(
                FilterPassType.bandpass, FilterCharacteristicsType.butterworth, 2, -1, 0.02,0.1);

        this.filter = new IirFilter(filterCoefficients);

        Log.d("PPG library", "rtPPG initialized");
    }

    /**
     * The view is added even when the camera failed to open; the return value only reports whether
     * opening succeeded.
     */
    public boolean attachTo(FrameLayout layout) {
        layout.addView(this);
        if (camera != null)
            return true;
        else
            return false;
    }

    public boolean stopCamera() {
        if (camera != null) {
            // The callback is removed before release so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static Camera.Size chooseBestPreviewSize(int width, int height, Camera.Parameters params) {
        Camera.Size bestInputSize = null;

        // Picks the smallest area that fits within width by height, or null if none fits; with
        // 640x480 and sizes 1280x720, 320x240 and 176x144, it returns 176x144.
        for (Camera.Size candidateSize : params.getSupportedPreviewSizes()) {
            if (candidateSize.width <= width && candidateSize.height <= height) {
                if (bestInputSize == null || candidateSize.width * candidateSize.height < bestInputSize.width * bestInputSize.height) {
                    bestInputSize = candidateSize;
                }
            }
        }
        return bestInputSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera == null) {
                Log.e("PPG library", "Unable to configure camera");
                return;
            }

            configureCamera();

            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();

        } catch (IOException e) {
            Log.d("ERROR", "Camera error on surfaceCreated " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change reapplies the whole configuration, which also resets exposure
        // compensation to the minimum.
        configureCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the preview stops here; the camera stays open until stopCamera.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch(Exception e) {
                e.printStackTrace();
                Log.e("PPG library", "Preview cannot be stopped, camera is already null");
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean configureCamera()
    {
        if (camera == null) {
            Log.e("PPG library", "Unable to configure camera");
            return false;
        }

        Camera.Parameters params = camera.getParameters();

        if (params == null) {
            Log.e("PPG library", "Unable to configure camera");
            return false;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            List<int[]> supportedPreviewFpsRanges = params.getSupportedPreviewFpsRange();
            // A list with a single range is left untouched, since last is then 0.
            int last = supportedPreviewFpsRanges.size() - 1;
            if (last > 0) {
                params.setPreviewFpsRange(
                        supportedPreviewFpsRanges.get(last)[0],
                        supportedPreviewFpsRanges.get(last)[1]);
            }
        }

        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes != null) {
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
        else {
            String flashMode = params.getFlashMode();
            if (flashMode != null) {
                if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    // torch is not available
                }
            }
        }

        minExposure = params.getMinExposureCompensation();
        maxExposure = params.getMaxExposureCompensation();
        exposureCompensation = minExposure; // Set to the lowest compensation

        // If both limits are zero, the device offers no compensation, so autoExposure is cleared
        // and the preview callback never steps it.
        if(minExposure == 0 && maxExposure == 0) {
            autoExposure = false;
        }
        else {
            params.setExposureCompensation(exposureCompensation);
            autoExposure = true;
        }

        Camera.Size size = params.getPreviewSize();
        Camera.Size bestInputSize = chooseBestPreviewSize(size.width, size.height, params);

        if (bestInputSize != null) {
            params.setPreviewSize(bestInputSize.width, bestInputSize.height);
        }

        camera.setParameters(params);
        return true;
    }

    private boolean openCamera() {
        try {
            camera = Camera.open();
        }
        catch (RuntimeException ex) {
            Log.d("ERROR", "Failed to get camera: " + ex.getMessage());
        }

        if (camera != null) {
            // Rotates the preview for portrait display; this does not change the frame bytes
            // passed to the callback.
            camera.setDisplayOrientation(90);
        }

        holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

        return true;
    }

}
