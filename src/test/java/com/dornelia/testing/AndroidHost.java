package com.dornelia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.dornelia.android.bfb.overlay.OverlayManagerService;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.BFBLibSingleton;
import com.dornelia.common.registration.iFeelRegistration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part where Robolectric does not: mounted storage, the app's own services created
 * when bound or started, and fresh static state for each run.
 */
public final class AndroidHost {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

	/** The start requests that startPendingServices handled. */
	public static final List<Intent> startedServices = new ArrayList<>();

	private AndroidHost() {
	}

	/** Mounted storage, fresh static state, and BFBLibControllerService ready to be bound. */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services.clear();
		startedServices.clear();
		BFBLibSingleton.reset();
		setStatic(iFeelRegistration.class, "foundDocumentsDirectory", false);
		setStatic(iFeelRegistration.class, "researchModeSet", false);
		setStatic(iFeelRegistration.class, "RESEARCH_MODE", false);
		setStatic(iFeelRegistration.class, "isCameraUnlocked", null);
		setStatic(iFeelRegistration.class, "isDorneLiaVersion", null);
		setStatic(iFeelRegistration.class, "stayAliveOnce", false);
		// A process-wide singleton: each test starts a new application, with no receivers left.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(com.dornelia.android.widget.Coach.class, "mCoachDialogShownOnce", null);
		iFeelRegistration.registrationPath = "";
		iFeelRegistration.prefsPath = "";
		// The app's raw sounds are short tones; Robolectric's media player needs their length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		bindable(BFBLibControllerService.class);
	}

	/** Creates the service now, as Android would when it is first bound, and offers its binder to bindService. */
	public static <T extends Service> T bindable(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		T service = service(serviceClass, null);
		Intent intent = new Intent(app, serviceClass);
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
		return service;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass, Intent intent) {
		ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			services.put(serviceClass, controller);
		}
		return controller.get();
	}

	/** Starts the app's own services whose start requests are pending; others stay recorded. */
	public static void startPendingServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startedServices.add(intent);
			ComponentName component = intent.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				continue;
			}
			Class<? extends Service> serviceClass =
					component.getClassName().equals(OverlayManagerService.class.getName()) ? OverlayManagerService.class : BFBLibControllerService.class;
			service(serviceClass, intent).onStartCommand(intent, 0, 1);
		}
	}

	/** Binds BFBLibControllerService from the application, as the app's components do, and returns it once connected. */
	public static BFBLibControllerService bindControllerService() {
		Application app = RuntimeEnvironment.getApplication();
		final BFBLibControllerService[] bound = new BFBLibControllerService[1];
		app.bindService(new Intent(app, BFBLibControllerService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((BFBLibControllerService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				bound[0] = null;
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return bound[0];
	}

	/** Records the actions of the service's local broadcasts. */
	public static List<String> recordLocalBroadcasts(Context context) {
		final List<String> actions = java.util.Collections.synchronizedList(new ArrayList<String>());
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BFBLibControllerService.ACTION_CONNECTED, BFBLibControllerService.ACTION_DISCONNECTED,
				BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA, BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED,
				BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		return actions;
	}

	/** Destroys the services created here, as Android does when the app ends. */
	public static void tearDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				// Already destroyed by the app.
			}
		}
		services.clear();
		BFBLibSingleton.reset();
	}

	/** Waits in steps of 50 ms, at most the given number, for the service's SpO2 reading to reach the expected value. */
	public static void assertSpo2(BFBLibControllerService service, double expected, int steps) {
		Double spo2 = null;
		for (int i = 0; i < steps && (spo2 == null || spo2 != expected); i++) {
			idle(50);
			spo2 = service.getScalarMeasurementReading("SPO2", false);
		}
		org.junit.Assert.assertEquals(expected, spo2, 0);
	}

	/**
	 * Runs the main looper for the given time, keeping its clock in step with the real time in
	 * which the app's worker threads and the native engine run.
	 */
	public static void idle(long millis) {
		long start = System.currentTimeMillis();
		long advanced = 0;
		while (advanced < millis) {
			long step = Math.min(System.currentTimeMillis() - start, millis) - advanced;
			if (step > 0) {
				ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
				advanced += step;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			staticField(type, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object getStatic(Class<?> type, String name) {
		try {
			return staticField(type, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static void setField(Object target, String name, Object value) {
		try {
			declaredField(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object field(Object target, String name) {
		try {
			return declaredField(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field declaredField(Object target, String name) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// Look in the superclass.
			}
		}
		throw new IllegalArgumentException(name);
	}


	/** The messages sent to Unity's game objects, as "gameObject method message". */
	public static java.util.List<String> unityMessages() {
		java.util.List<String> messages = new java.util.ArrayList<>();
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
