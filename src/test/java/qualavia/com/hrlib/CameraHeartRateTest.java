/*
 * Drives the camera pulse path under Robolectric. Each test binds the controller service through a
 * fresh host and connects the camera pulse meter with the camera permission granted. It then feeds
 * frames or RR samples, or inspects the dialogs and readings that result. The tests share static
 * state read by field name through the host: the view's camera and signal, and the processor's RR
 * signal and quality handler. connect() must therefore run before camera() or any frame is fed.
 */
package qualavia.com.hrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.dornelia.android.camerahr.CameraPulseMeterScanResultItem;

@RunWith(RobolectricTestRunner.class)
public class CameraHeartRateTest {

	private Application app;
	private BFBLibControllerService service;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
		service = AndroidHost.bindControllerService();
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	/**
	 * The overlay window's FrameLayout, fetched through another test class's helper; after a
	 * disconnect the test expects null, as the window is gone.
	 */
	private static FrameLayout preview() {
		return com.dornelia.android.bfb.overlay.OverlayManagerServiceTest.window(FrameLayout.class);
	}

	/** Connects the camera and lets its preview surface come up, as the window would. */
	private PpgCameraView connect() {
		// Granted here and not in setUp, so the first test can first see a connect refused for
		// lack of it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(new CameraPulseMeterScanResultItem()));
		AndroidHost.idle(10);
		assertTrue(service.isConnectedToDevice());
		// The camera view is expected as the window's first child.
		PpgCameraView view = (PpgCameraView) preview().getChildAt(0);
		// The shadow's fake holder creates no surface of its own, so each registered callback gets
		// surfaceCreated with the view's own holder here.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		return view;
	}

	private static Camera camera() {
		// Reads the static field "camera" of PpgCameraView, which holds a camera only once
		// connect() has run.
		return (Camera) AndroidHost.getStatic(PpgCameraView.class, "camera");
	}

	@Test
	public void cameraConnectsShowsItsInstructionsOnceAndDisconnects() {
		// No permission has been granted yet, so the connect is refused.
		assertEquals(BFBLibControllerService.ConnectResultCode.ERROR_CAMERA_PERMISSION_REQUIRED, service.connect(new CameraPulseMeterScanResultItem()));
		try {
			service.connectCamera();
			fail("the camera is unlocked by registration");
		} catch (UnsupportedOperationException expected) {
			// No key is made: the check stays in force.
		}

		// After the connect, the camera must be previewing and the first instruction dialog must
		// show instructions[0].
		connect();
		Camera camera = camera();
		assertTrue(shadowOf(camera).isPreviewing());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		String[] instructions = app.getResources().getStringArray(com.dornelia.bfb.android.R.array.bfblib_camera_instructions);
		assertTrue(com.dornelia.testing.Screen.texts(first.getWindow().getDecorView()).contains(instructions[0]));
		assertTrue(service.isShowingCameraInstructions());
		// Positive moves on to the next instruction page, negative closes them; after closing, the
		// prefs file holds "1".
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(com.dornelia.testing.Screen.texts(second.getWindow().getDecorView()).contains(instructions[1]));
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle(10);
		assertFalse(service.isShowingCameraInstructions());
		assertEquals("1", OneLineTextFile.ReadTextFromiFeelPrefsFile("CameraInstructionsShown"));

		// Disconnecting must release the camera, remove the preview window and drop the
		// connection.
		service.disconnect();
		AndroidHost.idle(10);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview());
		assertFalse(service.isConnectedToDevice());

		// With the flag stored, a reconnect shows no instructions.
		connect();
		assertFalse(service.isShowingCameraInstructions());
	}

	/** An NV21 frame of a fingertip over the lit camera, its left and right halves lit and reddened apart. */
	private static byte[] frame(int width, int height, int leftLuma, int rightLuma, int leftRed, int rightRed) {
		// NV21 holds a full luma plane of width*height bytes, then interleaved V,U pairs at half
		// resolution. The frame is 1.5 bytes per pixel: a 4x2 frame has 8 luma bytes and 4 chroma
		// bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int i = 0; i < width * height; i++) {
			frame[i] = (byte) (i % width < width / 2 ? leftLuma : rightLuma);
		}
		for (int i = width * height; i < frame.length; i += 2) {
			// Each chroma row is width bytes long, so the offset modulo width splits the halves.
			// In a 4x2 frame, i=8 gives offset 0 (left) and i=10 gives offset 2 (right).
			frame[i] = (byte) ((i - width * height) % width < width / 2 ? leftRed : rightRed); // V
			frame[i + 1] = (byte) 128; // U: neutral
		}
		return frame;
	}

	@Test
	public void pulsingRedFramesGiveHeartBeatsOfTheirPeriod() {
		connect();
		Camera camera = camera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		long start = System.currentTimeMillis();
		// Frames are fed for nine seconds of wall-clock time, with idle(33) between them, so the
		// luma sine runs about nine whole periods.
		while (System.currentTimeMillis() - start < 9000) {
			double seconds = (System.currentTimeMillis() - start) / 1000.0;
			// Red, brighter with each pulse of blood.
			int luma = (int) Math.round(60 + 5 * Math.sin(2 * Math.PI * seconds));
			shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, luma, luma, 188, 188));
			AndroidHost.idle(33);
		}
		// The scaled reading must then be (60 - 40) / 140 ≈ 0.143; the 0.03 tolerance is about
		// ±4.2 bpm.
		assertEquals(Boolean.TRUE, service.isReceivingRRIntervals());
		// One beat a second: 60 bpm on the engine's 40..180 scale.
		assertEquals((60.0 - 40) / 140, service.getScalarMeasurementReading("WDHRPA", false), 0.03);
	}

	@Test
	public void anUnevenlyLitFrameIsJudgedByItsTrueRedAverage() {
		connect();
		Camera camera = camera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The sample count before and after shows whether the preview callback added a sample.
		int samples = PpgCameraView.signal.length();
		// Both halves saturate red in every pixel, so the frame is dropped as saturated.
		shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, 110, 90, 220, 240));
		assertEquals(samples, PpgCameraView.signal.length());
	}

	@Test
	public void signalQualityIsTheShareOfTheExpectedBeatsFound() {
		// A one-element array lets the anonymous callback write the value; -1 stays if
		// onQualityUpdate never runs.
		final int[] quality = {-1};
		new HRProcessor(app, new HRCallback() {
			public void onRRupdate(long time, double rr) {
			}

			public void onQualityUpdate(int value) {
				quality[0] = value;
			}
		});
		// Samples go straight into the processor's static RR signal, which exists once HRProcessor
		// has been constructed.
		qualavia.com.hrlib.util.Signal_v1 rr = (qualavia.com.hrlib.util.Signal_v1) AndroidHost.getStatic(HRProcessor.class, "rrSignal");
		double now = System.currentTimeMillis() / 1000.0;
		for (int i = 0; i < 4; i++) {
			// These four lie 17 to 20 s back, outside the 10 s window, so they must not count.
			rr.add(0.8, now - 20 + i);
		}
		// 75 bpm gives 12.5 beats in the 10 s window; 8 of them were found.
		for (int i = 0; i < 8; i++) {
			rr.add(0.8, now - 9 + i);
		}
		((android.os.Handler) AndroidHost.getStatic(HRProcessor.class, "qualityHandler")).handleMessage(android.os.Message.obtain());
		// Calling handleMessage directly runs the quality update at once. Eight beats out of 12.5
		// expected is 0.64, reported as 64 with a tolerance of 1.
		assertEquals(64, quality[0], 1);
	}
}
