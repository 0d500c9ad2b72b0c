package com.dornelia.start;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.dornelia.android.bfb.overlay.OverlayManagerService;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.testing.AndroidHost;
import com.dornelia.testing.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric: the launcher activity, or the activity or service named by
 * -Dstart.target (the overlay service gets the launcher's default configuration), with the
 * heart-rate simulation connected first when -Dstart.simulation=true. Runs it for -Dstart.millis, then prints what the screen shows and saves PNGs
 * under target/start. Kept out of the test run; started with `mvn -q test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String target = System.getProperty("start.target", "com.dornelia.android.bfb.overlay.OverlayManagerServiceLauncherActivity");
		long millis = Long.getLong("start.millis", 3000L);
		AndroidHost.setUp();
		if (Boolean.getBoolean("start.simulation")) {
			// A pulse meter to feed the app: the service's own heart-rate simulation.
			BFBLibControllerService controller = AndroidHost.bindControllerService();
			controller.startSimulation();
		}
		Class<?> type = Class.forName(target);
		Activity activity = null;
		if (Activity.class.isAssignableFrom(type)) {
			activity = Robolectric.buildActivity((Class<? extends Activity>) type).setup().get();
		} else {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			if (type == OverlayManagerService.class) {
				// The launcher's default configuration: the pacer always shown, other apps greyed out.
				intent.putExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS, new OverlayManagerService.AlwaysShownPacerSettings())
						.putExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
			}
			AndroidHost.service((Class<? extends Service>) type, intent).onStartCommand(intent, 0, 1);
		}
		for (long t = 0; t < millis; t += 250) {
			AndroidHost.idle(250);
			AndroidHost.startPendingServices();
		}
		Screen.report(activity, new File("target/start"), System.out);
		AndroidHost.tearDown();
	}
}
