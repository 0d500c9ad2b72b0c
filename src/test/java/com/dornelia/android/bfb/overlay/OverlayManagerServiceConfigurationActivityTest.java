/*
 * Robolectric tests of the configuration activity's two ways of starting the overlay service and
 * of its disconnect. setUp creates the activity, binds the controller service and sets the pacer
 * and grey-out options that each test then expects to find in the intents the activity starts.
 * overlayStart drains the application's started-service queue up to the next overlay service
 * intent and drops other services' intents on the way, so each call consumes what it read.
 */
package com.dornelia.android.bfb.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerServiceConfigurationActivityTest {

	private Application app;
	private BFBLibControllerService service;
	private OverlayManagerServiceConfigurationActivity activity;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
		service = AndroidHost.bindControllerService();
		activity = Robolectric.buildActivity(OverlayManagerServiceConfigurationActivity.class).setup().get();
		AndroidHost.idle(10);
		// These are the options the started overlay and the scanner's restart intent must carry.
		activity.setOption(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, new OverlayManagerService.NotAlwaysShownPacerSettings());
		activity.setOption(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	private Intent overlayStart() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(OverlayManagerService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void runOverlayManagerServiceStartsTheOverlayWithTheOptionsOnceConnected() {
		// The first recorded host message reports the client connect with the service's native
		// handle.
		assertEquals("Client Connect " + service.getNativeApplicationHandle(), AndroidHost.unityMessages().get(0));
		service.startSimulation();
		activity.runOverlayManagerService();
		AndroidHost.idle(10);
		assertEquals(app.getString(com.dornelia.MobileOverlays.R.string.overlay_app_connection_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		AndroidHost.idle(2600);
		// The activity in front holds a pause on the service, though it was bound after resuming.
		assertNull(service.getScalarMeasurementReading("WDSIMPLEHRV", true));

		Intent overlay = overlayStart();
		assertNotNull(overlay);
		assertTrue(overlay.getParcelableExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS) instanceof OverlayManagerService.NotAlwaysShownPacerSettings);
		assertTrue(overlay.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false));
		// After starting the overlay the activity sends the user to the home screen.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void runOverlayManagerServiceWithoutADeviceOpensTheScannerWithTheOptions() {
		activity.runOverlayManagerService();
		AndroidHost.idle(10);
		assertEquals(app.getString(com.dornelia.MobileOverlays.R.string.overlay_app_lost_connection_message_text), ShadowToast.getTextOfLatestToast());
		Intent scanner = shadowOf(activity).getNextStartedActivity();
		assertEquals(PulseMeterScannerActivity.class.getName(), scanner.getComponent().getClassName());
		// The scanner gets an intent to restart the overlay when it stops, still holding the
		// grey-out option.
		Intent restart = scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT);
		assertTrue(restart.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false));
	}

	@Test
	public void disconnectServiceFromDeviceDisconnectsAndStopsListening() {
		new DeviceFeed(service);
		AndroidHost.idle(10);
		// A connected feed makes the activity start the overlay.
		assertNotNull(overlayStart());
		while (overlayStart() != null) {
			// The receiver may have been registered both on binding and on resuming.
		}
		activity.disconnectServiceFromDevice();
		AndroidHost.idle(10);
		assertFalse(service.isConnectedToDevice());
		new DeviceFeed(service);
		AndroidHost.idle(10);
		// After disconnectServiceFromDevice a new connection no longer starts the overlay, so the
		// activity has stopped listening.
		assertEquals(null, overlayStart());
	}
}
