package qualavia.com.hrlib;

import android.hardware.Camera;
import android.util.Log;

import qualavia.com.hrlib.util.ImageProcessing;

// Custom camera callback
final class PreviewFrameCallback implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // if there is no data return...
        if (data == null)
            return;

        // Calculate the frame time
        PpgCameraView.lastFrameTimeMs = System.currentTimeMillis();

        // Try to set private value to 'true', if fails, return.
        if (!PpgCameraView.processing.compareAndSet(false, true)) {
            Log.d("PPG library", "! ! ! Skipping Frame ! ! !");
            return;
        }

        // Get camera parameters
        Camera.Parameters params = PpgCameraView.camera.getParameters();
        if (params == null) {
            Log.e("PPG library", "Unable to configure camera");
            return;
        }

        // Get camera preview image size
        Camera.Size size = params.getPreviewSize();
        int width = size.width;
        int height = size.height;

        // Decode average color from camera frame
        int[] rgb = ImageProcessing.decodeYUV420SPtoRedAvg(
                data.clone(), width, height);

        // Frames where red is not above the sum of green and blue, or is below 50, do not feed the
        // signal.
        if (rgb[0] < rgb[1] + rgb[2] || rgb[0] < 50) {
            PpgCameraView.processing.set(false);
            Log.d("PPG library", "! ! ! Skipping Frame ! ! !");
            return;
        }

        // Auto adjustment of the camera exposure
        if (PpgCameraView.autoExposure &&
                PpgCameraView.lastFrameTimeMs - PpgCameraView.lastExposureAdjustMs > 1000) {

            // Keeps red between 100 and 210; steps never leave [minExposure, maxExposure].
            if (rgb[0] > 210) {
                PpgCameraView.exposureCompensation =
                        PpgCameraView.exposureCompensation > PpgCameraView.minExposure
                                ? PpgCameraView.exposureCompensation - 1
                                : PpgCameraView.exposureCompensation;
                params.setExposureCompensation(PpgCameraView.exposureCompensation);
                camera.setParameters(params);

                Log.d("PPG library", "Too bright -> " + rgb[0] + " ! Exposure compensation set to " +
                        PpgCameraView.exposureCompensation);

                PpgCameraView.lastExposureAdjustMs = PpgCameraView.lastFrameTimeMs;
            } else if (rgb[0] < 100) {
                PpgCameraView.exposureCompensation =
                        PpgCameraView.exposureCompensation < PpgCameraView.maxExposure
                                ? PpgCameraView.exposureCompensation + 1
                                : PpgCameraView.exposureCompensation;
                params.setExposureCompensation(PpgCameraView.exposureCompensation);
                camera.setParameters(params);

                Log.d("PPG library", "Too dark -> " + rgb[0] + " ! Exposure compensation set to " +
                        PpgCameraView.exposureCompensation);

                PpgCameraView.lastExposureAdjustMs = PpgCameraView.lastFrameTimeMs;
            }
        }

        // Saturated values are dropped, after exposure has already had a chance to adjust.
        if (rgb[0] == 0 || rgb[0] == 255) {
            PpgCameraView.processing.set(false);
            Log.d("PPG library", "! ! ! Skipping Frame ! ! !");
            return;
        }

        // Pass the data to the signal processing algorithm
        double ppgVal = -1.0 * PpgCameraView.filter.step(rgb[0]);
        PpgCameraView.signal.add(ppgVal, PpgCameraView.lastFrameTimeMs);
        PpgCameraView.peakDetector.add(ppgVal, PpgCameraView.lastFrameTimeMs);

        // Unlock processing
        PpgCameraView.processing.set(false);
    }
}
