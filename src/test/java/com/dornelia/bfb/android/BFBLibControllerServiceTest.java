/*
 * Drives the pulse-meter controller service under Robolectric through its public calls, and checks
 * what those calls return, broadcast and write to disk. Each test starts from AndroidHost.setUp,
 * which supplies a bound service. The service's local broadcasts are recorded into a list that the
 * assertions search by action string. Time moves only through AndroidHost.idle, so the idle
 * lengths decide which delayed steps have run: the heart rate simulation, for instance, has not
 * connected after 2000 ms but has after 3500 ms. Readings, sessions, users and statistics are
 * checked through the service and through the BFBLibSingleton engine it feeds.
 */
package com.dornelia.bfb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.common.registration.iFeelRegistration;
import com.dornelia.testing.AndroidHost;
import com.dornelia.testing.DeviceFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BFBLibControllerServiceTest {

	/**
	 * Bound afresh in setUp for every test; the one test that needs an instance without a
	 * documents folder builds its own.
	 */
	private BFBLibControllerService service;
	/**
	 * Action strings of the service's local broadcasts in order of arrival; tests check membership
	 * or, with Collections.frequency, exact counts.
	 */
	private List<String> broadcasts;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		service = AndroidHost.bindControllerService();
		assertNotNull(service);
		broadcasts = AndroidHost.recordLocalBroadcasts(service);
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	/** The simulation item that the service's own scanner offers. */
	private PulseMeterScanResultItem simulationItem() {
		// Filled from both callback paths, because results may arrive singly or in batches.
		final List<PulseMeterScanResultItem> items = new ArrayList<>();
		PulseMeterScanner.Task task = service.startScan(new PulseMeterScanCallback() {
			@Override
			public void onScanResult(PulseMeterScanResultItem result) {
				items.add(result);
			}

			@Override
			public void onBatchScanResults(List<PulseMeterScanResultItem> results) {
				items.addAll(results);
			}

			@Override
			public void onScanFailed(int errorCode) {
			}
		});
		// The scan gets 50 ms of simulated time to report before it is stopped; an empty list, or
		// one without the simulation entry, ends in the AssertionError below.
		AndroidHost.idle(50);
		task.stop();
		for (PulseMeterScanResultItem item : items) {
			// The simulation is matched by its display name, so renaming that entry breaks every
			// test that connects.
			if (item.getName().equals("Heart Rate Simulation")) {
				return item;
			}
		}
		throw new AssertionError("no simulation item in " + items);
	}

	private void connectSimulation() {
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(simulationItem()));
		// After 3500 ms the first test sees ACTION_CONNECTED, so by then the simulation counts as
		// connected.
		AndroidHost.idle(3500);
		assertTrue(service.isConnectedToDevice());
	}

	@Test
	public void simulationConnectsFeedsReadingsAndDisconnects() {
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(simulationItem()));
		assertTrue(service.isConnectingToDevice());
		// While connecting, the short message reports that the simulation is starting; after
		// disconnect it changes to the stopped text checked below.
		assertEquals("Starting simulation...", service.getShortDeviceErrorMessage());
		AndroidHost.idle(2000);
		assertFalse(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED));
		AndroidHost.idle(1500);
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED));

		// Each of the three named readings must already have a value once the connection is made.
		Double pacer = service.getScalarMeasurementReading("BREATHPACER", false);
		Double reward = service.getScalarMeasurementReading("WDSIMPLEHRV", false);
		Double heartRate = service.getScalarMeasurementReading("WDHRPA", false);
		assertNotNull(pacer);
		assertNotNull(reward);
		assertNotNull(heartRate);
		assertTrue(heartRate > 0.1 && heartRate < 0.3); // about 65 bpm on a 40..180 scale
		// A second later the breathing pacer has moved, showing that readings keep updating while
		// connected.
		AndroidHost.idle(1000);
		assertNotEquals(pacer, service.getScalarMeasurementReading("BREATHPACER", false));

		service.disconnect();
		// A short idle lets the disconnect broadcast be delivered before the test looks for it.
		AndroidHost.idle(10);
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_DISCONNECTED));
		assertEquals("Simulation stopped", service.getShortDeviceErrorMessage());
		assertFalse(service.isConnectedToDevice());
	}

	@Test
	public void simulationDisconnectedWhileConnectingStaysDisconnected() {
		assertEquals(BFBLibControllerService.ConnectResultCode.SUCCESS, service.connect(simulationItem()));
		// Disconnecting 500 ms in, well before the connect that lands between 2000 and 3500 ms,
		// must cancel the pending connect: another 3000 ms pass without ACTION_CONNECTED.
		AndroidHost.idle(500);
		service.disconnect();
		AndroidHost.idle(3000);
		assertFalse(broadcasts.contains(BFBLibControllerService.ACTION_CONNECTED));
		assertFalse(service.isConnectedToDevice());
	}

	@Test
	public void devicePacketsReachTheEngineAndSignalQualitySetsMessages() throws Exception {
		DeviceFeed meter = new DeviceFeed(service);
		PulseMeterCallback callback = meter.callback;
		// Null means no packet has arrived yet; one heart rate packet makes it FALSE and a run of
		// IBI packets makes it TRUE.
		assertNull(service.isReceivingRRIntervals());

		// The last argument is the signal quality percent; 100 keeps the quality messages empty.
		callback.onDataPacketReceived(meter, PulseMeter.PACKET_TYPE_HEART_RATE, 60, 100);
		assertEquals(Boolean.FALSE, service.isReceivingRRIntervals());
		for (int i = 0; i < 6; i++) {
			// Intervals alternate 0.8 and 1.0 s, ending on 1.0 s at i = 5.
			callback.onDataPacketReceived(meter, PulseMeter.PACKET_TYPE_IBI, i % 2 == 0 ? 0.8 : 1.0, 100);
		}
		assertEquals(Boolean.TRUE, service.isReceivingRRIntervals());
		AndroidHost.idle(300);
		// The count is exact: the packets above must lead to exactly two of these broadcasts after
		// 300 ms.
		assertEquals(2, java.util.Collections.frequency(broadcasts, BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA));
		// The last beat took 1.0 s (60 bpm); beats alternating 0.8 and 1.0 s fill the reward scale.
		assertEquals((60.0 - 40) / 140, service.getScalarMeasurementReading("WDHRPA", false), 1e-9);
		// The simple HRV reward reaches its top value, 1.0, for this alternating run.
		assertEquals(1.0, service.getScalarMeasurementReading("WDSIMPLEHRV", false), 1e-9);

		// Quality 40 puts the percent into both messages, with the camera wording in front of the
		// long one; quality 90 then clears both to empty strings.
		callback.onDataPacketReceived(meter, PulseMeter.PACKET_TYPE_IBI, 0.9, 40);
		assertEquals("Signal Quality (40%)", service.getShortDeviceErrorMessage());
		assertTrue(service.getLongDeviceErrorMessage().startsWith("Camera Heart Rate Signal Quality (40%)"));
		callback.onDataPacketReceived(meter, PulseMeter.PACKET_TYPE_IBI, 0.9, 90);
		assertEquals("", service.getShortDeviceErrorMessage());
		assertEquals("", service.getLongDeviceErrorMessage());
	}

	private File sessionFolder(String name) {
		// Each session kind is written into a folder of this name under the documents directory.
		return new File(iFeelRegistration.GetDocumentsDirectory(), name);
	}

	private String onlySessionRecord(String folder) throws Exception {
		// Exactly one file is expected, so a temporary save and the final stop must leave a single
		// record between them.
		File[] files = sessionFolder(folder).listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
	}

	@Test
	public void sessionsLeaveRecordsWithMarkersAndComments() throws Exception {
		// With no session running, stopSession returns nonzero, and a second startSession while
		// one runs also returns nonzero; 0 means success.
		assertNotEquals(0, service.stopSession());
		assertEquals(0, service.startSession("Plain", "Morning practice"));
		assertNotEquals(0, service.startSession("Plain", "Again"));
		connectSimulation();
		service.addSessionUserComment("Felt calm");
		// The temporary save already writes the comment to disk while the session is still open.
		service.temporarySaveSession();
		assertTrue(onlySessionRecord("Plain").contains("Felt calm"));
		service.disconnect();
		// The final record holds the session description, the simulation start and stop notices,
		// and the stop marker.
		assertEquals(0, service.stopSession());
		String record = onlySessionRecord("Plain");
		assertTrue(record.contains("Morning practice"));
		assertTrue(record.contains("Simulation started"));
		assertTrue(record.contains("Simulation stopped"));
		assertTrue(record.contains("Stopped"));

		// Each of the other three session kinds is started and stopped with no data; its record
		// names its kind, and the sliced record also lists its slice length of 300 after a tab.
		service.startOvernightSession("Overnight", "Night");
		assertEquals(0, service.stopSession());
		assertTrue(onlySessionRecord("Overnight").contains("Overnight"));
		service.startSlicedSession("Sliced", "Slices", 300);
		assertEquals(0, service.stopSession());
		assertTrue(onlySessionRecord("Sliced").contains("SliceLength\t300"));
		service.startSlicedOvernightSession("SlicedNight", "Night slices", 600);
		assertEquals(0, service.stopSession());
		assertTrue(onlySessionRecord("SlicedNight").contains("SlicedOvernight"));
	}

	@Test
	public void pauseFreezesReadingsUntilItsHandleCloses() {
		connectSimulation();
		assertNotNull(service.getScalarMeasurementReading("WDSIMPLEHRV", true));
		// The pause lasts until its handle is closed; a handle closes only once, and a second
		// close throws IllegalStateException.
		BFBLibControllerService.PauseHandle pause = service.acquirePause();
		AndroidHost.idle(200);
		// With the second argument true, a paused service returns null, while false still returns
		// the last value.
		assertNull(service.getScalarMeasurementReading("WDSIMPLEHRV", true));
		assertNull(service.getScalarMeasurementReading("BREATHPACER", true));
		assertNotNull(service.getScalarMeasurementReading("WDSIMPLEHRV", false));
		// Trained seconds stay fixed across 1.5 s of paused time.
		long trained = service.getSecondsTrainedToday();
		AndroidHost.idle(1500);
		assertEquals(trained, service.getSecondsTrainedToday());

		pause.close();
		// After close, 200 ms is enough for readings to come back.
		AndroidHost.idle(200);
		assertNotNull(service.getScalarMeasurementReading("WDSIMPLEHRV", true));
		try {
			pause.close();
			fail("closing twice must throw");
		} catch (IllegalStateException expected) {
			// As written.
		}
	}

	@Test
	public void lastConnectionIsSavedAndRestoredThroughTheDispatch() throws Exception {
		// Nothing has been saved yet, so restoring reports FAILURE.
		assertEquals(BFBLibControllerService.ConnectResultCode.FAILURE, service.restoreLastConnection());

		// A classic Bluetooth Berrymed item is saved when its device connects ...
		com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem item =
				com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem.CreateAsFound(
						android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		// Building the feed with this classic Bluetooth item is enough for the service to store
		// it, hex-serialized, under LastHeartRateDevice, with its type under
		// LastHeartRateDeviceType.
		new DeviceFeed(service, item);
		String saved = OneLineTextFile.ReadTextFromiFeelPrefsFile("LastHeartRateDevice");
		assertFalse(saved.isEmpty());
		// Round trip: the stored hex decodes back to an item with the same description.
		assertEquals(item.getDescription(), ((PulseMeterScanResultItem) BFBLibControllerService.deserializeHex(saved)).getDescription());
		assertEquals("Bluetooth", OneLineTextFile.ReadTextFromiFeelPrefsFile("LastHeartRateDeviceType"));

		// ... and restoring dispatches to that item's connect, which needs Bluetooth on.
		service.close();
		// connectionParameters is nulled by reflection after close, so the service holds no
		// current item when it restores.
		AndroidHost.setField(service, "connectionParameters", null);
		org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With the adapter off, the restored item's connect reports ERROR_BLUETOOTH_DISABLED, yet
		// the last device ID is still that item's description.
		assertEquals(BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED, service.restoreLastConnection());
		assertEquals(item.getDescription(), service.getLastDeviceID());
	}

	@Test
	public void usersDifficultyFeedbackAndResearchModeAreKeptByTheEngine() {
		service.loadUser("Default");
		service.setUserDifficultyLevel("Default", "Challenging (Raw)");
		assertEquals("Challenging (Raw)", service.getCurrentUserDifficultyLevel());
		service.setUserFeedback("Default", "HRV");
		assertEquals("HRV", service.getCurrentUserFeedback());
		// Settings are kept per user: Guest has no difficulty level, and loading Default again
		// brings back its HRV feedback, read here straight from the engine singleton.
		service.loadUser("Guest");
		assertEquals("", service.getCurrentUserDifficultyLevel());
		service.loadUser("Default");
		assertEquals("HRV", BFBLibSingleton.getInstance().getCurrentUserFeedback());

		// Research mode set through the service reads back through it; the broadcast below sets it
		// as well.
		service.setResearchMode(true);
		assertTrue(service.isResearchMode());
		service.setResearchMode(false);
		assertFalse(service.isResearchMode());
		// The research mode broadcast reaches the engine through the service's receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BFBLibControllerService.ACTION_RESEARCH_MODE).putExtra("ResearchMode", true));
		// The idle delivers the global broadcast to the service's receiver.
		AndroidHost.idle(10);
		assertTrue(service.isResearchMode());
	}

	@Test
	public void difficultyLevelChooserAppliesLevelsAndFallsBackToNormal() {
		Application app = RuntimeEnvironment.getApplication();
		service.loadUser("Default");
		// An unknown level name is stored as given; loading the preferences replaces it with
		// Normal and sets the feedback to SimpleHRV.
		service.setUserDifficultyLevel("Default", "No such level");
		DifficultyLevelChooser.loadDefaultUserDifficultyLevelPreferences(service, service);
		assertEquals("Normal", service.getCurrentUserDifficultyLevel());
		assertEquals("SimpleHRV", service.getCurrentUserFeedback());

		// Items are display labels, with Auto first; getItemId and findItemById convert between a
		// label and a level ID, and an unknown label gives null.
		String[] items = DifficultyLevelChooser.getItems(app);
		assertEquals("Auto", items[0]);
		assertEquals("Challenging (Raw)", DifficultyLevelChooser.getItemId(app, "Only raw"));
		assertEquals("Only raw", DifficultyLevelChooser.findItemById(app, "Challenging (Raw)"));
		assertNull(DifficultyLevelChooser.getItemId(app, "Nothing"));

		// Choosing by label stores the matching ID, here Challenging (Raw) for Only raw.
		DifficultyLevelChooser.setDefaultUserDifficultyLevel(app, service, service, "Only raw");
		assertEquals("Challenging (Raw)", service.getCurrentUserDifficultyLevel());

		AlertDialog dialog = (AlertDialog) DifficultyLevelChooser.createDialog(app, service, service);
		dialog.show();
		// Picking the Auto entry in the dialog sets the level to Normal.
		int auto = java.util.Arrays.asList(items).indexOf("Auto");
		org.robolectric.Shadows.shadowOf(dialog).clickOnItem(auto);
		assertEquals("Normal", service.getCurrentUserDifficultyLevel());
	}

	@Test
	public void statisticsDeriveFromRecordedTraining() throws Exception {
		BFBLibSingleton engine = BFBLibSingleton.getInstance();
		// No summary exists before any training is recorded.
		assertNull(engine.getTrainingGeneralSummary("Default", "SimpleHRV"));
		connectSimulation();
		AndroidHost.idle(2500);
		long seconds = service.getSecondsTrainedToday();
		// The simulation connects somewhere in connectSimulation's 3.5 s wait, so with 2.5 s more
		// the trained time is accepted anywhere from 2 to 4 seconds.
		assertTrue("seconds " + seconds, seconds >= 2 && seconds <= 4);
		BFBLibSingleton.TrainingGeneralSummary summary = engine.getCurrentUserTrainingGeneralSummary("SimpleHRV");
		assertNotNull(summary);
		// The simulation beats at about 65 bpm, accepted here within 5; on a first day the today
		// and total averages are equal.
		assertEquals(65, summary.HR_AvgToday, 5);
		assertEquals(summary.HR_AvgToday, summary.HR_AvgTotal, 1e-9);
		// backupDatabase returns 0 on success and writes Statistics.backup.txt in the documents
		// directory.
		assertEquals(0, engine.backupDatabase());
		assertTrue(new File(iFeelRegistration.GetDocumentsDirectory(), "Statistics.backup.txt").isFile());

		// Earlier days recorded on file count into the week and the total.
		service.disconnect();
		// After the teardown, the getInstance call below must take its figures from the file
		// written next.
		AndroidHost.tearDown();
		String yesterday = java.time.LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		String lastMonth = java.time.LocalDate.now().minusDays(30).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		// Each line holds a BASIC_ISO_DATE day, a user and the trained seconds, then four zero
		// fields. Yesterday's 1200 s is 20 minutes and counts toward this week. The 600 s thirty
		// days back is 10 minutes and only reaches the total: 20 + 10 = 30.
		Files.write(new File(iFeelRegistration.GetDocumentsDirectory(), "Statistics.txt").toPath(),
				(yesterday + " Default 1200 0 0 0 0\n" + lastMonth + " Default 600 0 0 0 0\n").getBytes("UTF-8"));
		engine = BFBLibSingleton.getInstance();
		assertEquals(0, engine.getMinutesTrainedToday());
		assertEquals(20, engine.getMinutesTrainedThisWeek());
		assertEquals(30, engine.getMinutesTrainedTotal());
		// Day thresholds are in minutes. Yesterday's 20 meets 15, so one day counts this week.
		// Both 20 and 10 meet 10, so a day exactly at the threshold counts as completed, giving 2
		// days in total.
		assertEquals(1, engine.getDaysCompletedWeek(15));
		assertEquals(2, engine.getDaysCompletedTotal(10));
	}

	@Test
	public void sessionStorageBroadcastsReachTheAppAsToasts() {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh service reports storage as mounted and writable.
		Intent intent = service.getSessionStorageIntent();
		assertEquals(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED, intent.getAction());
		assertFalse(intent.getBooleanExtra(BFBLibControllerService.EXTRA_READONLY, true));

		// The system media broadcast comes back as the service's own unmounted action, which the
		// activity's check turns into a toast.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		AndroidHost.idle(10);
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED));
		PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(app, new Intent(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED));
		assertEquals(app.getString(R.string.bfblib_session_storage_unmounted), ShadowToast.getTextOfLatestToast());

		// The media extra read-only carries over to EXTRA_READONLY, which selects the read-only
		// toast.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")).putExtra("read-only", true));
		AndroidHost.idle(10);
		assertTrue(broadcasts.contains(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED));
		PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(app,
				new Intent(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED).putExtra(BFBLibControllerService.EXTRA_READONLY, true));
		assertEquals(app.getString(R.string.bfblib_session_storage_mounted_readonly), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutADocumentsFolderTheServiceStillStops() throws Exception {
		// External storage points at a plain file and the found flag is cleared, so there is no
		// documents folder; onBind then returns null and destroy must still run.
		File notAFolder = File.createTempFile("storage", null);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
		AndroidHost.setStatic(com.dornelia.common.registration.iFeelRegistration.class, "foundDocumentsDirectory", false);
		org.robolectric.android.controller.ServiceController<BFBLibControllerService> stranded = org.robolectric.Robolectric.buildService(BFBLibControllerService.class).create();
		assertNull(stranded.get().onBind(new Intent()));
		stranded.destroy();
		notAFolder.delete();
	}

	@Test
	public void clientBindsTheServiceForAnotherComponent() {
		// The client binds by itself: getService is null until the idle delivers the connection,
		// and null again after onServiceDisconnected.
		BFBLibControllerServiceClient client = new BFBLibControllerServiceClient(RuntimeEnvironment.getApplication());
		assertNull(client.getService());
		AndroidHost.idle(10);
		assertEquals(service, client.getService());
		client.onServiceDisconnected(null);
		assertNull(client.getService());
	}
}
