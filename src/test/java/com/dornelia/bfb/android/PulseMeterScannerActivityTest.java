/*
 * Drives the pulse meter scanner activity under Robolectric, setting up the Bluetooth adapter, LE
 * scanner, USB manager and storage state through shadows before each start. The start helper runs
 * the activity's lifecycle and idles 200 ms so the first scan can fill the list. Rows are then
 * found by the text of their name view. The options menu is rebuilt from onCreateOptionsMenu on
 * each query, so visibility checks follow the activity's current state. Timed steps such as the
 * scan period, the connect wait and the auto-connect fallback are reached by idling fixed lengths.
 */
package com.dornelia.bfb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dornelia.android.bfb.overlay.OverlayManagerService;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PulseMeterScannerActivityTest {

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

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private PulseMeterScannerActivity start(Intent intent) {
		ActivityController<PulseMeterScannerActivity> controller = Robolectric.buildActivity(PulseMeterScannerActivity.class, intent).setup();
		AndroidHost.idle(200);
		return controller.get();
	}

	private boolean stopped(Class<?> serviceClass) {
		return find(serviceClass, false);
	}

	private boolean started(Class<?> serviceClass) {
		return find(serviceClass, true);
	}

	/**
	 * Polls the app's queue of started or stopped service intents and consumes every intent it
	 * takes, so a later search does not see intents already passed over.
	 */
	private boolean find(Class<?> serviceClass, boolean started) {
		Intent intent;
		while ((intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
				return true;
			}
		}
		return false;
	}

	private static String rowName(PulseMeterScannerActivity activity, int position) {
		// Builds a fresh row view from the adapter, so the name reflects the item at that position
		// now.
		View row = activity.getListAdapter().getView(position, null, activity.getListView());
		return ((TextView) row.findViewById(R.id.ble_device_name)).getText().toString();
	}

	private static int rowOf(PulseMeterScannerActivity activity, String name) {
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (rowName(activity, i).equals(name)) {
				return i;
			}
		}
		// Returns -1 when no row has that name; callers assert that the row was found.
		return -1;
	}

	/** The options menu as the activity builds it on each invalidateOptionsMenu. */
	private static Menu menu(PulseMeterScannerActivity activity) {
		// Built on a new MenuBuilder each call rather than on the activity's own menu.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static boolean visible(PulseMeterScannerActivity activity, int id) {
		return menu(activity).findItem(id).isVisible();
	}

	private static void click(PulseMeterScannerActivity activity, int id) {
		// The selection goes straight to onOptionsItemSelected with a freshly built item.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
	}

	@Test
	public void listsTheScannedDevicesAndStopsScanningAfterItsPeriod() {
		shadowOf(adapter()).setEnabled(true);
		PulseMeterScannerActivity activity = start(null);

		int row = rowOf(activity, "Heart Rate Simulation");
		assertTrue(row >= 0);
		View view = activity.getListAdapter().getView(row, null, activity.getListView());
		// An idle row shows no connection progress.
		assertEquals(View.GONE, view.findViewById(R.id.ble_device_connection_progress).getVisibility());
		// While scanning, Stop shows, Scan hides and the refresh item carries an action view;
		// after 5200 ms the scan period is over and all three flip.
		assertTrue(visible(activity, R.id.menu_stop));
		assertFalse(visible(activity, R.id.menu_scan));
		assertNotNull(menu(activity).findItem(R.id.menu_refresh).getActionView());

		AndroidHost.idle(5200);
		assertFalse(visible(activity, R.id.menu_stop));
		assertTrue(visible(activity, R.id.menu_scan));
		assertNull(menu(activity).findItem(R.id.menu_refresh).getActionView());
	}

	@Test
	public void tappingARowConnectsItAndStartsTheNextActivity() {
		// Each extra holds an intent: one activity to start after a connect, and the overlay
		// service to stop at start and to start again at onStop.
		Intent next = new Intent(app, com.dornelia.android.bfb.overlay.HRVAlertActivity.class);
		Intent overlay = new Intent(app, OverlayManagerService.class);
		Intent intent = new Intent(app, PulseMeterScannerActivity.class)
				.putExtra(PulseMeterScannerActivity.EXTRA_ON_DEVICE_CONNECT_INTENT, next)
				.putExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT, overlay)
				.putExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT, overlay);
		PulseMeterScannerActivity activity = start(intent);
		// The overlay service has already been stopped during start.
		assertTrue(stopped(OverlayManagerService.class));

		int row = rowOf(activity, "Heart Rate Simulation");
		shadowOf(activity.getListView()).performItemClick(row);
		View view = activity.getListAdapter().getView(row, null, activity.getListView());
		// The tapped row shows progress while it connects.
		assertEquals(View.VISIBLE, view.findViewById(R.id.ble_device_connection_progress).getVisibility());

		// 3000 ms is enough for the simulation to connect; the next activity is then started and
		// this one stays open.
		AndroidHost.idle(3000);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(next.getComponent(), started.getComponent());
		assertFalse(activity.isFinishing());

		activity.onStop();
		assertTrue(started(OverlayManagerService.class));
	}

	@Test
	public void connectingWithoutANextActivityFinishes() {
		PulseMeterScannerActivity activity = start(null);
		shadowOf(activity.getListView()).performItemClick(rowOf(activity, "Heart Rate Simulation"));
		AndroidHost.idle(3000);
		// Without a next-activity extra, the activity finishes once connected.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuItemsScanStopSettingsRestartAutoAndQuit() {
		// With the adapter off, Scan asks the user to enable Bluetooth instead of scanning.
		shadowOf(adapter()).setEnabled(false);
		PulseMeterScannerActivity activity = start(null);

		click(activity, R.id.menu_stop);
		assertTrue(visible(activity, R.id.menu_scan));
		click(activity, R.id.menu_scan);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		shadowOf(adapter()).setEnabled(true);
		click(activity, R.id.menu_scan);
		assertTrue(visible(activity, R.id.menu_stop));

		click(activity, R.id.menu_bluetooth_settings);
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Restart scan turns the adapter off and asks again for it to be enabled.
		click(activity, R.id.menu_restart_scan);
		assertFalse(adapter().isEnabled());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		click(activity, R.id.menu_auto);
		// Auto opens the connect dialog, whose negative button is Quit.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect to Heart Rate Device", shadowOf(dialog).getTitle().toString());
		assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(activity, R.id.menu_quit);
		// Quit sends the user home and kills this process.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void alreadyConnectedServiceListsItsDeviceAndFinishes() {
		BFBLibControllerService service = AndroidHost.bindControllerService();
		// The service is already connected before the activity starts, so the list shows that
		// device on top and the activity finishes at once.
		assertTrue(service.startSimulation());
		AndroidHost.idle(2600);
		assertTrue(service.isConnectedToDevice());

		PulseMeterScannerActivity activity = start(null);
		assertEquals("Heart Rate Simulation", rowName(activity, 0));
		assertTrue(activity.isFinishing());
	}

	/** The registration check holds the auto-connect flow back; it starts here where the check would let it. */
	private static void startAutoConnect(PulseMeterScannerActivity activity) throws Exception {
		// showManualAutoDialog is private, so it is invoked by reflection.
		Method showManualAutoDialog = PulseMeterScannerActivity.class.getDeclaredMethod("showManualAutoDialog");
		showManualAutoDialog.setAccessible(true);
		showManualAutoDialog.invoke(activity);
	}

	@Test
	public void autoConnectScansWaitsForItemsAndConnectsTheFirst() throws Exception {
		shadowOf(adapter()).setEnabled(true);
		PulseMeterScannerActivity activity = start(null);
		startAutoConnect(activity);
		AlertDialog manualAuto = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button chooses auto connect, which scans first.
		manualAuto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);

		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Scanning for devices...", shadowOf(progress).getMessage().toString());
		// After the scan period the first listed item, the simulation, is connected; 3000 ms later
		// the activity finishes and the progress dialog is dismissed.
		AndroidHost.idle(5500);
		assertEquals("Connecting to first device...", shadowOf(progress).getMessage().toString());
		AndroidHost.idle(3000);
		assertTrue(activity.isFinishing());
		assertFalse(progress.isShowing());
	}

	@Test
	public void noBluetoothAdapterShowsAToastAndFinishes() {
		// Without Bluetooth support, create alone shows the toast and finishes the activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<PulseMeterScannerActivity> controller = Robolectric.buildActivity(PulseMeterScannerActivity.class).create();
		assertEquals(app.getString(R.string.bfblib_no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void storageInAnotherStateShowsNoMessage() {
		// Shared storage is neither mounted nor unmounted, so no storage toast appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		start(null);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void eachAutoConnectRoundWaitsForItemsAgain() throws Exception {
		shadowOf(adapter()).setEnabled(false);
		PulseMeterScannerActivity activity = start(null);
		// No sensor around: with Bluetooth off nothing is scanned, and the first scan's simulation row goes.
		Method clear = activity.getListAdapter().getClass().getMethod("clear");
		// clear is called by reflection on the adapter's own class.
		clear.setAccessible(true);
		clear.invoke(activity.getListAdapter());
		// Two rounds show that every auto connect waits afresh: scanning still shows at 3000 ms,
		// and by 6000 ms the not-found dialog appears, whose neutral button ends the round.
		for (int round = 0; round < 2; round++) {
			click(activity, R.id.menu_auto);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AndroidHost.idle(3000);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Scanning for devices...", shadowOf(progress).getMessage().toString());
			AndroidHost.idle(3000);
			AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(notFound).getMessage().toString().startsWith("Sensor not found."));
			notFound.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			AndroidHost.idle(10);
		}
	}

	@Test
	public void aDualModeBerrymedIsListedAsClassicAndBleSensor() {
		shadowOf(adapter()).setEnabled(true);
		// A bonded dual-mode device that also advertises over LE is listed twice, once as a paired
		// LE sensor and once as a bonded classic one.
		android.bluetooth.BluetoothDevice oximeter = adapter().getRemoteDevice("00:11:22:33:44:0A");
		shadowOf(oximeter).setName("BerryMed");
		shadowOf(oximeter).setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL);
		shadowOf(oximeter).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
		shadowOf(adapter()).setBondedDevices(java.util.Collections.singleton(oximeter));
		shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(oximeter,
				android.bluetooth.le.ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06}), -50, 0));
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		PulseMeterScannerActivity activity = start(null);
		assertTrue(rowOf(activity, "iFeel Bluetooth LE Sensor (Paired)") >= 0);
		assertTrue(rowOf(activity, "iFeel Bluetooth Sensor (Bonded)") >= 0);
	}

	/** A Berrymed oximeter that advertises over BLE, with Bluetooth on and scanning allowed. */
	private android.bluetooth.BluetoothDevice advertisingOximeter() {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(adapter()).setEnabled(true);
		// Uses a different address from the dual-mode test's device.
		android.bluetooth.BluetoothDevice oximeter = adapter().getRemoteDevice("00:11:22:33:44:09");
		shadowOf(oximeter).setName("iFeel BLE");
		shadowOf(oximeter).setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(oximeter,
				android.bluetooth.le.ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06}), -50, 0));
		return oximeter;
	}

	@Test
	public void cancelledAutoConnectLeavesNoStepBehind() throws Exception {
		android.bluetooth.BluetoothDevice oximeter = advertisingOximeter();
		// The oximeter was the last device used.
		BFBLibControllerService service = AndroidHost.bindControllerService();
		// The feed makes the oximeter's LE item the saved last device; close and the nulled field
		// leave the service with no current item.
		new com.dornelia.testing.DeviceFeed(service, com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem.CreateAsFound(oximeter));
		service.close();
		AndroidHost.setField(service, "connectionParameters", null);
		PulseMeterScannerActivity activity = start(null);
		startAutoConnect(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(1100);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// With a saved device, auto connect tries that device first; the positive button on this
		// progress dialog cancels the attempt.
		assertEquals("Connecting with last used device...", shadowOf(progress).getMessage().toString());
		progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		assertFalse(progress.isShowing());
		// The user is offered auto connect again and has not chosen yet.
		startAutoConnect(activity);
		// 6100 ms covers the 6 s BLE attempt; the dialog staying hidden shows that no pending step
		// from the cancelled round reopens it.
		AndroidHost.idle(6100);
		assertFalse(progress.isShowing());
	}

	@Test
	public void tappingTheUsbSensorWaitsForItWithoutAFallback() {
		android.hardware.usb.UsbManager usb = (android.hardware.usb.UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(com.dornelia.android.berrymed.usb.BerrymedUsbPulseMeterTest.device("/dev/bus/usb/001/002", 1204, 62002), false);
		PulseMeterScannerActivity activity = start(null);
		AndroidHost.idle(1500);
		shadowOf(activity.getListView()).performItemClick(rowOf(activity, "iFeel USB sensor"));
		// After 16.1 s the activity is still open: the USB item gets no fallback, so the wait goes
		// on.
		AndroidHost.idle(16100);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void autoConnectSwitchesABerrymedItemToItsFallbackAfterItsTimeout() throws Exception {
		android.bluetooth.BluetoothDevice oximeter = advertisingOximeter();
		PulseMeterScannerActivity activity = start(null);
		BFBLibControllerService service = AndroidHost.bindControllerService();
		// The advertising oximeter is the first row, so auto connect picks it.
		assertEquals("iFeel Bluetooth LE Sensor", rowName(activity, 0));

		startAutoConnect(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(1100);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connecting to first device...", shadowOf(progress).getMessage().toString());
		// The first attempt uses the LE item.
		assertTrue(service.getConnectionParameters() instanceof com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem);
		assertTrue(service.isConnectingToDevice());

		// The BLE attempt gets 6 s; then the classic Bluetooth fallback connects.
		AndroidHost.idle(6100);
		// After the 6 s BLE attempt the service switches to a classic Bluetooth item whose
		// description is the same address.
		PulseMeterScanResultItem fallback = service.getConnectionParameters();
		assertEquals(com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem.class, fallback.getClass());
		assertEquals(oximeter.getAddress(), fallback.getDescription());
		// Polls in 50 ms steps, up to 2000 ms in all, for the fallback connect to finish the
		// activity.
		for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
			AndroidHost.idle(50);
		}
		assertTrue(activity.isFinishing());
	}
}
