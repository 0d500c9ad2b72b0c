/*
 * Robolectric tests of the launcher activity: an unregistered launch, and the paths that follow
 * once the service is bound, namely a connected device, no device, and a saved Bluetooth device
 * with the adapter off. launchBehindTheCheck binds the service itself through the activity's own
 * serviceConnection, which lets the tests reach those paths without the registration check
 * passing. startedService scans every service start the application recorded, and can also require
 * the overlay defaults of an always-shown pacer with grey-out on.
 */
package com.dornelia.android.bfb.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.testing.AndroidHost;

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
public class OverlayManagerServiceLauncherActivityTest {

	@Before
	public void setUp() {
		AndroidHost.setUp();
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	@Test
	public void unregisteredLaunchShowsActivationDialogAndBindsNothing() {
		org.robolectric.android.controller.ActivityController<OverlayManagerServiceLauncherActivity> launcher =
				Robolectric.buildActivity(OverlayManagerServiceLauncherActivity.class).setup();
		AndroidHost.idle(100);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// While registration is missing the dialog comes up and no service is bound.
		assertEquals("iFeel Games Requires Activation", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// As on a device, unbinding a connection that was never bound throws.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		// Destroy must not unbind a connection it never bound, or the shadow throws
		// IllegalArgumentException.
		launcher.destroy();
	}

	/** Launches, then goes on as onCreate does once the registration check lets it: binds the service. */
	private OverlayManagerServiceLauncherActivity launchBehindTheCheck() {
		OverlayManagerServiceLauncherActivity activity = Robolectric.buildActivity(OverlayManagerServiceLauncherActivity.class).setup().get();
		// The private serviceConnection field is read by reflection so the activity's own
		// callbacks receive the bound service.
		activity.bindService(new Intent(activity, BFBLibControllerService.class),
				(ServiceConnection) AndroidHost.field(activity, "serviceConnection"), Context.BIND_AUTO_CREATE);
		AndroidHost.idle(100);
		return activity;
	}

	private static boolean startedService(Class<?> type, boolean withDefaults) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(type.getName()) && (!withDefaults
					|| (intent.getParcelableExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS) instanceof OverlayManagerService.AlwaysShownPacerSettings
							&& intent.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false)))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectedServiceStartsTheOverlayWithDefaultsAndGoesHome() {
		// Binding and starting the simulation before the launch gives the launcher a device to
		// find.
		BFBLibControllerService service = AndroidHost.bindControllerService();
		service.startSimulation();
		OverlayManagerServiceLauncherActivity activity = launchBehindTheCheck();
		// Connecting: the progress dialog, until the service reports the connection.
		assertEquals(activity.getString(com.dornelia.MobileOverlays.R.string.overlay_app_connection_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		// The current user's difficulty level is expected to be Normal.
		assertEquals("Normal", service.getCurrentUserDifficultyLevel());
		// Within 2600 ms the simulation reports the connection, and the activity starts the
		// overlay, goes home and finishes.
		AndroidHost.idle(2600);

		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// The controller service may be started with any extras, the overlay service only with its
		// defaults.
		assertTrue(startedService(BFBLibControllerService.class, false));
		assertTrue(startedService(OverlayManagerService.class, true));
	}

	@Test
	public void withoutADeviceTheScannerOpensWithTheOverlayExtras() {
		OverlayManagerServiceLauncherActivity activity = launchBehindTheCheck();
		// With no device the activity shows the lost-connection toast, opens the scanner and
		// finishes.
		assertEquals(activity.getString(com.dornelia.MobileOverlays.R.string.overlay_app_lost_connection_message_text), ShadowToast.getTextOfLatestToast());
		Intent scanner = shadowOf(activity).getNextStartedActivity();
		assertEquals(PulseMeterScannerActivity.class.getName(), scanner.getComponent().getClassName());
		Intent restart = scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT);
		assertTrue(restart.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffWithASavedDeviceAsksToEnableIt() throws Exception {
		BFBLibControllerService service = AndroidHost.bindControllerService();
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// Feeding the Bluetooth item makes it the saved device; close then drops the connection.
		new com.dornelia.testing.DeviceFeed(service,
				com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem.CreateAsFound(adapter.getRemoteDevice("00:11:22:33:44:55")));
		service.close();
		AndroidHost.setField(service, "connectionParameters", null);
		shadowOf(adapter).setEnabled(false);

		OverlayManagerServiceLauncherActivity activity = launchBehindTheCheck();
		// The launcher asks for Bluetooth through startActivityForResult with
		// ACTION_REQUEST_ENABLE.
		assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
}
