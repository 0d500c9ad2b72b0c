/*
 * Runs as a foreground Android service that binds to BFBLibControllerService and, from the extras
 * of the latest start Intent, shows a draggable floating pacer window, a full-screen translucent
 * feedback overlay and repeated HRV alert activities. onCreate binds and registers the call-state
 * listener and control receivers. Once the binding connects, onServiceConnected moves to the
 * foreground and applies the stored start Intent, and each later onStartCommand stores and applies
 * a new one through handleMostRecentIntent. The shared handler object holds the bound service,
 * both views and the audio state, and its self-reposting messages poll measurements every 30 ms
 * and device status every second. A non-idle call state tears the views and loops down, and the
 * return to idle applies the stored Intent again.
 */
package com.dornelia.android.bfb.overlay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dornelia.MobileOverlays.R;
import com.dornelia.android.overlay.widget.PacerView;
import com.dornelia.android.widget.FeedbackBackgroundView;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.io.DefaultPrefs;
import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.common.registration.iFeelRegistration;
import com.dornelia.util.Smoother;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Android service that runs the extended system overlay components: a floating pacer widget, grey-out apps with low HRV, and an HRV alert.
 */
public final class OverlayManagerService extends Service
{
    /**
     * Broadcast action, sent by tapping the notification, that makes
     * pendingIntentBroadcastReceiver end the service and then kill the whole app process.
     */
    public static final String ACTION_STOP = "com.dornelia.android.bfb.overlay.OverlayManagerService.ACTION_STOP";
    /**
     * Broadcast action carrying an int extra "OverlaySoundIndex"; a missing or negative index is
     * ignored, otherwise it goes to applyOverlaySoundOptions, where 0 is audio feedback, 1 is
     * pacer sounds and anything else is no sound.
     */
    public static final String ACTION_CHECK_AUDIO_MANAGER = "com.dornelia.android.bfb.overlay.OverlayManagerService.ACTION_CHECK_AUDIO_MANAGER";
    /**
     * Broadcast action carrying a boolean extra "FadeToGray"; it reaches the screen overlay only
     * if that view exists at the time, and a missing extra counts as false.
     */
    public static final String ACTION_CHECK_VISUAL_SETTINGS = "com.dornelia.android.bfb.overlay.OverlayManagerService.ACTION_CHECK_VISUAL_SETTINGS";

    /**
     * Start Intent extra key whose Parcelable value picks the pacer mode in
     * handleMostRecentIntent: AlwaysShownPacerSettings keeps the pacer up,
     * NotAlwaysShownPacerSettings shows it only alongside an HRV alert, and a missing or
     * other-typed value removes it.
     */
    public static final String CONFIGURATION_OPTION_PACER_SETTINGS = "com.dornelia.android.bfb.overlay.OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS";
    /**
     * Boolean start Intent extra; true adds the full-screen feedback overlay, false or missing
     * removes it, and it is read again when an HRV alert is dismissed to put the overlay back.
     */
    public static final String CONFIGURATION_OPTION_GREY_OUT_APPS = "com.dornelia.android.bfb.overlay.OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS";
    /**
     * Start Intent extra key for an HRVAlertSettings value; a missing or other-typed value cancels
     * any running alert loop.
     */
    public static final String CONFIGURATION_OPTION_HRVALERT_SETTINGS = "com.dornelia.android.bfb.overlay.OverlayManagerService.CONFIGURATION_OPTION_HRVALERT_SETTINGS";

    /**
     * Carries no fields: writeToParcel writes nothing and the Parcel constructor reads nothing, so
     * the pair stays in step and only the object's type carries meaning.
     */
    public static final class AlwaysShownPacerSettings implements Parcelable
    {
        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {}

        public static final Parcelable.Creator<AlwaysShownPacerSettings> CREATOR = new Parcelable.Creator<AlwaysShownPacerSettings>()
        {
            public AlwaysShownPacerSettings createFromParcel(Parcel in)
            {
                return new AlwaysShownPacerSettings(in);
            }

            public AlwaysShownPacerSettings[] newArray(int size)
            {
                return new AlwaysShownPacerSettings[size];
            }
        };

        private AlwaysShownPacerSettings(Parcel in)
        {}

        public AlwaysShownPacerSettings()
        {}
    }

    /**
     * Settings for the pacer that appears with an HRV alert and removes itself;
     * NotAlwaysShownPacer reads these fields directly.
     */
    public static final class NotAlwaysShownPacerSettings implements Parcelable
    {
        /**
         * Reward reading that counts as high; NotAlwaysShownPacer compares with >=, so a reading
         * equal to it counts.
         */
        private float hrvUpperThreshold;
        /**
         * How long, not counting gaps with no reading, the reward must stay at or above the
         * threshold before the pacer is removed.
         */
        private long hrvUpperThresholdDurationMillis;
        /**
         * Time since the NotAlwaysShownPacer was created after which the pacer is removed whatever
         * the readings are.
         */
        private long maxTimeMillisToRemainShown;

        /**
         * Accepts 0 to 100 inclusive, throws otherwise, and returns this so setters can be
         * chained.
         */
        public NotAlwaysShownPacerSettings setHRVUpperThreshold(float newValue) throws IllegalArgumentException
        {
            if (newValue < 0.0f || newValue > 100.0f)
                throw new IllegalArgumentException("newValue is out of range");
            hrvUpperThreshold = newValue;
            return this;
        }

        /**
         * Zero is allowed and means the pacer goes on the first tick at or above the threshold,
         * since an elapsed time of 0 minus 0 paused is already >= 0.
         */
        public NotAlwaysShownPacerSettings setHRVUpperThresholdDurationMillis(long newValue) throws IllegalArgumentException
        {
            if (newValue < 0)
                throw new IllegalArgumentException("newValue must not be negative");
            hrvUpperThresholdDurationMillis = newValue;
            return this;
        }

        /**
         * Zero is allowed and removes the pacer on its first tick, because the elapsed time check
         * comes before any reading is taken.
         */
        public NotAlwaysShownPacerSettings setMaxTimeMillisToRemainShown(long newValue) throws IllegalArgumentException
        {
            if (newValue < 0)
                throw new IllegalArgumentException("newValue must not be negative");
            maxTimeMillisToRemainShown = newValue;
            return this;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Writes float, long, long; the private Parcel constructor reads in this same order, so
         * adding a field means changing both.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeFloat(hrvUpperThreshold);
            out.writeLong(hrvUpperThresholdDurationMillis);
            out.writeLong(maxTimeMillisToRemainShown);
        }

        public static final Parcelable.Creator<NotAlwaysShownPacerSettings> CREATOR = new Parcelable.Creator<NotAlwaysShownPacerSettings>()
        {
            public NotAlwaysShownPacerSettings createFromParcel(Parcel in)
            {
                return new NotAlwaysShownPacerSettings(in);
            }

            public NotAlwaysShownPacerSettings[] newArray(int size)
            {
                return new NotAlwaysShownPacerSettings[size];
            }
        };

        private NotAlwaysShownPacerSettings(Parcel in)
        {
            hrvUpperThreshold = in.readFloat();
            hrvUpperThresholdDurationMillis = in.readLong();
            maxTimeMillisToRemainShown = in.readLong();
        }

        /**
         * Defaults: threshold 0.7, 10 s at or above it, at most 60 s shown.
         */
        public NotAlwaysShownPacerSettings()
        {
            hrvUpperThreshold = 0.7f;
            hrvUpperThresholdDurationMillis = 10000;
            maxTimeMillisToRemainShown = 60000;
        }
    }

    /**
     * Settings for HRVAlert, with the same range checks, chaining setters and matching Parcel
     * order as NotAlwaysShownPacerSettings.
     */
    public static final class HRVAlertSettings implements Parcelable
    {
        /**
         * Reward reading below which time starts counting; the comparison is strict, so a reading
         * equal to it does not count.
         */
        private float hrvLowerThreshold;
        /**
         * Time below the threshold, excluding gaps with no reading, before the first alert of an
         * HRVAlert instance.
         */
        private long hrvLowerThresholdDurationMillis;
        /**
         * Time below the threshold before each alert after the first; the timer restarts after
         * every alert.
         */
        private long alertRepeatIntervalMillis;

        public HRVAlertSettings setHRVLowerThreshold(float newValue) throws IllegalArgumentException
        {
            if (newValue < 0.0f || newValue > 100.0f)
                throw new IllegalArgumentException("newValue is out of range");
            hrvLowerThreshold = newValue;
            return this;
        }

        public HRVAlertSettings setHRVLowerThresholdDurationMillis(long newValue) throws IllegalArgumentException
        {
            if (newValue < 0)
                throw new IllegalArgumentException("newValue must not be negative");
            hrvLowerThresholdDurationMillis = newValue;
            return this;
        }

        public HRVAlertSettings setAlertRepeatIntervalMillis(long newValue) throws IllegalArgumentException
        {
            if (newValue < 0)
                throw new IllegalArgumentException("newValue must not be negative");
            alertRepeatIntervalMillis = newValue;
            return this;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Order float, long, long must match the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeFloat(hrvLowerThreshold);
            out.writeLong(hrvLowerThresholdDurationMillis);
            out.writeLong(alertRepeatIntervalMillis);
        }

        public static final Parcelable.Creator<HRVAlertSettings> CREATOR = new Parcelable.Creator<HRVAlertSettings>()
        {
            public HRVAlertSettings createFromParcel(Parcel in)
            {
                return new HRVAlertSettings(in);
            }

            public HRVAlertSettings[] newArray(int size)
            {
                return new HRVAlertSettings[size];
            }
        };

        private HRVAlertSettings(Parcel in)
        {
            hrvLowerThreshold = in.readFloat();
            hrvLowerThresholdDurationMillis = in.readLong();
            alertRepeatIntervalMillis = in.readLong();
        }

        /**
         * Defaults: with threshold 0 only a negative reading starts the timer, the first alert
         * then comes on the first such tick, and later ones need 15 s.
         */
        public HRVAlertSettings()
        {
            hrvLowerThreshold = 0.0f;
            hrvLowerThresholdDurationMillis = 0;
            alertRepeatIntervalMillis = 15000;
        }
    }

    /**
     * BroadcastReceiver used to receive notifications about the status of the BFBLibControllerService this class is bound to.
     */
    private final BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver()
    {
        // Refreshes the foreground notification on connect and disconnect, because its Scan action
        // depends on connection state; on a disconnect that leaves the service started but not
        // connecting, it also opens the scanner activity unless a phone call is ringing or active.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action) || BFBLibControllerService.ACTION_CONNECTED.equals(action))
            {
                Log.d(TAG, "Updating notification");
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.notify(NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND, OverlayManagerService.this.getNewNotification());
            }

            if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action) && notificationNeedsScanButton())
            {
                // Defaults to idle so a failed call-state query still lets the scanner open.
                int callState = TelephonyManager.CALL_STATE_IDLE;
                try
                {
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    callState = manager.getCallState();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "", e);
                }

                if (callState == TelephonyManager.CALL_STATE_IDLE)
                {
                    // Carries only the component, while the copy built next keeps every extra of
                    // the latest start Intent; the scanner activity receives both.
                    Intent stopStartServiceIntent = new Intent();
                    stopStartServiceIntent.setComponent(new ComponentName(OverlayManagerService.this, OverlayManagerService.class));
                    Intent startStopServiceIntent = new Intent(OverlayManagerService.this.mostRecentIntent);
                    startStopServiceIntent.setComponent(new ComponentName(OverlayManagerService.this, OverlayManagerService.class));
                    Intent intentToStartActivity = new Intent();
                    intentToStartActivity.setComponent(new ComponentName(OverlayManagerService.this, PulseMeterScannerActivity.class));
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service
                    // context.
                    intentToStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToStartActivity.putExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT, stopStartServiceIntent);
                    intentToStartActivity.putExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT, startStopServiceIntent);
                    OverlayManagerService.this.startActivity(intentToStartActivity);
                }
            }

            // Every received intent, not only the two handled above, is passed on, including the
            // session storage mount and unmount actions registered in onServiceConnected.
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(context, intent);
        }
    };

    /**
     * ServiceConnection used to work with the BFBLibController service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Order matters: handler.service must be set before getNewNotification, since
        // notificationNeedsScanButton reads it, and the stored start Intent is applied last, once
        // the service is in the foreground. Each failure path stops the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if (service == null)
            {
                Log.w(TAG, "Service binder is null.");
                stopSelfIfStarted();
                return;
            }

            // Setting this field is what lets the handler loops, HRVAlert and NotAlwaysShownPacer
            // reach the bound service.
            handler.service = ((BFBLibControllerService.LocalBinder) service).getService();
            if (handler.service == null)
            {
                Log.w(TAG, "Service binder doesn't provide a service.");
                stopSelfIfStarted();
                return;
            }

            // The notification is needed for startForeground()
            Notification notification = getNewNotification();

            if (notification == null)
            {
                handler.service = null;
                stopSelfIfStarted();
                return;
            }

            Log.i(TAG, "Connected to service.");
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(OverlayManagerService.this, handler.service.getSessionStorageIntent(), true);

            IntentFilter serviceIntentFilter = new IntentFilter();
            serviceIntentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED);
            serviceIntentFilter.addAction(BFBLibControllerService.ACTION_DISCONNECTED);
            serviceIntentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED);
            serviceIntentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED);
            // Registered through LocalBroadcastManager, so the matching unregister calls in
            // onServiceConnected's counterpart and in destroyService also go through
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(handler.service).registerReceiver(serviceBroadcastReceiver, serviceIntentFilter);

            Log.d(TAG, "Moving to the foreground...");

            // Uses the same notification id as every later notify and cancel call, so refreshed
            // notifications replace this one.
            startForeground(NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND, notification);

            // A start Intent that arrived before the binding connected was stored by
            // onStartCommand but skipped because handler.service was null; it is applied here.
            OverlayManagerService.this.handleMostRecentIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG, "Disconnected from service.");
            // Only a connection that got as far as setting handler.service moved to the foreground
            // and registered the receiver, so only then are both undone.
            if (handler.service != null)
            {
                Log.d(TAG, "Removing self from foreground state");
                // false keeps the notification, which the following lines cancel by id.
                stopForeground(false);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND);
                LocalBroadcastManager.getInstance(handler.service).unregisterReceiver(serviceBroadcastReceiver);
            }
            // Runs before handler.service is cleared so stopSelfIfStarted can still stop the
            // session on it.
            stopSelfIfStarted();
            handler.service = null;
        }
    };

    /**
     * Registered in onCreate for the three public ACTION_ broadcasts.
     */
    private final BroadcastReceiver pendingIntentBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (ACTION_STOP.equals(intentAction))
            {
                // stopSelfIfStarted clears mostRecentIntent first, so destroyService does not stop
                // the session a second time.
                stopSelfIfStarted();
                destroyService();
                // Ends the app process, so nothing runs after this call.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else if (ACTION_CHECK_AUDIO_MANAGER.equals(intentAction))
            {
                // -1 stands for a missing extra, which the check below ignores.
                int overlaySoundIndex = intent.getIntExtra("OverlaySoundIndex", -1);
                if (overlaySoundIndex >= 0)
                {
                    applyOverlaySoundOptions(overlaySoundIndex);
                }
            }
            else if (ACTION_CHECK_VISUAL_SETTINGS.equals(intentAction))
            {
                boolean fadeToGray = intent.getBooleanExtra("FadeToGray", false);
                // The screen overlay reads this setting itself when it is set up
                if (handler.screenOverlayView != null)
                    handler.screenOverlayView.setGrayOverlayUsage(fadeToGray);
            }
        }
    };

    /**
     * Only observes: returning false leaves the event to the view's own touch handling, and the
     * pacer position is saved each time a finger lifts.
     */
    private final View.OnTouchListener pacerViewTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();

            // Save the pacer view's new location in the shared preferences object when the pacer view stops moving
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
            {
                savePacerViewPos();
            }

            return false;
        }
    };

    /**
     * Call state drives visibility: idle reapplies the stored start Intent, which also starts a
     * session again, and ringing or off-hook removes the views and stops the loops through
     * disableSelf.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        public void onCallStateChanged(int state, String incomingNumber)
        {
            if (state == TelephonyManager.CALL_STATE_IDLE)
            {
                OverlayManagerService.this.handleMostRecentIntent();
            }
            else
            {
                OverlayManagerService.this.disableSelf();
            }
        }
    };

    /**
     * Counts how long the reward stays below the settings' lower threshold and shows the HRV alert
     * when that time reaches the first duration, then again after each repeat interval. It polls
     * every 30 ms on its own Handler, so its message code 1 does not clash with the outer
     * handler's messages.
     */
    private final class HRVAlert
    {
        private final HRVAlertSettings settings;
        /**
         * Uptime when the current run below the threshold began, or null when the last reading was
         * at or above it or an alert just fired.
         */
        private Long lastTimeThresholdCrossed;
        /**
         * Uptime when readings stopped arriving, or null while they arrive.
         */
        private Long pauseStartTime;
        /**
         * Total gap time inside the current run; set to 0 when a run starts.
         */
        private long timePaused;
        /**
         * Picks which setting ends a run: the first duration until one alert has fired, then the
         * repeat interval.
         */
        private boolean firstTime = true;

        /**
         * Overrides handleMessage without calling super, so the base class's readout logic never
         * runs on this instance.
         */
        private final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                {
                    // Reads the same reward measurement the outer handler displays, through the
                    // outer handler's bound service.
                    Double reading = OverlayManagerService.this.handler.service.getScalarMeasurementReading(OverlayManagerService.this.handler.getRewardMeasurementId(),
                            true);

                    if (reading == null)
                    {
                        // No reading available, so the time below the threshold is paused
                        if (pauseStartTime == null)
                            pauseStartTime = SystemClock.uptimeMillis();
                    }
                    else
                    {
                        // A gap just ended; adding its length keeps it out of the run's measured
                        // time.
                        if (pauseStartTime != null)
                        {
                            timePaused += SystemClock.uptimeMillis() - pauseStartTime;
                            pauseStartTime = null;
                        }

                        // Example with a 10000 ms duration: the reading drops below at uptime 0,
                        // no readings arrive from 3000 to 5000 so timePaused becomes 2000, and at
                        // 12000 the run measures 12000 - 0 - 2000 = 10000, which fires the alert.
                        // A reading at or above the threshold ends the run.
                        if (reading < settings.hrvLowerThreshold)
                        {
                            if (lastTimeThresholdCrossed == null)
                            {
                                lastTimeThresholdCrossed = SystemClock.uptimeMillis();
                                timePaused = 0;
                            }
                        }
                        else
                            lastTimeThresholdCrossed = null;
                    }

                    // Nothing is checked during a gap, so time without readings never triggers an
                    // alert.
                    if (lastTimeThresholdCrossed != null && pauseStartTime == null)
                    {
                        if (firstTime)
                        {
                            if (SystemClock.uptimeMillis() - lastTimeThresholdCrossed - timePaused >= settings.hrvLowerThresholdDurationMillis)
                            {
                                firstTime = false;
                                // Clearing the start lets the next tick still below the threshold
                                // begin a fresh run, so with the default 15000 ms interval a
                                // reward that stays low alerts about every 15 s.
                                lastTimeThresholdCrossed = null;
                                OverlayManagerService.this.showHRVAlert();
                            }
                        }
                        else if (SystemClock.uptimeMillis() - lastTimeThresholdCrossed - timePaused >= settings.alertRepeatIntervalMillis)
                        {
                            lastTimeThresholdCrossed = null;
                            OverlayManagerService.this.showHRVAlert();
                        }
                    }

                    // Reposts itself after each tick; cancel stops the loop by removing this
                    // pending message.
                    Message m = obtainMessage(1);
                    sendMessageDelayed(m, 30);
                }
            }
        };

        /**
         * The loop starts as soon as the object is built; handleMostRecentIntent cancels the
         * previous instance before replacing it.
         */
        public HRVAlert(HRVAlertSettings settings)
        {
            this.settings = settings;

            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, 30);
        }

        public void cancel()
        {
            handler.removeMessages(1);
        }

        /**
         * Called when the alert is dismissed, so the repeat interval is measured from the next low
         * tick after dismissal rather than from the alert itself.
         */
        public void skip()
        {
            lastTimeThresholdCrossed = null;
        }
    }

    /**
     * Handles events triggered on the main UI thread.
     */
    public static class Handler extends android.os.Handler
    {
        /**
         * Message codes: 1 reposts itself every 30 ms, 2 every 1000 ms, 3 at the next whole minute
         * of training, and 4 is a one-shot reset.
         */
        public static final int MESSAGE_UPDATE_MEASUREMENT_READOUTS = 1;
        public static final int MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE = 2;
        public static final int MESSAGE_UPDATE_MINUTES_TRAINED_TODAY = 3;
        /**
         * Sent first in handleMostRecentIntent; queued messages run in order, so the caches are
         * cleared before the other loops' first ticks.
         */
        public static final int MESSAGE_RESET_SECONDS_TRAINED = 4;

        /**
         * Measurement ids passed to getScalarMeasurementReading.
         */
        public static final String MEASUREMENT_ID_HR_PERCENT = "WDHRPA";
        public static final String MEASUREMENT_ID_PACER = "BREATHPACER";
        public static final String MEASUREMENT_ID_SPO2 = "SPO2";
        public static final String MEASUREMENT_ID_SIMPLEHRVRAW = "WDSIMPLEHRVRAW";

        /**
         * The current BFBLibControllerService that the rest of this class accesses.
         */
        public BFBLibControllerService service;

        /**
         * The floating pacer view, or null if not shown.
         */
        public com.dornelia.android.widget.PacerView pacerView;
        public FeedbackBackgroundView screenOverlayView;

        /**
         * The seconds the user has trained today. If null, we haven't checked with the service yet.
         */
        private Long secondsTrained;

        /**
         * Cached result of getRewardMeasurementId; cleared by MESSAGE_RESET_SECONDS_TRAINED so a
         * changed feedback choice is picked up.
         */
        private String rewardMeasurementId = null;

        /**
         * Set in onCreate after a successful bind; the audio feedback branch checks it for null.
         */
        public AudioManager audioManager;
        /**
         * The STREAM_MUSIC volume that audio feedback scales down from and restores when switched
         * off.
         */
        public int audioManagerInitialVolume;
        
        /**
         * When true the readout loop uses the three MediaPlayer fields below, which onCreate
         * fills.
         */
        public boolean usePacerSounds = false;
        /**
         * True after the breathe-in sound started on a rising pacer, false after the breathe-out
         * sound started on a falling one.
         */
        private boolean playedInSound = false;
        /**
         * Sound volumes run from 0 to 1; lastPacerValue starts at -1, so the first readout counts
         * as rising and the first breathe prompt is skipped.
         */
        private float inSoundVolume=0.0f,outSoundVolume = 0.0f, lastPacerValue=-1.0f;
        public MediaPlayer soundDing, soundBreatheIn, soundBreatheOut;
        
        /**
         * Maps a volume step v from 0 to 100 onto a log curve, 1 - ln(100 - v) / ln(100): v 0
         * gives 0, v 50 about 0.15, v 90 gives 0.5 and v 99 gives 1, so loudness grows slowly at
         * first and fast near the top.
         */
        public static float getAdjustedVolume(int curVolume) {
            float maxVolume = 100;
            double numerator = Math.log(maxVolume-curVolume);
            double denominator = Math.log(maxVolume);
            return 1-(float)(numerator/denominator);
        }
        
        /**
         * When true and audioManager is set, the readout loop scales STREAM_MUSIC by the reward.
         */
        public boolean useAudioFeedback = false;

        /**
         * Stores the last reward rounded, and if this lastReward equals the current reward as rounded then you don't call SetStreamVolume as this room of compression has already been set.
         */
        private int lastRewardInt = 0;

        /**
         * Every time we change the audio stream volume with the code we note the last value here, and before doing so we check if a different outside entity has changed it unexpectedly.
         */
        public int lastSetSystemVolume = 0;

        /**
         * The minimum alpha that the screen overlay feedback color is given.
         */
        private static final float ScreenOverlayViewMinAlpha = 0.03f;
        /**
         * Smoothes the reward for the screen overlay so that it doesn't flash.
         */
        private final Smoother screenOverlayRewardSmoother = new Smoother(500);

        /**
         * Whether the pacer view should show the HR graph.
         */
        private boolean pacerViewHasHRGraph = false;

        /**
         * Returns "WDHRVLFP" when the service's feedback name is exactly "HRV" and "WDSIMPLEHRV"
         * otherwise. Only an answer from a non-empty name is cached; without the service or a name
         * the fallback is returned uncached, so a later call asks again.
         */
        protected final String getRewardMeasurementId()
        {
            if (rewardMeasurementId != null)
                return rewardMeasurementId;

            // Cache the measurement id of the user's feedback so the service isn't asked every time
            if (service != null)
            {
                final String feedbackName = service.getCurrentUserFeedback();
                if (feedbackName != null && !feedbackName.isEmpty())
                {
                    if (feedbackName.equals("HRV"))
                        rewardMeasurementId = "WDHRVLFP";
                    else
                        rewardMeasurementId = "WDSIMPLEHRV";
                    return rewardMeasurementId;
                }
            }

            return "WDSIMPLEHRV";
        }

        public void showPacerViewHRGraph()
        {
            // The flag is set even when the graph cannot be shown now, so the minutes-trained
            // update shows it once the device error clears.
            pacerViewHasHRGraph = true;

            if (service == null)
                return;

            // While the device reports an error the graph stays hidden, matching handleMessage,
            // which hides it and shows the error text instead.
            String shortDeviceErrorMessage = service.getShortDeviceErrorMessage();
            if (shortDeviceErrorMessage != null && !shortDeviceErrorMessage.isEmpty())
                return;

            if (pacerView != null)
                pacerView.showHRGraph();
        }

        public void hidePacerViewHRGraph()
        {
            // Nothing to undo when the graph was never requested.
            if (!pacerViewHasHRGraph)
                return;

            pacerViewHasHRGraph = false;

            if (pacerView != null)
                pacerView.hideHRGraph();
        }

        @Override
        public void handleMessage(Message msg)
        {
            // This code matches no branch below, so a reset message only clears the two caches.
            if (msg.what == MESSAGE_RESET_SECONDS_TRAINED)
            {
                secondsTrained = null;
                rewardMeasurementId = null;// Check incase the encouragement has changed
            }

            // Status ticks and minute ticks share this branch; an error message takes over the
            // bottom text and stops the minute timer, and clearing secondsTrained makes the next
            // status tick after recovery fetch again and restart it.
            if (msg.what == MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE || msg.what == MESSAGE_UPDATE_MINUTES_TRAINED_TODAY)
            {
                if (service != null)
                {
                    // Check if the device has encountered a problem and we should warn the user
                    String deviceShortErrorMessage = service.getShortDeviceErrorMessage();
                    if (deviceShortErrorMessage != null && !deviceShortErrorMessage.isEmpty())
                    {
                        secondsTrained = null;
                        removeMessages(MESSAGE_UPDATE_MINUTES_TRAINED_TODAY);

                        // The error goes on the pacer if there is one, else on the overlay; the
                        // overlay text is cleared when the pacer has it, so it is not shown twice.
                        if (pacerView != null)
                        {
                            pacerView.hideHRGraph();
                            pacerView.setBottomMessageText(deviceShortErrorMessage, Color.RED);
                            if (screenOverlayView != null)
                                screenOverlayView.setErrorMessage("");
                        }
                        else if (screenOverlayView != null)
                        {
                            screenOverlayView.setErrorMessage(deviceShortErrorMessage);
                        }
                    }
                    else
                    {
                        if (screenOverlayView != null)
                            screenOverlayView.setErrorMessage("");

                        // Status ticks fetch only when nothing is cached; minute ticks always
                        // fetch.
                        if (secondsTrained == null || msg.what == MESSAGE_UPDATE_MINUTES_TRAINED_TODAY)
                        {
                            long s = service.getSecondsTrainedToday();

                            long newMinutesTrained = s / 60;

                            // The text changes only when the whole-minute count moves: a cached
                            // 119 s is 1 minute, a fetch of 125 s gives 2, so the text becomes "2
                            // minutes today".
                            if (secondsTrained == null || newMinutesTrained != secondsTrained / 60)
                            {
                                secondsTrained = s;

                                if (pacerView != null)
                                {
                                    // At zero minutes nothing is written here; the readout loop
                                    // shows breathe in and out prompts in that case.
                                    if (newMinutesTrained > 0)
                                    {
                                        String minutesTrainedTodayMessage = Long.toString(newMinutesTrained);
                                        if (newMinutesTrained == 1)
                                            minutesTrainedTodayMessage += " minute today";
                                        else
                                            minutesTrainedTodayMessage += " minutes today";
                                        pacerView.setBottomMessageText(minutesTrainedTodayMessage, Color.argb(185, 0, 191, 255));
                                    }

                                    // Reapplied after the text update, since an earlier device
                                    // error hid the graph.
                                    if (OverlayManagerService.Handler.this.pacerViewHasHRGraph)
                                        pacerView.showHRGraph();
                                }
                            }

                            // Update again at the next whole minute
                            long timeToNextUpdate = 60 - (s % 60);

                            // From 125 s trained the wait is 60 - 5 = 55 s, landing on 180 s; at
                            // an exact minute the wait is a full 60 s.
                            sendEmptyMessageDelayed(MESSAGE_UPDATE_MINUTES_TRAINED_TODAY, timeToNextUpdate * 1000);
                        }
                    }
                }

                if (msg.what == MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE)
                {
                    // Reposted even when service is null, so the status loop runs until
                    // removeMessages stops it.
                    final long delayMills = 1000;
                    sendEmptyMessageDelayed(MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE, delayMills);
                }
            }
            else if (msg.what == MESSAGE_UPDATE_MEASUREMENT_READOUTS)
            {
                if (service != null)
                {
                    // Shadows the field of the same name with the id chosen for this tick.
                    final String rewardMeasurementId = getRewardMeasurementId();
                    Double rawReward = service.getScalarMeasurementReading(rewardMeasurementId, false);
                    // A missing reward counts as 0, which also drives the sounds, texts and
                    // overlay below.
                    if (rawReward == null)
                        rawReward = 0.0;
                    float rewardPercent = (float) rawReward.doubleValue();

                    Double rawRewardSR = service.getScalarMeasurementReading(MEASUREMENT_ID_SIMPLEHRVRAW, false);
                    float rewardPercentSR = rawRewardSR == null ? 0 : (float) rawRewardSR.doubleValue();

                    Double rawRewardSpo2 = service.getScalarMeasurementReading(MEASUREMENT_ID_SPO2, false);
                    float rewardSpo2 = rawRewardSpo2 == null ? 0 : (float) rawRewardSpo2.doubleValue();

                    // Breath pacer value, rising while breathing in and falling while breathing out
                    Double rawPacer = service.getScalarMeasurementReading(MEASUREMENT_ID_PACER, false);
                    float breathePacerValue = rawPacer == null ? 0 : (float) rawPacer.doubleValue();

                    // Each breath sound fades in while its phase is current and fades out during
                    // the other phase.
                    if (usePacerSounds)
                    {
                        if (soundBreatheIn.isPlaying())
                        {
                            if (playedInSound)
                            {
                                // At 0.0111 per 30 ms tick a volume goes from 0 to 1 in about 91
                                // ticks, roughly 2.7 s.
                                final float volumeIncreaseRate = 0.0111f;
    
                                inSoundVolume += volumeIncreaseRate;    
                                if (inSoundVolume > 1.0f) {
                                    inSoundVolume = 1.0f;
                                }
    
                                // The 0 to 1 volume becomes a 0 to 100 step for getAdjustedVolume,
                                // so a ramp halfway up, 0.5, plays at about 0.15.
                                float adjVolume = getAdjustedVolume((int) (inSoundVolume*100));
                                soundBreatheIn.setVolume(adjVolume,adjVolume);
                            }
                            else       
                            {
                                double volumeDecreaseRate = 0.0111;
                                
                                inSoundVolume -= volumeDecreaseRate;
                                if (inSoundVolume < 0.0f)
                                    inSoundVolume = 0.0f;
                                
                                float adjVolume = getAdjustedVolume((int) (inSoundVolume*100));
                                soundBreatheIn.setVolume(adjVolume,adjVolume);
                            }
                        }
    
                        if (soundBreatheOut.isPlaying())
                        {
                            if (!playedInSound)
                            {
                                final float volumeIncreaseRate = 0.0111f;
    
                                outSoundVolume += volumeIncreaseRate;    
                                if (outSoundVolume > 1.0f)
                                    outSoundVolume = 1.0f;
    
                                float adjVolume = getAdjustedVolume((int) (outSoundVolume*100));
                                soundBreatheOut.setVolume(adjVolume,adjVolume);
                            }
                            else       
                            {
                                float volumeDecreaseRate = 0.0111f;
                                
                                outSoundVolume -= volumeDecreaseRate;
                                if (outSoundVolume < 0.0f)
                                    outSoundVolume = 0.0f;
                                
                                float adjVolume = getAdjustedVolume((int) (outSoundVolume*100));
                                soundBreatheOut.setVolume(adjVolume,adjVolume);
                            }
                        }
    
                        // Start the out sound when the pacer starts falling, and the in sound when it starts rising
                        if (playedInSound)
                        {
                            // A drop below the previous tick's value marks the turn to breathing
                            // out; the out sound restarts from its beginning at zero volume and
                            // fades in.
                            if (breathePacerValue < lastPacerValue)
                            {
                                outSoundVolume = 0;
                                soundBreatheOut.seekTo(0);
                                soundBreatheOut.start();
                                playedInSound = false;
                            }
                        }
                        else
                        {
                            // A rise above the previous tick's value marks the turn to breathing
                            // in.
                            if (breathePacerValue > lastPacerValue)
                            {
                                inSoundVolume = 0;
                                soundBreatheIn.seekTo(0);
                                soundBreatheIn.start();
                                // The ding plays only above half reward, and softly: 0.5 to 1 maps
                                // to step 0 to 50, so reward 0.8 gives (0.8 - 0.5) / 0.5 = 0.6,
                                // step 30, volume 1 - ln 70 / ln 100, about 0.08, and full reward
                                // gives about 0.15.
                                if (rewardPercent > 1f/2f)
                                {
                                    float adjustedPercent = (rewardPercent - 1f/2f) / (1f - 1f/2f);
                                    float adjustedDingVolume = getAdjustedVolume(Math.round(adjustedPercent*100*0.5f));
                                    soundDing.setVolume(adjustedDingVolume,adjustedDingVolume);                            
                                    soundDing.start();
                                }
                                playedInSound = true;
                            }
                        }
                    }
                    
                    if (pacerView != null)
                    {
                        pacerView.lerpBottomBarColor(breathePacerValue);

                        pacerView.lerpBottomBarWidth(breathePacerValue);
                        
                        pacerView.lerpHRCircleColor(breathePacerValue);
                        
                        pacerView.lerpSmoothnessCircleColor(rewardPercent);

                        String errorMessage = OverlayManagerService.Handler.this.service.getShortDeviceErrorMessage();
                        // Breathe prompts appear only when the trained time is known, there is no
                        // device error, fewer than 60 s are trained and the pacer moved;
                        // lastPacerValue >= 0 skips the handler's very first tick.
                        if (secondsTrained != null && (errorMessage == null || errorMessage.isEmpty()))
                        {
                            long minutesSinceTrained = (long) secondsTrained / 60;
                            if (lastPacerValue >= 0 && lastPacerValue != breathePacerValue && minutesSinceTrained == 0)
                                pacerView.setBottomMessageText((breathePacerValue - lastPacerValue) > 0 ? "breathe in..." : "breathe out...", Color.argb(185, 0, 191, 255));
                        }

                        // Display the current HR percent on the bottom bar and the HR graph
                        Double rawHRPercent = service.getScalarMeasurementReading(MEASUREMENT_ID_HR_PERCENT, false);
                        float hrPercentValue = rawHRPercent == null ? 0 : rawHRPercent.floatValue();

                        pacerView.lerpBottomBarColorHR(hrPercentValue);
                        
                        pacerView.lerpBottomBarWidthHR(hrPercentValue);

                        pacerView.addHRPercentToGraph(hrPercentValue);

                        // The reward shows as a rounded percent: 0.734 becomes "73".
                        pacerView.setText(Integer.toString(Math.round(rewardPercent * 100)));

                        String textHRVRaw = Integer.toString(Math.round(rewardPercentSR * 100));
                        // SpO2 is appended only when positive and is rounded without scaling,
                        // giving text such as "61 | 97".
                        if (rewardSpo2 > 0)
                            textHRVRaw += " | " + Integer.toString(Math.round(rewardSpo2));
                        pacerView.setTextHRVRaw(textHRVRaw);
                    }

                    // Updated only after the sound and prompt checks above, which compare against
                    // the previous tick.
                    lastPacerValue = breathePacerValue;

                    if (screenOverlayView != null)
                    {
                        // The reward is raised to the power 3.5 (cube times square root), so low
                        // values fade strongly: 0.5 gives about 0.088 and 0.9 about 0.69;
                        // unsmoothed, 0.088 would give alpha 0.03 + 0.97 * 0.088, about 0.116.
                        double r = Math.sqrt(rewardPercent);
                        screenOverlayRewardSmoother.add(rewardPercent * rewardPercent * rewardPercent * r);
                        double filteredReward = screenOverlayRewardSmoother.getResult(0);
                        // Map the smoothed reward onto the range ScreenOverlayViewMinAlpha to 1
                        screenOverlayView.lerpFeedbackColor(ScreenOverlayViewMinAlpha + (1f - ScreenOverlayViewMinAlpha) * (float) filteredReward);
                    }

                    // Audio feedback steps the music volume in tenths of audioManagerInitialVolume
                    // by reward: reward 0.73 is step 7, and with an initial volume of 12 the
                    // stream is set to (int) 8.4 = 8.
                    if (useAudioFeedback && audioManager != null)
                    {
                        final int numRewardSteps = 10;
                        // Which of the reward steps the current reward falls into
                        int newRewardInt = (int) (numRewardSteps * rewardPercent);

                        // Acting only on a change of step avoids calling the AudioManager every 30
                        // ms.
                        if (newRewardInt != lastRewardInt)
                        {
                            lastRewardInt = newRewardInt;
                            int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (actualVolume != lastSetSystemVolume)
                                // The volume was changed outside of this service, so use it as the maximum volume from now on
                                audioManagerInitialVolume = actualVolume;

                            float percentOfAudioStreamPercentage = (float) newRewardInt / numRewardSteps;
                            int newStreamPercentage = (int) (audioManagerInitialVolume * percentOfAudioStreamPercentage);

                            // Flags 0 changes the volume without showing the system volume UI.
                            if (newStreamPercentage != actualVolume)
                            {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newStreamPercentage, 0);
                                // Remembered so the next change can tell this service's own
                                // setting from one made elsewhere.
                                lastSetSystemVolume = newStreamPercentage;
                            }
                        }
                    }
                }

                // Reposted even when service is null, so the readout loop keeps running until
                // removeMessages stops it.
                sendEmptyMessageDelayed(MESSAGE_UPDATE_MEASUREMENT_READOUTS, 30);
            }
        }
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent)
    {

        return null;
    }

    /**
     * Disables all components when the device user is likely to want to interact with a phone call.
     */
    private void disableSelf()
    {
        // Removing the alert receiver first means a dismissal that arrives later cannot re-add the
        // screen overlay. Called when a call starts and from destroyService; the session, binding
        // and foreground state are left as they are, so handleMostRecentIntent can restore
        // everything.
        if (hrvAlertBroadcastReceiver != null)
        {
            unregisterReceiver(hrvAlertBroadcastReceiver);
            hrvAlertBroadcastReceiver = null;
        }
        
        // removePacerView also saves the window position and cancels any NotAlwaysShownPacer.
        removePacerView();
        
        removeScreenOverlayView();
        
        if (hrvAlert != null)
        {
            hrvAlert.cancel();
            hrvAlert = null;
        }

        // These three loops repost themselves, so removing their pending messages is what stops
        // them.
        handler.removeMessages(Handler.MESSAGE_UPDATE_MEASUREMENT_READOUTS);
        handler.removeMessages(Handler.MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE);
        handler.removeMessages(Handler.MESSAGE_UPDATE_MINUTES_TRAINED_TODAY);
    }

    /**
     * Applies the overlay sound option: 0 = audio feedback, 1 = pacer sounds, anything else = no sound.
     */
    private void applyOverlaySoundOptions(int overlaySoundType)
    {
        // Un-do all sound options
        if (handler.useAudioFeedback)
        {
            // Restores the saved volume before switching, so leaving audio feedback does not keep
            // the stream at a reward-scaled level.
            handler.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, handler.audioManagerInitialVolume, 0);
            handler.lastSetSystemVolume = handler.audioManagerInitialVolume;
        }
        // Both flags are cleared first, so at most one sound mode is on after this call.
        handler.useAudioFeedback = false;
        handler.usePacerSounds = false;

        // Apply the sound options
        if (overlaySoundType == 0)
        {
            handler.useAudioFeedback = true;
        }
        else if (overlaySoundType == 1)
        { 
            handler.usePacerSounds = true;
        }
    }

    /**
     * Called by the system when the service is first created. DOESN'T get called every time the start service Intent is given.
     */
    @Override
    public void onCreate()
    {
        // Everything after super.onCreate happens only if binding succeeds; on failure the
        // listeners, receivers, audio state and players are not set up.
        super.onCreate();

        // BIND_AUTO_CREATE creates the controller service if needed; onServiceConnected runs later
        // on the main thread.
        Intent serviceIntent = new Intent(this, BFBLibControllerService.class);
        if (!bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
            Log.w(TAG, "Unable to connect to service.");
        else
        {
            try
            {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Call-state listening starts here and stops in destroyService with LISTEN_NONE.
                manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
            
            handler.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Captured before any audio feedback changes the stream, and used as the full-reward
            // volume.
            handler.audioManagerInitialVolume = handler.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            handler.lastSetSystemVolume = handler.audioManagerInitialVolume;

            // Each call adds another filter to the same receiver object, so one receiver handles
            // all three actions.
            registerReceiver(pendingIntentBroadcastReceiver, new IntentFilter(ACTION_STOP));
            registerReceiver(pendingIntentBroadcastReceiver, new IntentFilter(ACTION_CHECK_AUDIO_MANAGER));
            registerReceiver(pendingIntentBroadcastReceiver, new IntentFilter(ACTION_CHECK_VISUAL_SETTINGS));

            // Reads the saved overlay sound choice; only "0" and "1" pick a mode, any other text
            // means no sound.
            String overlaySoundIndexString = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.OverlaySoundIndex);
            // Overlay sound options: 0 = Audio Feedback, 1 = Pacer Sounds, 2 = None
            if (overlaySoundIndexString.equals("0"))
            {
                applyOverlaySoundOptions(0);
            }
            else if (overlaySoundIndexString.equals("1"))
            {
                applyOverlaySoundOptions(1);
            }
            else
            {
                applyOverlaySoundOptions(2);
            }
            
            // MediaPlayer.create prepares each player and returns null on failure; destroyService
            // releases them.
            handler.soundDing = MediaPlayer.create(this, R.raw.ding700);
            handler.soundBreatheIn = MediaPlayer.create(this, R.raw.in703);
            handler.soundBreatheOut = MediaPlayer.create(this, R.raw.out704);
        }
    }

    private void destroyService()
    {
        // Teardown runs in this order: control receiver, session and foreground state, binding,
        // views and loops, call listener, volume, players.
        unregisterReceiver(pendingIntentBroadcastReceiver);
        
        // Skipped when onServiceDisconnected already cleared handler.service.
        if (handler.service != null)
        {
            // A null mostRecentIntent means stopSelfIfStarted already ended the session.
            if (mostRecentIntent != null)
            {
                handler.service.stopSession();
            }

            Log.d(TAG, "Removing self from foreground state");
            stopForeground(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND);
            LocalBroadcastManager.getInstance(handler.service).unregisterReceiver(serviceBroadcastReceiver);

            handler.service.close();
            handler.service = null;
        }
        unbindService(serviceConnection);
        
        disableSelf();
        
        try
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }

        // Un-do all sound options
        if (handler.useAudioFeedback)
        {
            handler.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, handler.audioManagerInitialVolume, 0);
            handler.lastSetSystemVolume = handler.audioManagerInitialVolume;
        }
        // Players may be null if MediaPlayer.create failed, hence the check.
        for (MediaPlayer sound : new MediaPlayer[] {handler.soundDing, handler.soundBreatheIn, handler.soundBreatheOut})
        {
            if (sound != null)
                sound.release();
        }
    }

    /**
     * Called by the system when the service is no longer in use.
     */
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        // The same teardown runs on the ACTION_STOP path through destroyService.
        destroyService();
        super.onDestroy();
    }

    /**
     * The notification id used while the service runs in the foreground.
     */
    private static final int NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND = 1;

    /**
     * Also the SharedPreferences file name under which the pacer position is stored.
     */
    private static final String TAG = OverlayManagerService.class.getSimpleName();
    /**
     * File name, inside the registration directory, read by CheckOverlaySettings.
     */
    private static final String OVERLAY_FILE_NAME = "OverlaySettings.txt";
    /**
     * This argument is returned by onStartCommand(): the service is not restarted if its process is killed.
     */
    private static final int START_MODE = Service.START_NOT_STICKY;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            Log.d(TAG, String.format("onStartCommand(%s, %d, %d)", intent.toString(), flags, startId));
        else
            Log.e("bfbLib", "onStartCommand Intent is null in overlay manager.");

        // Stores a copy, and this copy is what handleMostRecentIntent, the notification and the
        // scanner launch read from then on.
        mostRecentIntent = new Intent(intent);
        mostRecentStartId = startId;

        // Refreshes the notification only when it needs the Scan action; otherwise the one shown
        // by startForeground stays.
        if (notificationNeedsScanButton())
        {
            Log.d(TAG, "Updating notification");

            NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationService.notify(NOTIFICATION_SERVICE_RUNNING_IN_FOREGROUND, OverlayManagerService.this.getNewNotification());
        }

        // Does nothing until the binding has connected; onServiceConnected applies the stored
        // Intent then.
        OverlayManagerService.this.handleMostRecentIntent();

        // START_NOT_STICKY: after the process is killed the service is not recreated until
        // something starts it again.
        return START_MODE;
    }

    /**
     * The Intent used to start the current service, or null if none.
     */
    private Intent mostRecentIntent;
    /**
     * The startID provided to the most recently received start service Intent.
     */
    private int mostRecentStartId;

    /**
     * Stops the controller service, then, only the first time after a start, forgets the start
     * Intent, ends the session and stops this service; later calls only log. Clearing
     * mostRecentIntent also makes handleMostRecentIntent and notificationNeedsScanButton treat the
     * service as not started.
     */
    private void stopSelfIfStarted()
    {
        Log.d(TAG, "stopSelfIfStarted");

        // Runs on every call, even when this service was not started.
        stopService(new Intent(this, BFBLibControllerService.class));

        if (mostRecentIntent != null)
        {
            mostRecentIntent = null;
            if (handler.service != null)
                handler.service.stopSession();
            else
               Log.d(TAG,"no BFBLib controller service");
            // stopSelf with no start id stops the service whatever starts are pending.
            stopSelf();
        }
        else
            Log.d(TAG, "already stopped");
    }

    /**
     * Returns whether a scan for the device button should be given to users: the service is started and neither connected nor connecting to a device.
     */
    private boolean notificationNeedsScanButton()
    {
        return handler.service != null && mostRecentIntent != null && !handler.service.isConnectedToDevice() && !handler.service.isConnectingToDevice();
    }

    /**
     * Returns the notification that the service will show the user.
     */
    private Notification getNewNotification()
    {
        // The notification always taps through to ACTION_STOP and adds a Scan action only when
        // notificationNeedsScanButton holds.
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        final int notificationIconId = R.drawable.overlay_status_icon;
        final String applicationPackageName = getApplicationContext().getPackageName();
        final boolean needsScanButton = notificationNeedsScanButton();

        notificationBuilder.setSmallIcon(notificationIconId);

        if (needsScanButton)
        {
            Intent stopStartServiceIntent = new Intent();
            stopStartServiceIntent.setComponent(new ComponentName(this, OverlayManagerService.class));
            Intent startStopServiceIntent = new Intent(mostRecentIntent);
            startStopServiceIntent.setComponent(new ComponentName(this, OverlayManagerService.class));
            Intent intentToStartActivity = new Intent(this, PulseMeterScannerActivity.class);
            intentToStartActivity.setPackage(applicationPackageName);
            intentToStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToStartActivity.putExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT, stopStartServiceIntent);
            intentToStartActivity.putExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT, startStopServiceIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT means each rebuilt notification updates the
            // same PendingIntent's extras to the latest start Intent.
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0, intentToStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);

            // Sound and lights are set only together with the Scan action.
            notificationBuilder
                    .addAction(android.R.drawable.ic_menu_search, "Scan", pendingActivityIntent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }

        final String contentText = !needsScanButton ? getResources().getString(R.string.overlay_app_notification_text_without_scan_button) : getResources().getString(R.string.overlay_app_notification_text_with_scan_button);
        final String contentTitle = getResources().getString(R.string.overlay_app_notification_title);
        
        // The stop broadcast uses FLAG_ONE_SHOT, so its PendingIntent can be sent once; it names
        // only an action, which pendingIntentBroadcastReceiver is registered for.
        return notificationBuilder.setContentText(contentText).setContentTitle(contentTitle)
                // Tapping the notification stops the overlay service
                .setContentIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STOP), PendingIntent.FLAG_ONE_SHOT))
                .build();
    }

    /**
     * Parses the properties in mostRecentIntent.
     */
    private void handleMostRecentIntent()
    {
        // Returns early until the binding connects and while the service is not started.
        if (handler.service == null || mostRecentIntent == null)
            return;

        Log.d(TAG, "Starting session");
        // A session is started on every call, including each return to idle after a phone call,
        // and before the call check below.
        handler.service.startSession("Mobile Games", "Mobile Overlay");
        
        // Don't start showing anything if currently on the phone.
        try
        {
            // A failed query falls through, and the overlays are shown as if idle.
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                return;
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }

        // Each update loop reposts itself, so a loop already running is replaced, not doubled.
        handler.removeMessages(Handler.MESSAGE_UPDATE_MEASUREMENT_READOUTS);
        handler.removeMessages(Handler.MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE);
        handler.removeMessages(Handler.MESSAGE_UPDATE_MINUTES_TRAINED_TODAY);
        // Posted in this order so the reset runs before the first readout and status ticks.
        handler.sendEmptyMessage(Handler.MESSAGE_RESET_SECONDS_TRAINED);
        handler.sendEmptyMessage(Handler.MESSAGE_UPDATE_MEASUREMENT_READOUTS);
        handler.sendEmptyMessage(Handler.MESSAGE_UPDATE_DEVICE_STATUS_MESSAGE);
        handler.sendEmptyMessage(Handler.MESSAGE_UPDATE_MINUTES_TRAINED_TODAY);

        Parcelable pacerSettings = mostRecentIntent.getParcelableExtra(CONFIGURATION_OPTION_PACER_SETTINGS);
        if (pacerSettings != null)
        {
            if (pacerSettings instanceof NotAlwaysShownPacerSettings)
            {
                // The not always shown pacer is only restarted while an HRV alert is being handled
                if (hrvAlertBroadcastReceiver != null)
                {
                    if (notAlwaysShownPacer != null)
                        notAlwaysShownPacer.cancel();
                    
                    notAlwaysShownPacer = new NotAlwaysShownPacer((NotAlwaysShownPacerSettings) pacerSettings);
                    setupPacerView();
                }
            }
            else if (pacerSettings instanceof AlwaysShownPacerSettings)
            {
                // Switching to the always shown mode stops the self-removal timer; setupPacerView
                // keeps an existing pacer as it is.
                if (notAlwaysShownPacer != null)
                {
                    notAlwaysShownPacer.cancel();
                    notAlwaysShownPacer = null;
                }
                setupPacerView();
            }
            else
            {
                Log.w(TAG, "CONFIGURATION_OPTION_PACER_SETTINGS parcelable extra has type " + pacerSettings.getClass().getCanonicalName() + " that is not supported");
                removePacerView();
            }
        }
        else
            removePacerView();

        if (mostRecentIntent.getBooleanExtra(CONFIGURATION_OPTION_GREY_OUT_APPS, false))
            setupScreenOverlayView();
        else
            removeScreenOverlayView();

        Parcelable hrvAlertSettings = mostRecentIntent.getParcelableExtra(CONFIGURATION_OPTION_HRVALERT_SETTINGS);
        if (hrvAlertSettings != null)
        {
            if (hrvAlertSettings instanceof HRVAlertSettings)
            {
                // A new HRVAlert is built on every applied Intent, so its timers start over; the
                // old loop is cancelled first so two never run.
                if (hrvAlert != null)
                    hrvAlert.cancel();
                hrvAlert = new HRVAlert((HRVAlertSettings) hrvAlertSettings);
            }
            else
            {
                Log.w(TAG, "CONFIGURATION_OPTION_HRVALERT_SETTINGS parcelable extra has type " + hrvAlertSettings.getClass().getCanonicalName() + " that is not supported");
                if (hrvAlert != null)
                {
                    hrvAlert.cancel();
                    hrvAlert = null;
                }
            }
        }
        else
        {
            if (hrvAlert != null)
            {
                hrvAlert.cancel();
                hrvAlert = null;
            }

        }

        Log.d(TAG,"Checking Overlay Settings");
        // Runs on every applied Intent, including after each phone call.
        CheckOverlaySettings();
    }

    /**
     * Reads a one-shot request file from the registration directory: its lines are joined without
     * separators, the file is deleted or, failing that, emptied so it is acted on once, and
     * contents containing a dot are treated as a package name. For example, a file holding
     * "com.example.app" launches that app if it has a launch Intent and records the name as a
     * session comment.
     */
    private void CheckOverlaySettings()
    {
        String fileLocation = iFeelRegistration.GetRegistrationDirectory();
        fileLocation+="/";
        fileLocation+=OVERLAY_FILE_NAME;
        File overlayFile = new File(fileLocation);
        if(overlayFile.exists())
        {
            Log.d(TAG,"File exists");
            StringBuilder text = new StringBuilder();
            BufferedReader br;
            try
            {
                br = new BufferedReader(new FileReader(overlayFile));
                String line; 
                while ((line = br.readLine()) != null)
                {
                    text.append(line);
                }
                br.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG,"Error trying to read overlay file");
            }
            // The file is removed even when reading failed.
            overlayFile.delete();
            // Emptying is the fallback when delete() left the file in place.
            if(overlayFile.exists())
            {
                FileWriter writer = null;
                try
                {
                    writer = new FileWriter(overlayFile, false);
                    writer.write("");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e(TAG,"Error trying to clear overlay file");
                    
                }
                finally
                {
                    try
                    {
                        if(writer != null)
                        {
                            writer.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG,"file contents: "+text.toString());
            // The file may name the package of an app to launch
            if (text != null && text.toString().contains("."))
            {
                Intent appIntent = getPackageManager().getLaunchIntentForPackage(text.toString());
                if (appIntent != null){
                    // handler.service is non-null here, since handleMostRecentIntent, the only
                    // caller, returns early otherwise.
                    handler.service.addSessionUserComment(text.toString());
                    startActivity(appIntent);
                }
            }
        }
    }

    private void removePacerView()
    {
        if (handler.pacerView == null)
            return;

        // Saved before removal, while the view still carries its window layout params.
        savePacerViewPos();

        WindowManager windowSystem = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowSystem.removeView(handler.pacerView);
        handler.pacerView = null;
        // Without a pacer there is nothing left for the self-removal timer to do.
        if (notAlwaysShownPacer != null)
        {
            notAlwaysShownPacer.cancel();
            notAlwaysShownPacer = null;
        }
    }

    /**
     * Saves the current location of handler.pacerView in the shared preferences.
     */
    private void savePacerViewPos()
    {
        if (handler.pacerView == null)
            return;

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) handler.pacerView.getLayoutParams();
        // Private preferences named after TAG; apply() writes them in the background.
        SharedPreferences data = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEditor = data.edit();
        dataEditor.putInt("pacerView.x", layoutParams.x);
        dataEditor.putInt("pacerView.y", layoutParams.y);
        dataEditor.apply();
    }

    /**
     * Reuses a saved position if one exists, otherwise centres horizontally at the top, and clamps
     * only the right and bottom edges to the screen. Example: on a 1080 px wide screen at density
     * 3, 220 dp is 660 px and the default left is 540 - 330 = 210; a saved x of 600 would end at
     * 1260, so the view moves to span 420 to 1080.
     */
    private void setupPacerView()
    {
        if (handler.pacerView != null)
            return;

        WindowManager windowSystem = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Find the initial size and location to use for the pacer view
        final Resources resources = getResources();
        final DisplayMetrics resourceDisplayMetrics = resources.getDisplayMetrics();
        Point screenSize = new Point();
        windowSystem.getDefaultDisplay().getSize(screenSize);
        Rect pacerViewBounds = new Rect();
        SharedPreferences data = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final int targetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, resourceDisplayMetrics);
        // On a screen narrower than the target the pacer is as wide as the screen.
        final int actualWidth = Math.min(targetWidth, screenSize.x);
        pacerViewBounds.left = data.getInt("pacerView.x", screenSize.x / 2 - actualWidth / 2);
        pacerViewBounds.right = pacerViewBounds.left + actualWidth;
        if (pacerViewBounds.right > screenSize.x)
        {
            pacerViewBounds.right = screenSize.x;
            pacerViewBounds.left = pacerViewBounds.right - actualWidth;
        }
        // 64 dp, which is 192 px at density 3.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, resourceDisplayMetrics);
        pacerViewBounds.top = data.getInt("pacerView.y", 0);
        pacerViewBounds.bottom = pacerViewBounds.top + height;
        if (pacerViewBounds.bottom > screenSize.y)
        {
            pacerViewBounds.bottom = screenSize.y;
            pacerViewBounds.top = pacerViewBounds.bottom - height;
        }

        setupPacerView(pacerViewBounds);
    }

    /**
     * Does nothing when a pacer exists, so a caller wanting new bounds must remove the old view
     * first, as setupScreenOverlayView does.
     */
    private void setupPacerView(Rect bounds)
    {
        if (handler.pacerView != null)
            return;

        PacerView pacerView = new PacerView(this);
        pacerView.enableCoach();
        pacerView.showBottomText();
        // Silence the pacer while the service shows camera instructions
        pacerView.setSilentModeEnabledProperty(new PacerView.ReadonlyBooleanProperty()
        {
            @Override
            public boolean getValue()
            {
                BFBLibControllerService service = handler.service;
                return service != null ? service.isShowingCameraInstructions() : false;
            }
        });

        handler.pacerView = pacerView;
        // Applies the graph request to the new view, unless the device reports an error.
        handler.showPacerViewHRGraph();

        WindowManager windowSystem = (WindowManager) getSystemService(WINDOW_SERVICE);

        // A floating window above other apps at the given bounds
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams(bounds.width(), bounds.height(), bounds.left, bounds.top, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        
        // With this gravity x and y count from the top-left corner, matching the values
        // savePacerViewPos stores.
        windowLayout.gravity = Gravity.START | Gravity.TOP;
        
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL leave keys and touches outside the pacer to
        // the app below.
        windowSystem.addView(handler.pacerView, windowLayout);

        // Shows 0 until the first readout tick sets the reward.
        handler.pacerView.setText("0");

        handler.pacerView.setOnTouchListener(pacerViewTouchListener);
    }

    /**
     * The shared handler holding the service, views and audio state; message 0 ends the service
     * through stopSelfResult only if arg1 matches the latest start id, and other codes run the
     * base readout and status logic.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
                stopSelfResult(msg.arg1);
            else
                super.handleMessage(msg);
        }
    };

    /**
     * Running alert loop, replaced or cancelled by handleMostRecentIntent and cancelled by
     * disableSelf.
     */
    private HRVAlert hrvAlert;
    /**
     * Non-null from the first alert until it is dismissed; while set, further alerts do not
     * register again and handleMostRecentIntent may restart the self-removing pacer.
     */
    private BroadcastReceiver hrvAlertBroadcastReceiver;

    /**
     * Removes the pacer once the reward stays at or above the upper threshold for the set time,
     * not counting gaps with no reading, or once the maximum show time passes, whichever comes
     * first; it polls every 30 ms on its own Handler.
     */
    private final class NotAlwaysShownPacer
    {
        private final NotAlwaysShownPacerSettings settings;
        private final long startTimeMillis;
        private Long lastTimeThresholdCrossed;
        private Long pauseStartTime;
        private long timePaused;

        private final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 1)
                {
                    // Example with defaults: created at uptime 0, the pacer goes at 60000 at the
                    // latest; if the reward reaches 0.7 at 2000 and stays there with a reading
                    // every tick, it goes at 12000.
                    if (SystemClock.uptimeMillis() - startTimeMillis >= settings.maxTimeMillisToRemainShown)
                        removePacerView();
                    else
                    {
                        Double reading = OverlayManagerService.this.handler.service.getScalarMeasurementReading(OverlayManagerService.this.handler.getRewardMeasurementId(),
                                true);

                        if (reading == null)
                        {
                            // No reading available, so the time above the threshold is paused
                            if (pauseStartTime == null)
                                pauseStartTime = SystemClock.uptimeMillis();
                        }
                        else
                        {
                            if (pauseStartTime != null)
                            {
                                timePaused += SystemClock.uptimeMillis() - pauseStartTime;
                                pauseStartTime = null;
                            }

                            if (reading >= settings.hrvUpperThreshold)
                            {
                                if (lastTimeThresholdCrossed == null)
                                {
                                    lastTimeThresholdCrossed = SystemClock.uptimeMillis();
                                    timePaused = 0;
                                }
                            }
                            else
                                lastTimeThresholdCrossed = null;
                        }

                        // Removing the pacer ends the loop, since that path posts no new message,
                        // and removePacerView also cancels this instance.
                        if (lastTimeThresholdCrossed != null && pauseStartTime == null && SystemClock.uptimeMillis() - lastTimeThresholdCrossed - timePaused >= settings.hrvUpperThresholdDurationMillis)
                            removePacerView();
                        else
                        {
                            Message m = obtainMessage(1);
                            sendMessageDelayed(m, 30);
                        }
                    }
                }
            }
        };

        /**
         * The start time for the maximum show time is taken here, so each new instance gives the
         * pacer a new full period.
         */
        public NotAlwaysShownPacer(NotAlwaysShownPacerSettings settings)
        {
            this.settings = settings;
            startTimeMillis = SystemClock.uptimeMillis();
            
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, 30);
        }

        public void cancel()
        {
            handler.removeMessages(1);
        }
    }

    /**
     * Self-removal timer of a pacer shown with an HRV alert; null otherwise.
     */
    private NotAlwaysShownPacer notAlwaysShownPacer;

    /**
     * Displays the FeedbackBackgroundView over the whole screen. Touches pass through it to the apps below.
     */
    private void setupScreenOverlayView()
    {
        if (handler.screenOverlayView != null)
            return;

        // Cleared so a new overlay does not start from an old reward history.
        handler.screenOverlayRewardSmoother.reset();

        handler.screenOverlayView = new FeedbackBackgroundView(this);

        WindowManager windowSystem = (WindowManager) getSystemService(WINDOW_SERVICE);

        // FLAG_NOT_TOUCHABLE passes every touch to the windows below, and FLAG_LAYOUT_IN_SCREEN
        // lays the window out over the whole screen.
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // Remove the pacer view while the overlay is added, so it can be added back on top of the overlay
        WindowManager.LayoutParams oldPacerLayoutParams;
        if (handler.pacerView != null)
            oldPacerLayoutParams = (WindowManager.LayoutParams) handler.pacerView.getLayoutParams();
        else
            oldPacerLayoutParams = null;

        // The pacer is re-created at its height before the bottom text and HR graph enlarged it
        final int oldPacerDefaultHeight = oldPacerLayoutParams != null ? ((PacerView) handler.pacerView).getDefaultViewHeight() : 0;
        if (oldPacerLayoutParams != null)
        {
            windowSystem.removeView(handler.pacerView);
            // NULL so that setupPacerView() builds the view again
            handler.pacerView = null;
        }

        windowSystem.addView(handler.screenOverlayView, windowLayout);

        if (oldPacerLayoutParams != null)
        {
            // Width comes from the old window layout and height from the default view height read
            // above; x and y keep the pacer where it was.
            Rect oldPacerViewBounds = new Rect(oldPacerLayoutParams.x, oldPacerLayoutParams.y, oldPacerLayoutParams.x + oldPacerLayoutParams.width, oldPacerLayoutParams.y + oldPacerDefaultHeight);
            setupPacerView(oldPacerViewBounds);
        }

        // Reads the saved fade-to-gray choice, where only "1" turns it on;
        // ACTION_CHECK_VISUAL_SETTINGS can change it later.
        boolean fadeToGray = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.FadeToGray).equals("1");
        handler.screenOverlayView.setGrayOverlayUsage(fadeToGray);

    }

    private void removeScreenOverlayView()
    {
        if (handler.screenOverlayView == null)
            return;

        WindowManager windowSystem = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowSystem.removeView(handler.screenOverlayView);
        handler.screenOverlayView = null;
    }

    /**
     * Shows the HRV alert activity.
     */
    private void showHRVAlert()
    {
        // The receiver and pacer setup happen only for the first alert until it is dismissed;
        // every call still opens the alert activity.
        if (hrvAlertBroadcastReceiver == null)
        {
            // Reads the latest start Intent, so a NotAlwaysShownPacerSettings extra brings up the
            // pacer with each first alert.
            Parcelable pacer = mostRecentIntent.getParcelableExtra(CONFIGURATION_OPTION_PACER_SETTINGS);
            if (pacer != null && pacer instanceof NotAlwaysShownPacerSettings)
            {
                if (notAlwaysShownPacer != null)
                    notAlwaysShownPacer.cancel();
                notAlwaysShownPacer = new NotAlwaysShownPacer((NotAlwaysShownPacerSettings) pacer);
                setupPacerView();
            }
            

            hrvAlertBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    // On dismissal the receiver removes itself, puts back the screen overlay if
                    // the start Intent asks for it, and restarts the alert timing.
                    if (HRVAlertActivity.ACTION_DISMISSED.equals(action))
                    {
                        unregisterReceiver(this);
                        hrvAlertBroadcastReceiver = null;

                        if (mostRecentIntent.getBooleanExtra(CONFIGURATION_OPTION_GREY_OUT_APPS, false))
                            setupScreenOverlayView();

                        if (hrvAlert != null)
                            hrvAlert.skip();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(HRVAlertActivity.ACTION_DISMISSED);

            registerReceiver(hrvAlertBroadcastReceiver, filter);
        }

        Intent intent = new Intent(this, HRVAlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // The screen overlay is set up again when the alert is dismissed
        removeScreenOverlayView();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.d(TAG, "in onTaskRemoved");
        // Removing the app's task from recents ends the session and stops both services.
        stopSelfIfStarted();
    }
}
