/*
 * Robolectric tests of the overlay service: its foreground notification and session record, the
 * pacer and grey-out windows it adds through the WindowManager, its dialogs, its sound and volume
 * handling, the HRV alert and not-always-shown pacer driven by reward readings, the settings file
 * and phone calls. start creates the service through AndroidHost, delivers one start command and
 * waits 100 ms, and windows and window read the shadow window manager's current views. Readings
 * come either from the controller's simulation, connected by connectSimulation, or from a
 * DeviceFeed of beats for a user whose feedback is the low-frequency reward. Several checks read
 * private fields by reflection, so renaming those fields breaks the tests.
 */
package com.dornelia.android.bfb.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.dornelia.android.overlay.widget.PacerView;
import com.dornelia.android.widget.FeedbackBackgroundView;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.registration.iFeelRegistration;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerServiceTest {

	private Application app;
	private BFBLibControllerService controller;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		app = RuntimeEnvironment.getApplication();
		controller = AndroidHost.bindControllerService();
	}

	@After
	public void tearDown() {
		AndroidHost.tearDown();
	}

	static Intent defaultIntent(Context context) {
		// The defaults the launcher is expected to pass: an always-shown pacer with grey-out on.
		return new Intent(context, OverlayManagerService.class)
				.putExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, new OverlayManagerService.AlwaysShownPacerSettings())
				.putExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
	}

	private OverlayManagerService start(Intent intent) {
		OverlayManagerService service = AndroidHost.service(OverlayManagerService.class, intent);
		// Calls onStartCommand directly with start id 1, so each test decides when a start is
		// delivered.
		service.onStartCommand(intent, 0, 1);
		AndroidHost.idle(100);
		return service;
	}

	static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Copied so a caller keeps a stable list while the service adds or removes windows.
		return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
	}

	/**
	 * Returns the first window view of the given type, or null when none is shown; this is how the
	 * pacer and grey-out windows are told apart.
	 */
	public static <T> T window(Class<T> type) {
		for (View view : windows()) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	static Notification shownNotification() {
		// The overlay's notification is looked up under id 1.
		return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void startGoesForegroundStartsASessionAndShowsPacerAndGreyOut() throws Exception {
		OverlayManagerService service = start(defaultIntent(app));

		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Notification notification = shownNotification();
		assertEquals(app.getString(com.dornelia.MobileOverlays.R.string.overlay_app_notification_title),
				shadowOf(notification).getContentTitle().toString());
		// A single Scan action opens the scanner with one intent to stop the overlay when the
		// scanner starts and one to restart it when the scanner stops.
		assertEquals(1, notification.actions.length);
		assertEquals("Scan", notification.actions[0].title.toString());
		Intent scanner = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals(PulseMeterScannerActivity.class.getName(), scanner.getComponent().getClassName());
		assertNotNull(scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT));
		Intent restart = scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT);
		assertTrue(restart.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false));

		File sessions = new File(iFeelRegistration.GetDocumentsDirectory(), "Mobile Games");
		// Starting writes one session file in the Mobile Games documents folder.
		assertEquals(1, sessions.listFiles().length);
		assertNotNull(window(PacerView.class));
		assertNotNull(window(FeedbackBackgroundView.class));
		// Two windows in all: the pacer and the grey-out background.
		assertEquals(2, windows().size());

		// A second start request keeps one of each update loop.
		service.onStartCommand(defaultIntent(app), 0, 2);
		AndroidHost.idle(100);
		android.os.Handler handler = (android.os.Handler) field(service, "handler");
		// If a second start posted the update messages again there would be two of each in the
		// queue.
		assertEquals(1, pending(handler, OverlayManagerService.Handler.MESSAGE_UPDATE_MEASUREMENT_READOUTS));
		assertEquals(1, pending(handler, OverlayManagerService.Handler.MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE));
	}

	/** The handler's messages of this kind waiting in the main looper's queue. */
	private static int pending(android.os.Handler handler, int what) {
		int count = 0;
		// Walks the queue's private linked list from mMessages along each message's next field, so
		// only messages not yet delivered are counted.
		for (android.os.Message message = (android.os.Message) field(android.os.Looper.getMainLooper().getQueue(), "mMessages"); message != null;
				message = (android.os.Message) field(message, "next")) {
			if (message.getTarget() == handler && message.what == what) {
				count++;
			}
		}
		return count;
	}

	private static void draw(View view) {
		// A 220 by 64 bitmap, the same size the placed pacer gets below.
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(220, 64, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pacerWindowReturnsToItsBaseHeightAndDrawsWithinItsBounds() {
		start(defaultIntent(app));
		PacerView pacer = window(PacerView.class);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) pacer.getLayoutParams();
		int base = pacer.getDefaultViewHeight();
		pacer.showHRGraph();
		AndroidHost.idle(10);
		draw(pacer);
		// Showing the HR graph and drawing raises the window height above the base; hiding the
		// graph and bottom text brings it back to exactly the base.
		assertTrue(params.height > base);
		pacer.hideHRGraph();
		pacer.hideBottomText();
		AndroidHost.idle(10);
		draw(pacer);
		assertEquals(base, params.height);

		// Placed inside a parent away from its corner, the pacer still draws in its own bounds.
		android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
		com.dornelia.android.widget.PacerView placed = new com.dornelia.android.widget.PacerView(app);
		parent.addView(placed);
		// The layout from (100, 50) to (320, 114) is 220 by 64, so the HR circle, kept in local
		// coordinates, must fit inside (0, 0) to (220, 64) and not sit at the parent's offset.
		placed.layout(100, 50, 320, 114);
		android.graphics.Rect circle = (android.graphics.Rect) field(placed, "mHRCircleRect");
		assertTrue(circle.toString(), new android.graphics.Rect(0, 0, 220, 64).contains(circle));
	}

	private static Object field(Object target, String name) {
		return AndroidHost.field(target, name);
	}

	private static Intent intent(Context context, android.os.Parcelable pacer, boolean greyOut, android.os.Parcelable alert) {
		// Grey-out is always set, while a null pacer or alert leaves its extra out so the service
		// runs without that option.
		Intent intent = new Intent(context, OverlayManagerService.class).putExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, greyOut);
		if (pacer != null) {
			intent.putExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, pacer);
		}
		if (alert != null) {
			intent.putExtra(OverlayManagerService.CONFIGURATION_OPTION_HRVALERT_SETTINGS, alert);
		}
		return intent;
	}

	private void connectSimulation() {
		assertTrue(controller.startSimulation());
		// The simulation is expected to connect within 2600 ms.
		AndroidHost.idle(2600);
		assertTrue(controller.isConnectedToDevice());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down time and event time are both now, and meta state is 0.
		android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pacerWindowShowsReadingsAndKeepsItsDraggedPosition() {
		connectSimulation();
		OverlayManagerService service = start(defaultIntent(app));
		AndroidHost.idle(1000);
		PacerView pacer = window(PacerView.class);
		// Once readings flow, the pacer's message starts with "breathe " and its HR graph has
		// data.
		assertTrue(((String) field(pacer, "mErrorMessage")).startsWith("breathe "));
		assertTrue((Integer) field(pacer, "mHrDataIndex") > 0);

		BFBLibControllerService.PauseHandle pause = controller.acquirePause();
		AndroidHost.idle(200);
		// The pause freezes the readings so they can be compared with what the pacer last showed,
		// scaled by 100 and rounded: 0.734 shows as 73.
		long reward = Math.round(controller.getScalarMeasurementReading("WDSIMPLEHRV", false) * 100);
		long raw = Math.round(controller.getScalarMeasurementReading("WDSIMPLEHRVRAW", false) * 100);
		assertEquals(Long.toString(reward), field(pacer, "mText"));
		assertEquals(Long.toString(raw), field(pacer, "mTextHRVRaw"));
		pause.close();

		controller.disconnect();
		AndroidHost.idle(1100);
		// After the disconnect the pacer shows the stop message in red within 1100 ms.
		assertEquals("Simulation stopped", field(pacer, "mErrorMessage"));
		assertEquals(android.graphics.Color.RED, ((android.graphics.Paint) field(pacer, "mErrorMessagePaint")).getColor());

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) pacer.getLayoutParams();
		int x = params.x;
		touch(pacer, android.view.MotionEvent.ACTION_DOWN, 100, 100);
		touch(pacer, android.view.MotionEvent.ACTION_MOVE, 60, 140);
		touch(pacer, android.view.MotionEvent.ACTION_UP, 60, 140);
		// Dragging from (100, 100) to (60, 140) moves by -40 in x and +40 in y; y ends at 40, so
		// it started at 0.
		assertEquals(x - 40, params.x);
		assertEquals(40, params.y);
		// The position is stored in the OverlayManagerService preferences under pacerView.x and
		// pacerView.y.
		android.content.SharedPreferences saved = app.getSharedPreferences("OverlayManagerService", 0);
		assertEquals(x - 40, saved.getInt("pacerView.x", -1));
		assertEquals(40, saved.getInt("pacerView.y", -1));

		AndroidHost.tearDown();
		// A fresh host and service start must place the pacer at those saved values.
		AndroidHost.setUp();
		AndroidHost.bindControllerService();
		start(defaultIntent(app));
		WindowManager.LayoutParams reopened = (WindowManager.LayoutParams) window(PacerView.class).getLayoutParams();
		assertEquals(x - 40, reopened.x);
		assertEquals(40, reopened.y);
	}

	@Test
	public void greyOutFollowsTheRewardAndItsFadeSetting() {
		// FadeToGray set to 1 turns the grey overlay on.
		com.dornelia.common.io.OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile("FadeToGray", "1");
		connectSimulation();
		OverlayManagerService service = start(intent(app, null, true, null));
		assertNull(window(PacerView.class));
		FeedbackBackgroundView overlay = window(FeedbackBackgroundView.class);
		assertTrue((Boolean) field(overlay, "mUseGreyOverlay"));
		AndroidHost.idle(1000);
		float percentage = (Float) field(overlay, "mFeedbackColorPercentage");
		// The feedback colour percentage follows the reward and stays within 0.03 inclusive to 1
		// exclusive.
		assertTrue("percentage " + percentage, percentage >= 0.03f && percentage < 1f);

		// Turning FadeToGray off by broadcast drops the grey overlay and leaves the background
		// fully transparent.
		app.sendBroadcast(new Intent(OverlayManagerService.ACTION_CHECK_VISUAL_SETTINGS).putExtra("FadeToGray", false));
		AndroidHost.idle(100);
		assertFalse((Boolean) field(overlay, "mUseGreyOverlay"));
		assertEquals(0, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getAlpha());

		controller.disconnect();
		AndroidHost.idle(1100);
		assertEquals("Simulation stopped", field(overlay, "mErrorMessage"));
	}

	@Test
	public void pacerOptionsSetSoundsAndVisualsShowTheCoachAndExit() throws Exception {
		// A legend-only coach came first in this process; the full coach has more pages.
		new PacerView(app).enableCoach(true);
		OverlayManagerService service = start(defaultIntent(app));
		PacerView pacer = window(PacerView.class);

		// A frame of the pacer shows the first coach page, unless the camera instructions show.
		draw(pacer);
		android.app.AlertDialog coach = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Coach", shadowOf(coach).getTitle().toString());
		coach.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

		// Holding for 700 ms counts as a long press, which opens the exit dialog.
		touch(pacer, android.view.MotionEvent.ACTION_DOWN, 50, 20);
		AndroidHost.idle(700);
		touch(pacer, android.view.MotionEvent.ACTION_UP, 50, 20);
		android.app.AlertDialog exit = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit iFeel Overlay", shadowOf(exit).getTitle().toString());

		exit.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		AndroidHost.idle(10);
		android.app.AlertDialog options = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Options", shadowOf(options).getTitle().toString());
		options.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		android.app.AlertDialog sounds = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the sounds list turns pacer sounds on and saves 1 as OverlaySoundIndex.
		shadowOf(sounds).clickOnItem(1);
		AndroidHost.idle(10);
		OverlayManagerService.Handler handler = (OverlayManagerService.Handler) field(service, "handler");
		assertTrue(handler.usePacerSounds);
		assertEquals("1", com.dornelia.common.io.OneLineTextFile.ReadTextFromiFeelPrefsFile("OverlaySoundIndex"));

		// Showing the same exit dialog again leads to the other option screens without building a
		// new dialog.
		exit.show();
		exit.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		AndroidHost.idle(10);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle(10);
		// Item 0 of the visuals list stores FadeToGray as 1.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AndroidHost.idle(10);
		assertEquals("1", com.dornelia.common.io.OneLineTextFile.ReadTextFromiFeelPrefsFile("FadeToGray"));

		exit.show();
		exit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		// Confirming the exit stops the service, removes both windows and kills the process.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(window(PacerView.class));
		assertNull(window(FeedbackBackgroundView.class));
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void audioOptionsStepTheVolumeOrPlayThePacerSounds() {
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 10 is the baseline that sound index 0 scales and index 1 restores.
		audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 10, 0);
		connectSimulation();
		AndroidHost.idle(3000);
		OverlayManagerService service = start(defaultIntent(app));
		OverlayManagerService.Handler handler = (OverlayManagerService.Handler) field(service, "handler");

		app.sendBroadcast(new Intent(OverlayManagerService.ACTION_CHECK_AUDIO_MANAGER).putExtra("OverlaySoundIndex", 0));
		AndroidHost.idle(500);
		BFBLibControllerService.PauseHandle pause = controller.acquirePause();
		AndroidHost.idle(200);
		double reward = controller.getScalarMeasurementReading("WDSIMPLEHRV", false);
		// Index 0 sets the volume to 10 times the reward cut down to tenths: a reward of 0.47
		// gives (int)(10 * 0.47) = 4, then 4 / 10f = 0.4, so volume 4.
		assertEquals((int) (10 * ((int) (10 * (float) reward) / 10f)), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		pause.close();

		app.sendBroadcast(new Intent(OverlayManagerService.ACTION_CHECK_AUDIO_MANAGER).putExtra("OverlaySoundIndex", 1));
		AndroidHost.idle(100);
		// Index 1 puts the volume back to 10 and plays the breathe-in and breathe-out sounds.
		assertEquals(10, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		boolean inPlayed = false;
		boolean outPlayed = false;
		// Polls up to 120 times 100 ms, 12 s in all, until each sound has been seen playing at
		// least once.
		for (int i = 0; i < 120 && !(inPlayed && outPlayed); i++) {
			AndroidHost.idle(100);
			inPlayed |= handler.soundBreatheIn.isPlaying();
			outPlayed |= handler.soundBreatheOut.isPlaying();
		}
		assertTrue(inPlayed && outPlayed);
	}

	/** Beats that give a full simple reward (1.0) but a low-frequency reward of about 0.73. */
	private static void beats(com.dornelia.testing.DeviceFeed feed) {
		for (int i = 0; i < 15; i++) {
			feed.beats(0.9);
		}
		feed.beats(1.05);
	}

	/** A user whose feedback is "HRV" (the low-frequency reward), with a strap reporting beats. */
	private com.dornelia.testing.DeviceFeed hrvUserWithAStrap() {
		controller.loadUser("Default");
		controller.setUserFeedback("Default", "HRV");
		com.dornelia.testing.DeviceFeed feed = new com.dornelia.testing.DeviceFeed(controller);
		beats(feed);
		return feed;
	}

	/**
	 * The HRV user with an alert below 0.9 for alertMillis and a not-always-shown pacer that leaves
	 * after the reward stays above 0.8 for pacerMillis, started without grey-out.
	 */
	private com.dornelia.testing.DeviceFeed hrvUserStartedWithAlertAndPacer(long alertMillis, long pacerMillis) {
		com.dornelia.testing.DeviceFeed feed = hrvUserWithAStrap();
		OverlayManagerService.HRVAlertSettings alert = new OverlayManagerService.HRVAlertSettings()
				.setHRVLowerThreshold(0.9f).setHRVLowerThresholdDurationMillis(alertMillis);
		OverlayManagerService.NotAlwaysShownPacerSettings pacer = new OverlayManagerService.NotAlwaysShownPacerSettings()
				.setHRVUpperThreshold(0.8f).setHRVUpperThresholdDurationMillis(pacerMillis).setMaxTimeMillisToRemainShown(60000);
		start(intent(app, pacer, false, alert));
		return feed;
	}

	/** Feeds the user's beats until the overlay starts an activity (its HRV alert); null if none came in the given tries. */
	private Intent beatsUntilAnActivityStarts(com.dornelia.testing.DeviceFeed feed, int tries) {
		Intent started = null;
		// Each try adds another 16 beats and waits 100 ms before checking the started-activity
		// queue.
		for (int i = 0; i < tries && started == null; i++) {
			beats(feed);
			AndroidHost.idle(100);
			started = shadowOf(app).getNextStartedActivity();
		}
		return started;
	}

	/** Feeds the user's beats until the pacer window shows, or the given tries are spent. */
	private void beatsUntilThePacerShows(com.dornelia.testing.DeviceFeed feed, int tries) {
		for (int i = 0; i < tries && window(PacerView.class) == null; i++) {
			beats(feed);
			AndroidHost.idle(100);
		}
	}

	@Test
	public void hrvAlertWatchesTheUsersRewardAndBringsTheOverlayBack() {
		com.dornelia.testing.DeviceFeed feed = hrvUserWithAStrap();
		OverlayManagerService.HRVAlertSettings alert = new OverlayManagerService.HRVAlertSettings()
				.setHRVLowerThreshold(0.9f).setHRVLowerThresholdDurationMillis(300).setAlertRepeatIntervalMillis(2000);
		start(intent(app, new OverlayManagerService.AlwaysShownPacerSettings(), true, alert));
		PacerView pacer = window(PacerView.class);
		int baseHeight = pacer.getLayoutParams().height;
		// A layout pass enlarges the pacer for its bottom text and HR graph.
		pacer.measure(0, 0);
		pacer.layout(0, 0, 220, baseHeight);
		assertTrue(pacer.getLayoutParams().height > baseHeight);

		// The low-frequency reward of about 0.73 stays below the 0.9 threshold, so the alert fires
		// once 300 ms have passed.
		Intent started = beatsUntilAnActivityStarts(feed, 20);
		assertNotNull("no HRV alert", started);
		assertEquals(HRVAlertActivity.class.getName(), started.getComponent().getClassName());
		// While the alert is up the grey-out window is removed.
		assertNull(window(FeedbackBackgroundView.class));

		org.robolectric.android.controller.ActivityController<HRVAlertActivity> alertActivity =
				org.robolectric.Robolectric.buildActivity(HRVAlertActivity.class, started).setup();
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(com.dornelia.MobileOverlays.R.string.overlay_app_dialog_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		// The positive button opens the configuration activity; the negative one finishes the
		// alert and brings the overlay back.
		assertEquals(OverlayManagerServiceConfigurationActivity.class.getName(),
				shadowOf(alertActivity.get()).getNextStartedActivity().getComponent().getClassName());
		dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle(10);
		assertTrue(alertActivity.get().isFinishing());
		assertNotNull(window(FeedbackBackgroundView.class));
		// The recreated pacer has its base height again, not the enlarged one.
		assertEquals(baseHeight, window(PacerView.class).getLayoutParams().height);

		// With a 2000 ms repeat interval, a second alert comes within 30 more tries.
		started = beatsUntilAnActivityStarts(feed, 30);
		assertNotNull("no repeated HRV alert", started);
	}

	@Test
	public void notAlwaysShownPacerComesWithTheAlertAndGoesWhenTheRewardRecovers() {
		com.dornelia.testing.DeviceFeed feed = hrvUserStartedWithAlertAndPacer(300, 300);
		// A not-always-shown pacer is absent until the alert condition brings it in.
		assertNull(window(PacerView.class));
		beatsUntilThePacerShows(feed, 20);
		assertNotNull(window(PacerView.class));

		// The low-frequency reward (about 0.73) stays below 0.8, so the pacer stays ...
		for (int i = 0; i < 6; i++) {
			beats(feed);
			AndroidHost.idle(100);
		}
		assertNotNull(window(PacerView.class));
		// ... until even beats lift it above 0.8 for long enough.
		for (int i = 0; i < 10; i++) {
			// Each round of alternating 0.8 and 1.0 beats pushes the reward above 0.8; keeping it
			// there past 300 ms removes the pacer.
			feed.beats(0.8, 1.0, 0.8, 1.0);
			AndroidHost.idle(100);
		}
		assertNull(window(PacerView.class));
	}

	@Test
	public void gapsInReadingsPauseTheAlertsAndThePacersTimers() {
		com.dornelia.testing.DeviceFeed feed = hrvUserStartedWithAlertAndPacer(1500, 1000);
		AndroidHost.idle(400);
		BFBLibControllerService.PauseHandle pause = controller.acquirePause();
		// 400 ms of readings plus a 2000 ms gap exceed the 1500 ms alert duration, yet no pacer
		// appears, so the gap paused the alert's timer.
		AndroidHost.idle(2000);
		assertNull("alert during a gap in readings", window(PacerView.class));
		pause.close();
		beatsUntilThePacerShows(feed, 30);
		assertNotNull(window(PacerView.class));

		// The reward rises above the pacer's 0.8, then its readings stop for longer than its 1000 ms.
		for (int i = 0; i < 100 && controller.getScalarMeasurementReading("WDHRVLFP", true) < 0.8; i++) {
			feed.beats(0.8, 1.0);
			AndroidHost.idle(10);
		}
		// Up to 100 rounds of 10 ms lifted WDHRVLFP to 0.8 or more; the 1500 ms gap that follows
		// exceeds the pacer's 1000 ms, yet the pacer must stay.
		pause = controller.acquirePause();
		AndroidHost.idle(1500);
		assertNotNull("pacer removed during a gap in readings", window(PacerView.class));
		pause.close();
	}

	@Test
	public void pacerRecreatedAfterTheAlertShowsTheHRGraphAgain() {
		com.dornelia.testing.DeviceFeed feed = hrvUserWithAStrap();
		OverlayManagerService.HRVAlertSettings alert = new OverlayManagerService.HRVAlertSettings()
				.setHRVLowerThreshold(0.9f).setHRVLowerThresholdDurationMillis(300);
		start(intent(app, new OverlayManagerService.AlwaysShownPacerSettings(), true, alert));
		// The always-shown pacer starts with its HR graph visible, and the recreated one must keep
		// it.
		assertEquals(true, field(window(PacerView.class), "mHrGraphVisible"));
		Intent started = beatsUntilAnActivityStarts(feed, 20);
		org.robolectric.Robolectric.buildActivity(HRVAlertActivity.class, started).setup();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle(10);
		assertNotNull(window(FeedbackBackgroundView.class));
		assertEquals(true, field(window(PacerView.class), "mHrGraphVisible"));
	}

	@Test
	public void settingsFileLaunchesTheNamedAppOnceAndNotesIt() throws Exception {
		// The settings file names this app's own package.
		java.nio.file.Files.write(new File(iFeelRegistration.GetRegistrationDirectory(), "OverlaySettings.txt").toPath(),
				app.getPackageName().getBytes("UTF-8"));
		start(defaultIntent(app));
		Intent launched = shadowOf(app).getNextStartedActivity();
		// Starting reads the file, launches the named package's launcher activity and deletes the
		// file so it takes effect only once.
		assertEquals(OverlayManagerServiceLauncherActivity.class.getName(), launched.getComponent().getClassName());
		assertFalse(new File(iFeelRegistration.GetRegistrationDirectory(), "OverlaySettings.txt").exists());
		controller.stopSession();
		File[] records = new File(iFeelRegistration.GetDocumentsDirectory(), "Mobile Games").listFiles();
		// Stopping the session writes a record that notes the launched package.
		assertTrue(new String(java.nio.file.Files.readAllBytes(records[0].toPath()), "UTF-8").contains(app.getPackageName()));
	}

	@Test
	public void phoneCallHidesEveryWindowUntilItEnds() {
		start(defaultIntent(app));
		assertEquals(2, windows().size());
		android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing removes both windows, and going idle brings both back.
		shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		AndroidHost.idle(10);
		assertTrue(windows().isEmpty());
		shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		AndroidHost.idle(10);
		assertEquals(2, windows().size());
	}
}
