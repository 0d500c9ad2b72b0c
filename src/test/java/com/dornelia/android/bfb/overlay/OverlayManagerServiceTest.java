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
		return new Intent(context, OverlayManagerService.class)
				.putExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, new OverlayManagerService.AlwaysShownPacerSettings())
				.putExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
	}

	private OverlayManagerService start(Intent intent) {
		OverlayManagerService service = AndroidHost.service(OverlayManagerService.class, intent);
		service.onStartCommand(intent, 0, 1);
		AndroidHost.idle(100);
		return service;
	}

	static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
	}

	static <T> T window(Class<T> type) {
		for (View view : windows()) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	static Notification shownNotification() {
		return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void startGoesForegroundStartsASessionAndShowsPacerAndGreyOut() throws Exception {
		OverlayManagerService service = start(defaultIntent(app));

		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Notification notification = shownNotification();
		assertEquals(app.getString(com.dornelia.MobileOverlays.R.string.overlay_app_notification_title),
				shadowOf(notification).getContentTitle().toString());
		assertEquals(1, notification.actions.length);
		assertEquals("Scan", notification.actions[0].title.toString());
		Intent scanner = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals(PulseMeterScannerActivity.class.getName(), scanner.getComponent().getClassName());
		assertNotNull(scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT));
		Intent restart = scanner.getParcelableExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT);
		assertTrue(restart.getBooleanExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, false));

		File sessions = new File(iFeelRegistration.GetDocumentsDirectory(), "Mobile Games");
		assertEquals(1, sessions.listFiles().length);
		assertNotNull(window(PacerView.class));
		assertNotNull(window(FeedbackBackgroundView.class));
		assertEquals(2, windows().size());
	}
}
