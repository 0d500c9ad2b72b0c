package com.dornelia.android.bfb.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
		Robolectric.buildActivity(OverlayManagerServiceLauncherActivity.class).setup();
		AndroidHost.idle(100);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("iFeel Games Requires Activation", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
