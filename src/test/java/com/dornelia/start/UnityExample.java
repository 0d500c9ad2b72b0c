package com.dornelia.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;

import com.dornelia.android.bfb.overlay.OverlayManagerService;
import com.dornelia.android.bfb.overlay.OverlayManagerServiceConfigurationActivity;
import com.dornelia.android.unityplugin.UnityPlayerNativeActivity;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.testing.AndroidHost;
import com.dornelia.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Arrays;

/**
 * Plays the Unity scripts' part: starts each plug-in activity as Unity's player would and calls
 * its public methods in a game's order, printing what the app shows and saving PNGs under
 * target/unity. Kept out of the test run; started with `mvn -q test -Dtest=UnityExample`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {

	@Test
	public void playAGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.setUp();
		// The user allows storage, drawing over other apps, the camera and location.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowSettings.setCanDrawOverlays(true);

		System.out.println("== Training game: UnityPlayerNativeActivity");
		UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		game.initialize();
		AndroidHost.idle(500);
		// No saved device: the app opened its scanner; the user picks the heart-rate simulation.
		BFBLibControllerService service = AndroidHost.bindControllerService();
		service.startSimulation();
		AndroidHost.idle(3000);
		System.out.println("Difficulty levels: " + Arrays.toString(game.getDifficultyLevels()));
		game.setDefaultUserDifficultyLevel(game.getDifficultyLevels()[0]);
		System.out.println("Level id: " + game.getDifficultyLevelId(game.getDifficultyLevels()[0]));
		System.out.println("startSession: " + game.startSession("Unity Game", "Level 1"));
		game.showBreathPacerOverlay(new Rect(0, 0, 480, 400));
		AndroidHost.idle(4000);
		Screen.report(game, new File("target/unity/game"), System.out);
		game.hideBreathPacerOverlay();
		AndroidHost.idle(100);
		System.out.println("stopSession: " + game.stopSession());
		game.disconnectServiceFromDevice();
		AndroidHost.tearDown();

		System.out.println("== Overlay configuration: OverlayManagerServiceConfigurationActivity");
		org.robolectric.shadows.ShadowToast.reset();
		AndroidHost.setUp();
		BFBLibControllerService overlayService = AndroidHost.bindControllerService();
		overlayService.startSimulation();
		AndroidHost.idle(3000);
		OverlayManagerServiceConfigurationActivity configuration =
				Robolectric.buildActivity(OverlayManagerServiceConfigurationActivity.class).setup().get();
		configuration.setOption(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, new OverlayManagerService.AlwaysShownPacerSettings());
		configuration.setOption(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
		configuration.runOverlayManagerService();
		for (int i = 0; i < 12; i++) {
			AndroidHost.idle(250);
			AndroidHost.startPendingServices();
		}
		Screen.report(configuration, new File("target/unity/configuration"), System.out);
		configuration.disconnectServiceFromDevice();
		AndroidHost.tearDown();
	}
}
