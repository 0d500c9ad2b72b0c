/*
 * Drives UnityPlayerNativeActivity under Robolectric through its permission gates, service
 * binding, session calls, breath-pacer overlay and difficulty API, checking the messages
 * AndroidHost records as sent toward Unity. The first test walks the gates in turn: a storage
 * request at setup, then the overlay settings screen, then an optional camera and location
 * request, and only then the binding. Most other tests skip the gates with started(), which grants
 * every permission and overlay drawing before setup. Tests bind the same controller service
 * through AndroidHost to feed it data or read its state.
 */
package com.dornelia.android.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.WindowManager;

import com.dornelia.android.overlay.widget.PacerView;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.testing.AndroidHost;
import com.dornelia.testing.DeviceFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	/**
	 * Request codes of the activity's storage and optional permission requests, matched against
	 * the shadow's last request.
	 */
	private static final int STORAGE = 789984;
	private static final int OPTIONAL = 789986;

	private Application app;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	private static final String[] GRANTED_ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};

	/** An activity started as the Unity player starts it, with its permissions and overlays allowed. */
	private ActivityController<UnityPlayerNativeActivity> started() {
		shadowOf(app).grantPermissions(GRANTED_ALL);
		ShadowSettings.setCanDrawOverlays(true);
		// setup runs create, start and resume, so the activity is live when returned.
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	private String connectMessage(BFBLibControllerService service) {
		// The message carries the service's native handle, so it must be built from the bound
		// service.
		return "Client Connect " + service.getNativeApplicationHandle();
	}

	@Test
	public void initializePassesThePermissionGatesInOrderThenConnectsUnity() {
		// Built with nothing granted, so setup asks for storage first.
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
		assertEquals(STORAGE, storage.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);

		// Called before storage is granted; the empty bound-connections check below shows nothing
		// binds yet.
		activity.initialize();
		AndroidHost.idle(10);
		// The grant is made on the application shadow as well as reported in the result.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(STORAGE, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// Storage granted leads to the overlay settings screen for this package, started for a
		// result.
		Intent overlay = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		assertEquals("package:" + app.getPackageName(), overlay.getDataString());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		ShadowSettings.setCanDrawOverlays(true);
		// With overlays allowed, an OK result moves on to the optional request.
		shadow.receiveResult(overlay, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest optional = shadow.getLastRequestedPermission();
		assertEquals(OPTIONAL, optional.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION}, optional.requestedPermissions);
		// Both optional permissions are denied, yet binding still goes ahead.
		activity.onRequestPermissionsResult(OPTIONAL, optional.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		AndroidHost.idle(100);

		// Bound; no device and nothing to restore: a toast, then the scanner, which comes back here.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(app.getString(R.string.bfblib_ble_lost_connection), ShadowToast.getTextOfLatestToast());
		Intent scanner = shadow.getNextStartedActivity();
		assertEquals(PulseMeterScannerActivity.class.getName(), scanner.getComponent().getClassName());
		Intent back = scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_DEVICE_CONNECT_INTENT);
		assertEquals(UnityPlayerNativeActivity.class.getName(), back.getComponent().getClassName());

		// DeviceFeed attaches to the bound service; once idle, the connect message with the native
		// handle must have reached Unity.
		BFBLibControllerService service = AndroidHost.bindControllerService();
		DeviceFeed device = new DeviceFeed(service);
		AndroidHost.idle(10);
		assertTrue(AndroidHost.unityMessages().contains(connectMessage(service)));
		device.beats(0.9, 0.95);
		AndroidHost.idle(10);
		// Beats fed through the feed yield the toast that RR intervals are being received.
		assertEquals(app.getString(R.string.bfblib_toast_receiving_rr_intervals), ShadowToast.getTextOfLatestToast());

		// The private serviceConnection is fetched by reflection and told the service is gone: the
		// activity sends a disconnect message with an empty tail and finishes.
		ServiceConnection connection = (ServiceConnection) AndroidHost.field(activity, "serviceConnection");
		connection.onServiceDisconnected(new ComponentName(app, BFBLibControllerService.class));
		assertEquals("Client Disconnect ", AndroidHost.unityMessages().get(AndroidHost.unityMessages().size() - 1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sessionReviewNeedsStorageOnlyAndReloadsAfterARestart() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Only storage is granted, yet session review binds and connects without starting the
		// overlay screen.
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		controller.get().initializeSessionReview();
		AndroidHost.idle(100);
		BFBLibControllerService service = AndroidHost.bindControllerService();
		assertEquals(connectMessage(service), AndroidHost.unityMessages().get(0));
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

		// A stop and restart sends Client Reload as the last message.
		controller.pause().stop().restart().start().resume();
		assertEquals("Client Reload ", AndroidHost.unityMessages().get(AndroidHost.unityMessages().size() - 1));
	}

	@Test
	public void sessionsReturnTheEngineCodesAndStopWithTheActivity() {
		ActivityController<UnityPlayerNativeActivity> controller = started();
		UnityPlayerNativeActivity activity = controller.get();
		activity.initialize();
		AndroidHost.idle(100);
		BFBLibControllerService service = AndroidHost.bindControllerService();
		assertTrue(service.startSimulation());

		assertEquals(0, activity.startSession("Game", "Level 1"));
		// A second start while one runs returns a nonzero code; stopping frees it for the next.
		assertNotEquals(0, activity.startSession("Game", "Level 1"));
		assertEquals(0, activity.stopSession());
		assertEquals(0, activity.startSession("Game", "Level 2"));
		// Stopping the activity ends its session, so the service has none left and stopSession
		// returns nonzero; no device link remains either.
		controller.pause().stop();
		assertNotEquals(0, service.stopSession());
		assertFalse(service.isConnectingToDevice() || service.isConnectedToDevice());
	}

	@Test
	public void breathPacerOverlayIsFedKeptInItsAreaRestoredAndSaved() {
		ActivityController<UnityPlayerNativeActivity> controller = started();
		UnityPlayerNativeActivity activity = controller.get();
		activity.initialize();
		AndroidHost.idle(100);
		BFBLibControllerService service = AndroidHost.bindControllerService();
		service.startSimulation();
		// 3.5 s of simulation gives the service data before the pacer shows.
		AndroidHost.idle(3500);

		activity.showBreathPacerOverlay();
		AndroidHost.idle(500);
		PacerView pacer = window();
		assertNotNull(pacer);
		// The pacer's text field must have left "0", so it was fed from the service.
		assertNotEquals("0", AndroidHost.field(pacer, "mText"));
		activity.hideBreathPacerOverlay();
		AndroidHost.idle(10);
		assertNull(window());

		Rect area = new Rect(0, 500, 300, 700);
		activity.showBreathPacerOverlay(area);
		AndroidHost.idle(10);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window().getLayoutParams();
		// The window must lie inside the requested area, here x 0 to 300 and y 500 to 700.
		assertTrue(params.x >= 0 && params.x + params.width <= 300);
		assertTrue(params.y >= 500 && params.y + params.height <= 700);

		controller.pause().stop();
		assertNull(window());
		// The y position is saved on stop; -1 would mean nothing was stored.
		assertEquals(params.y, app.getSharedPreferences("UnityPlayerNativeActivity", 0).getInt("pacerView.y", -1));
		// Restarting shows the pacer again.
		controller.restart().start().resume();
		AndroidHost.idle(10);
		assertNotNull(window());
	}

	private static PacerView window() {
		// Finds the overlay window with the overlay manager test's helper.
		return com.dornelia.android.bfb.overlay.OverlayManagerServiceTest.window(PacerView.class);
	}

	@Test
	public void difficultyApiNeedsTheServiceAndMapsLabelsToIds() {
		ActivityController<UnityPlayerNativeActivity> controller = started();
		UnityPlayerNativeActivity activity = controller.get();
		// Before initialize there is no bound service, so setting the default level throws
		// IllegalStateException.
		try {
			activity.setDefaultUserDifficultyLevel("Auto");
			fail("needs the bound service");
		} catch (IllegalStateException expected) {
			// As written.
		}
		// Label lookups work without the service: "Auto" comes first, maps to "Normal", and
		// "Challenging (Raw)" is found as "Only raw".
		assertEquals("Auto", activity.getDifficultyLevels()[0]);
		assertEquals("Normal", activity.getDifficultyLevelId("Auto"));
		assertEquals("Only raw", activity.findDifficultyLevelById("Challenging (Raw)"));

		activity.initialize();
		AndroidHost.idle(100);
		activity.setDefaultUserDifficultyLevel("Only raw");
		// Setting "Only raw" makes the service's current level "Challenging (Raw)".
		assertEquals("Challenging (Raw)", AndroidHost.bindControllerService().getCurrentUserDifficultyLevel());
	}

	@Test
	public void disconnectServiceFromDeviceClosesTheConnectionAndStopsListening() {
		ActivityController<UnityPlayerNativeActivity> controller = started();
		UnityPlayerNativeActivity activity = controller.get();
		activity.initialize();
		AndroidHost.idle(100);
		BFBLibControllerService service = AndroidHost.bindControllerService();
		new DeviceFeed(service);
		AndroidHost.idle(10);
		// Baseline count, so any later Unity message is caught.
		int messages = AndroidHost.unityMessages().size();
		// Drains every started activity so the null check at the end sees only new ones.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// The scanner opened before the device connected.
		}

		activity.disconnectServiceFromDevice();
		AndroidHost.idle(10);
		assertFalse(service.isConnectedToDevice());
		// A second feed after the disconnect must send no Unity message and open no scanner,
		// showing the activity stopped listening.
		new DeviceFeed(service);
		AndroidHost.idle(10);
		assertEquals(messages, AndroidHost.unityMessages().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
