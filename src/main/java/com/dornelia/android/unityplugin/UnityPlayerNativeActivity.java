/*
 * Hosts the Unity player and links it to a bound controller service that manages a sensor device
 * connection, runtime permissions and a floating breath pacer window. Unity starts the flow by
 * calling initialize or initializeSessionReview, which set the mode and post requestPermissions
 * and connectUnityClient to the shared handler. requestPermissions moves storage, overlay and
 * optional permissions through NONE, PENDING and COMPLETE, and the permission callbacks resume it.
 * registerWithService acts only once all three are COMPLETE: its first call binds the service, and
 * a later call (from the service connection or onResume) registers the broadcast receiver and runs
 * connectUnityClient, which sends Unity's "Client" object a Connect message. Lifecycle callbacks
 * pair up: onPause/onResume swap the receiver and a service pause handle, and onStop/onStart close
 * the service, hide the pacer and later restore it.
 */
package com.dornelia.android.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dornelia.android.bfb.overlay.OverlayManagerService;
import com.dornelia.android.widget.PacerView;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.DifficultyLevelChooser;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.support.Compat;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public final class UnityPlayerNativeActivity
        extends com.unity3d.player.UnityPlayerNativeActivity
{
    /**
     * Also used as the SharedPreferences file name that holds the saved pacer window position.
     */
    private final static String TAG = UnityPlayerNativeActivity.class.getSimpleName();
    
    /**
     * Request code for the system Bluetooth-enable screen; onActivityResult treats a cancelled
     * result as a lost device connection.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    
    /**
     * Each permission request uses its own code so onRequestPermissionsResult can tell them apart;
     * the overlay code is declared further down.
     */
    private final static int STORAGE_PERMISSION_REQUEST_CODE = 789984;
    private final static int OPTIONAL_PERMISSIONS_REQUEST_CODE = 789986;
    
    /**
     * Optional because refusing them never finishes the activity: their result marks the stage
     * COMPLETE whatever the user chose.
     */
    private final static String[] OPTIONAL_PERMISSIONS = new String[] {
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * NONE means Unity has not called either initialize method yet; connectUnityClient does
     * nothing and requestPermissions checks only storage while it holds.
     */
    private enum UnityClientInitializationStatus {
        NONE, TRAINING_WITH_SENSORS, SESSION_REVIEW
    }
    
    /**
     * Reset to NONE only in onDestroy, so only the first initialize call on an activity instance
     * takes effect.
     */
    private UnityClientInitializationStatus unityClientInitializationStatus = UnityClientInitializationStatus.NONE;
    /**
     * Set when Connect is sent to Unity and cleared on service disconnect, so Unity gets at most
     * one Connect before a Disconnect.
     */
    private boolean unityClientConnected = false;
    /**
     * Set by the public show methods and cleared by hideBreathPacerOverlay(); onStart reads it to
     * recreate the pacer that onStop removed.
     */
    private boolean restoreBreathPacerOverlayOnStart = false;
    
    /**
     * Bounds that the pacer window is pushed inside; null means only the display edges limit it.
     */
    private Rect breathPacerOverlayDefaultArea = null;
    
    /**
     * Set in onStop and checked in onStart, so only a restart after a stop (not the first start)
     * can ask Unity to reload.
     */
    private boolean isStopped = false;
    
    /**
     * PENDING means a system dialog or settings screen is open and the flow waits for its result;
     * the service is bound only once every stage is COMPLETE.
     */
    private enum PermissionRequestStatus {
        NONE,
        PENDING,
        COMPLETE
    }
    /**
     * onStart resets storage to NONE (unless the overlay screen is pending), so storage is checked
     * again on every start.
     */
    private PermissionRequestStatus storagePermissionRequestStatus = PermissionRequestStatus.NONE;
    private PermissionRequestStatus optionalPermissionsRequestStatus = PermissionRequestStatus.NONE;
    
    /**
     * Created in each onResume and nulled in onPause; a non-null value also stands for "resumed",
     * which registerWithService and connectUnityClient require.
     */
    private ServiceBroadcastReceiver serviceBroadcastReceiver;
    /**
     * Holds the bound service and the pacer view, and queues the runnables that the public methods
     * post.
     */
    private final OverlayManagerService.Handler handler = new OverlayManagerService.Handler();
    /**
     * Non-null from the moment binding starts, which stops registerWithService from binding a
     * second time.
     */
    private ConcreteServiceConnection serviceConnection = null;
    
    /**
     * Does nothing unless the service is bound, the activity is resumed and a mode is set;
     * registerWithService runs it again once those hold.
     */
    private final Runnable connectUnityClient = new Runnable() {
        @Override
        public void run() {
            if (handler.service != null &&
                serviceBroadcastReceiver != null &&
                unityClientInitializationStatus != UnityClientInitializationStatus.NONE)
            {
                // Session review needs no device, so Unity is connected at once.
                if (unityClientInitializationStatus != UnityClientInitializationStatus.TRAINING_WITH_SENSORS) {
                    onServiceConnectedToDevice();
                }
                else if (handler.service.isConnectedToDevice()) {
                    onServiceConnectedToDevice();

                    // A null result counts as not receiving.
                    Boolean isReceivingRRIntervals = handler.service.isReceivingRRIntervals();
                    if (isReceivingRRIntervals != null && isReceivingRRIntervals.booleanValue()) {
                        onServiceConnectedAndReceivingData();
                    }
                }
                else if (!handler.service.isConnectingToDevice()) {
                    // Starts a reconnect only when none is under way; other result codes are left
                    // to the connection broadcasts handled by the receiver.
                    int connectResultCode = handler.service.restoreLastConnection(BFBLibControllerService.DEVICE_CONNECT_TIMEOUT);

                    if (connectResultCode == BFBLibControllerService.ConnectResultCode.FAILURE) {
                        // In training mode this shows the camera prompt or opens the scanner.
                        onServiceDisconnectedFromDevice();
                    }
                    else if (connectResultCode == BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED) {
                        // Bluetooth is off; ask the user to enable it.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                        // The answer arrives in onActivityResult with REQUEST_ENABLE_BT.
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        }
    };
    /**
     * Wraps requestPermissions() so initialize can post it to the handler ahead of
     * connectUnityClient.
     */
    private final Runnable requestPermissions = new Runnable() {
        @Override
        public void run() {
            requestPermissions();
        }
    };
    
    /**
     * Callable only once the service connection has delivered the service; the service's result
     * code is returned unchanged.
     */
    public int startSession(String sessionType, String sessionSubtype) {
        return handler.service.startSession(sessionType, sessionSubtype);
    }
    
    /**
     * Same precondition as startSession: the service must already be bound.
     */
    public int stopSession() {
        return handler.service.stopSession();
    }
    
    /**
     * Acquired in onPause while the service is bound and released in onResume or onDestroy; at
     * most one is held.
     */
    private BFBLibControllerService.PauseHandle pauseHandle;
    
    @Override
    protected void onDestroy() {
        // Release any pause still held before unbinding, while the service can still take the
        // call.
        if (pauseHandle != null) {
            pauseHandle.close();
            pauseHandle = null;
        }
        
        // Resetting the mode makes the initialize methods usable again on this instance.
        isStopped = false;
        unityClientInitializationStatus = UnityClientInitializationStatus.NONE;

        // Unbind from the service.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Cleared here because unbinding does not trigger onServiceDisconnected, so nothing else
        // would null it.
        handler.service = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // A fresh receiver each resume; registerWithService registers it only if the service is
        // bound, otherwise ConcreteServiceConnection registers it later.
        serviceBroadcastReceiver = new ServiceBroadcastReceiver();
        registerWithService();
        
        // The pause taken in onPause ends once the activity is back in the foreground.
        if (pauseHandle != null) {
            pauseHandle.close();
            pauseHandle = null;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregisters through the same LocalBroadcastManager instance the receiver was registered
        // with.
        if (handler.service != null && serviceBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(handler.service).unregisterReceiver(serviceBroadcastReceiver);
        }
        serviceBroadcastReceiver = null;
        
        // The null check keeps a second onPause from overwriting, and so leaking, a handle that is
        // still open.
        if (handler.service != null && pauseHandle == null) {
            pauseHandle = handler.service.acquirePause();
        }
    }
    
    /**
     * Binding callback: on success it stores the service and calls registerWithService, which
     * finishes receiver setup and the Unity connect; any failure finishes the activity.
     */
    private final class ConcreteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service == null) {
                Log.w(TAG, "Service binder is null.");
                finish();
            }
            else {
                // The binder must be the service's LocalBinder, so this works only for a service
                // running in the same process.
                handler.service = ((BFBLibControllerService.LocalBinder)service).getService();
                
                if (handler.service == null) {
                    Log.w(TAG, "Service binder doesn't provide a service.");
                    finish();
                }
                else {
                    Log.i(TAG, "Connected to service.");
                    registerWithService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "Disconnected from service.");

            // Unity hears Disconnect only if it was told Connect earlier.
            if (unityClientConnected) {
                unityClientConnected = false;
                UnityPlayer.UnitySendMessage("Client", "Disconnect", "");
            }

            finish();
        }
    };

    /**
     * Maps the three device-state actions to their handlers; the storage mount and unmount actions
     * fall through to the scanner check below.
     */
    private final class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action)) {
                onServiceDisconnectedFromDevice();
            }
            else if (BFBLibControllerService.ACTION_CONNECTED.equals(action)) {
                onServiceConnectedToDevice();
            }
            else if (BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA.equals(action)) {
                onServiceConnectedAndReceivingData();
            }

            // Runs for every action received, not only the storage ones.
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(context, intent);
        }
    }

    /**
     * Only training mode reacts; session review ignores device loss. On the UI thread it shows the
     * camera prompt if still due, otherwise a toast and the scanner.
     */
    private void onServiceDisconnectedFromDevice() {
        if (unityClientInitializationStatus == UnityClientInitializationStatus.TRAINING_WITH_SENSORS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!showCameraAlertDialog()) {
                        Toast.makeText(UnityPlayerNativeActivity.this, R.string.bfblib_ble_lost_connection, Toast.LENGTH_SHORT).show();

                        final Intent onDeviceConnectIntent = new Intent();
                        // Given to the scanner so it can bring this activity back; CLEAR_TOP
                        // closes whatever is stacked above it.
                        onDeviceConnectIntent.setComponent(new ComponentName(UnityPlayerNativeActivity.this, UnityPlayerNativeActivity.class));
                        onDeviceConnectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        final Intent scannerIntent = new Intent(UnityPlayerNativeActivity.this, PulseMeterScannerActivity.class);
                        scannerIntent.putExtra(PulseMeterScannerActivity.EXTRA_ON_DEVICE_CONNECT_INTENT, onDeviceConnectIntent);

                        startActivity(scannerIntent);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled Bluetooth prompt is handled as a lost connection; any other result takes no
        // action here.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                onServiceDisconnectedFromDevice();                
            }
        }
        else if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            // Marked COMPLETE whether or not the overlay permission was granted;
            // requestPermissions then goes on to the optional permissions.
            overlayPermissionRequestStatus = PermissionRequestStatus.COMPLETE;
            requestPermissions();
            if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                    optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE) {
                registerWithService();
            }
        }
    }

    /**
     * Two phases. First, once all three permission stages are COMPLETE, bind the service (done
     * once). Second, once the service is bound and the activity resumed, register the receiver and
     * connect Unity. Many callers invoke it; each does nothing until its preconditions hold.
     */
    private void registerWithService() {
        if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
            optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE &&
            overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE)
        {
            // Bind to the service.
            if (serviceConnection == null) {
                serviceConnection = new ConcreteServiceConnection();
                Intent serviceIntent = new Intent(this, BFBLibControllerService.class);
                // The activity cannot work without the service, so a failed bind ends it.
                if (!bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.w(TAG, "Unable to connect to service.");
                    finish();
                    return;
                }
            }
            
            if (handler.service != null && serviceBroadcastReceiver != null) {
                // Applies the service's current session-storage state now, since the receiver
                // registered below hears only later changes.
                PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(this, handler.service.getSessionStorageIntent(), true);

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BFBLibControllerService.ACTION_DISCONNECTED);
                intentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED);
                intentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA);
                intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED);
                intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED);
                LocalBroadcastManager.getInstance(handler.service).registerReceiver(serviceBroadcastReceiver, intentFilter);

                // Cancels a posted copy of connectUnityClient and runs it now, on the current
                // thread, so it does not run twice.
                handler.removeCallbacks(connectUnityClient);
                connectUnityClient.run();
            }
        }
    }

    /**
     * Reads the service state again on the UI thread, so a broadcast that arrives late shows no
     * toast once data has stopped.
     */
    private void onServiceConnectedAndReceivingData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handler.service != null &&
                    handler.service.isReceivingRRIntervals() != null &&
                    handler.service.isReceivingRRIntervals().booleanValue())
                {
                    Toast.makeText(UnityPlayerNativeActivity.this, R.string.bfblib_toast_receiving_rr_intervals, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Clears the camera prompt flag, so a later disconnect goes straight to the scanner.
     * Difficulty preferences load before Unity hears Connect, and the message argument is the text
     * of the service's native handle.
     */
    private void onServiceConnectedToDevice() {
        if (unityClientInitializationStatus != UnityClientInitializationStatus.NONE) {
            cameraAlertDialogNeedsShowing = false;
            
            if (!unityClientConnected) {
                DifficultyLevelChooser.loadDefaultUserDifficultyLevelPreferences(handler.service, handler.service);

                unityClientConnected = true;
                UnityPlayer.UnitySendMessage("Client", "Connect", handler.service.getNativeApplicationHandle().toString());
            }
        }
    }
    
    /**
     * Stops listening for broadcasts and closes the service's device use; the binding stays, and
     * the next onResume creates a new receiver.
     */
    public synchronized void disconnectServiceFromDevice() {
        if (handler.service != null) {
            if (serviceBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(handler.service).unregisterReceiver(serviceBroadcastReceiver);
                serviceBroadcastReceiver = null;
            }
        
            handler.service.close();
        }
    }
    
    /**
     * Declared apart from the other stages but follows the same three-state rules.
     */
    private PermissionRequestStatus overlayPermissionRequestStatus = PermissionRequestStatus.NONE;
    private final static int OVERLAY_PERMISSION_REQUEST_CODE = 789985;
    
    /**
     * Runs the stages in order: storage in every mode, then the mode-specific ones. Each PENDING
     * stage returns early, and the matching result callback calls this method again to go on.
     * While the mode is NONE only storage is settled, so binding waits for initialize.
     */
    private void requestPermissions() {
        final int pid = android.os.Process.myPid();
        final int uid = android.os.Process.myUid();
        
        if (storagePermissionRequestStatus == PermissionRequestStatus.NONE) {
            // Below Android M, permissions are granted at install, so storage counts as done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, pid, uid) != PackageManager.PERMISSION_GRANTED)
            {
                storagePermissionRequestStatus = PermissionRequestStatus.PENDING;
                Compat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST_CODE);
                return;
            } else {
                storagePermissionRequestStatus = PermissionRequestStatus.COMPLETE;
                if (optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE &&
                        overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE) {
                    registerWithService();
                }
            }
        } else if (storagePermissionRequestStatus == PermissionRequestStatus.PENDING) {
            // Waits for onRequestPermissionsResult.
            return;
        } else if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, pid, uid) != PackageManager.PERMISSION_GRANTED) {
            // Storage was settled earlier but is not granted now, so the activity ends.
            finish();
            return;
        }

        // Session review needs neither overlay nor optional permissions, so both are marked
        // COMPLETE without asking.
        if (unityClientInitializationStatus == UnityClientInitializationStatus.SESSION_REVIEW) {
            if (optionalPermissionsRequestStatus == PermissionRequestStatus.NONE) {
                optionalPermissionsRequestStatus = PermissionRequestStatus.COMPLETE;
                if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                        overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE) {
                    registerWithService();
                }
            }
            if (overlayPermissionRequestStatus == PermissionRequestStatus.NONE) {
                overlayPermissionRequestStatus = PermissionRequestStatus.COMPLETE;
                if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                        optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE) {
                    registerWithService();
                }
            }
        } else if (unityClientInitializationStatus != UnityClientInitializationStatus.NONE) {
            // Training mode asks for the overlay first and returns while that screen is open, so
            // the optional permissions are asked only after its result.
            if (overlayPermissionRequestStatus == PermissionRequestStatus.NONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Compat.canDrawOverlays(this)) {
                    overlayPermissionRequestStatus = PermissionRequestStatus.PENDING;
                    Compat.requestOverlayPermission(this, OVERLAY_PERMISSION_REQUEST_CODE);
                    return;
                } else {
                    overlayPermissionRequestStatus = PermissionRequestStatus.COMPLETE;
                    if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                            optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE) {
                        registerWithService();
                    }
                }
            }

            // Asks only for optional permissions not yet granted. If CAMERA is granted but
            // ACCESS_COARSE_LOCATION is not, the request holds that one permission; a list still
            // null means nothing is missing.
            if (optionalPermissionsRequestStatus == PermissionRequestStatus.NONE) {
                ArrayList<String> optionalPermissionsToRequest = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int n = 0; n < OPTIONAL_PERMISSIONS.length; n++) {
                        if (checkPermission(OPTIONAL_PERMISSIONS[n], pid, uid) != PackageManager.PERMISSION_GRANTED) {
                            if (optionalPermissionsToRequest == null) {
                                optionalPermissionsToRequest = new ArrayList<String>();
                            }
                            optionalPermissionsToRequest.add(OPTIONAL_PERMISSIONS[n]);
                        }
                    }
                }

                if (optionalPermissionsToRequest == null) {
                    optionalPermissionsRequestStatus = PermissionRequestStatus.COMPLETE;
                    if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                        overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE) {
                        registerWithService();
                    }
                } else {
                    optionalPermissionsRequestStatus = PermissionRequestStatus.PENDING;
                    Compat.requestPermissions(this, optionalPermissionsToRequest.toArray(new String[optionalPermissionsToRequest.size()]), OPTIONAL_PERMISSIONS_REQUEST_CODE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
        case STORAGE_PERMISSION_REQUEST_CODE:
            storagePermissionRequestStatus = PermissionRequestStatus.COMPLETE;

            // An empty result counts as a refusal.
            if (grantResults.length == 0) {
                finish();
            } else {
                // Only WRITE_EXTERNAL_STORAGE decides the outcome; any other entry in the result
                // is ignored.
                for (int n = 0; n < grantResults.length; n++) {
                    if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[n]) &&
                            grantResults[n] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        return;
                    }
                }
                
                // Continues with the overlay and optional stages now that storage is granted.
                requestPermissions();
                if (optionalPermissionsRequestStatus == PermissionRequestStatus.COMPLETE &&
                        overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE) {
                    registerWithService();
                }
            }
            break;

        case OPTIONAL_PERMISSIONS_REQUEST_CODE:
            // The stage completes even if every optional permission was denied.
            optionalPermissionsRequestStatus = PermissionRequestStatus.COMPLETE;
            if (storagePermissionRequestStatus == PermissionRequestStatus.COMPLETE &&
                    overlayPermissionRequestStatus == PermissionRequestStatus.COMPLETE) {
                registerWithService();
            }
            break;
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Keeps storage state while the overlay screen is pending, so the flow resumes from the
        // overlay result instead of restarting at storage.
        if (overlayPermissionRequestStatus != PermissionRequestStatus.PENDING) {
            storagePermissionRequestStatus = PermissionRequestStatus.NONE;
        }
        // Lets the camera prompt appear once more after each start.
        cameraAlertDialogNeedsShowing = true;
        
        if (isStopped) {
            isStopped = false;
            
            // Reload the screen if necessary.
            if (unityClientConnected && unityClientInitializationStatus == UnityClientInitializationStatus.SESSION_REVIEW) {
                // Only session review is reloaded; a training client is reconnected through the
                // service instead.
                UnityPlayer.UnitySendMessage("Client", "Reload", "");
            }
        }
        
        if (restoreBreathPacerOverlayOnStart) {
            // Rebuilds the pacer that onStop removed, since Unity has not asked to hide it.
            showBreathPacerOverlay.run();
        }
        
        // Rechecks permissions on each start; this may also lead to binding and registration.
        requestPermissions();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        isStopped = true;
        
        if (handler.service != null) {
            // Every stop ends the running session and closes the device, although the service
            // stays bound.
            handler.service.stopSession();
            handler.service.close();
        }
        
        // Uses the inner runnable, not the public method, so restoreBreathPacerOverlayOnStart
        // stays set for onStart.
        hideBreathPacerOverlay.run();
        
        if (cameraAlertDialog != null) {
            // Dismissed so no dialog window outlives the visible activity; onStart re-arms the
            // prompt.
            cameraAlertDialog.dismiss();
            cameraAlertDialog = null;
        }
    }
    
    /**
     * Synchronized because it is called from Unity. The work is posted to the handler, permissions
     * first; connectUnityClient does nothing if the service is not bound yet, and
     * registerWithService runs it again later.
     */
    public synchronized void initialize() {
        if (unityClientInitializationStatus == UnityClientInitializationStatus.NONE) {
            unityClientInitializationStatus = UnityClientInitializationStatus.TRAINING_WITH_SENSORS;
            handler.post(requestPermissions);
            handler.post(connectUnityClient);
        }
    }
    
    /**
     * Same as initialize but chooses session review, which skips the overlay and optional
     * permissions.
     */
    public synchronized void initializeSessionReview() {
        if (unityClientInitializationStatus == UnityClientInitializationStatus.NONE) {
            unityClientInitializationStatus = UnityClientInitializationStatus.SESSION_REVIEW;
            handler.post(requestPermissions);
            handler.post(connectUnityClient);
        }
    }
    
    /**
     * If a pacer already exists, only its default area is updated. Otherwise the window is 220dp
     * wide (at most the display width) and 64dp high, placed at the saved position or by default
     * centred at the top, then clamped to the display and then to the default area.
     */
    private void setupPacerView() {
        if (handler.pacerView != null) {
            ((com.dornelia.android.overlay.widget.PacerView)handler.pacerView).setDefaultArea(breathPacerOverlayDefaultArea);
        } else {
            final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            final Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);

            final Rect windowRect = new Rect();
            final SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);

            // At density 3 on a 1080px-wide display, 220dp is 660px, so the default left is 540 -
            // 330 = 210 and right is 870.
            int windowWidth = Math.min((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220.0f, displayMetrics), displaySize.x);

            windowRect.left = settings.getInt("pacerView.x", displaySize.x / 2 - windowWidth / 2);
            windowRect.right = windowRect.left + windowWidth;

            // With a saved x of 600 and width 660, right would be 1260, so it is pinned to 1080
            // and left becomes 420.
            if (windowRect.right > displaySize.x) {
                windowRect.right = displaySize.x;
                windowRect.left = windowRect.right - windowWidth;
            }

            // At density 2, 64dp gives 128px of height.
            int windowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0f, displayMetrics);

            windowRect.top = settings.getInt("pacerView.y", 0);
            windowRect.bottom = windowRect.top + windowHeight;

            if (windowRect.bottom > displaySize.y) {
                windowRect.bottom = displaySize.y;
                windowRect.top = windowRect.bottom - windowHeight;
            }
            
            // Keep the pacer window inside the default area, if one is given.
            if (breathPacerOverlayDefaultArea != null) {
                // Shifts the window right, keeping its width, when it starts left of the area.
                if (windowRect.left < breathPacerOverlayDefaultArea.left) {
                    windowRect.right += breathPacerOverlayDefaultArea.left - windowRect.left;
                    windowRect.left = breathPacerOverlayDefaultArea.left;
                }
                // Shifts it left when it overruns the area. If the area is narrower than the
                // window, left is pinned to the area and the window shrinks: an area of 100..500
                // and width 660 end as 100..500.
                if (windowRect.right > breathPacerOverlayDefaultArea.right) {
                    windowRect.left -= windowRect.right - breathPacerOverlayDefaultArea.right;
                    windowRect.right = breathPacerOverlayDefaultArea.right;

                    if (windowRect.left < breathPacerOverlayDefaultArea.left) {
                        windowRect.left = breathPacerOverlayDefaultArea.left;
                    }
                }
                // Same shift vertically for a window above the area.
                if (windowRect.top < breathPacerOverlayDefaultArea.top) {
                    windowRect.bottom += breathPacerOverlayDefaultArea.top - windowRect.top;
                    windowRect.top = breathPacerOverlayDefaultArea.top;
                }
                // Same rule at the bottom: a window taller than the area is cut to the area's
                // height.
                if (windowRect.bottom > breathPacerOverlayDefaultArea.bottom) {
                    windowRect.top -= windowRect.bottom - breathPacerOverlayDefaultArea.bottom;
                    windowRect.bottom = breathPacerOverlayDefaultArea.bottom;

                    if (windowRect.top < breathPacerOverlayDefaultArea.top) {
                        windowRect.top = breathPacerOverlayDefaultArea.top;
                    }
                }
            }
            
            // The overload does nothing if a view already exists, which the enclosing branch has
            // ruled out.
            setupPacerView(windowRect);
            
            if (handler.pacerView != null) {
                ((com.dornelia.android.overlay.widget.PacerView)handler.pacerView).setDefaultArea(breathPacerOverlayDefaultArea);
            }
        }
    }

    /**
     * Adds the pacer as a system overlay window that takes no focus and lets touches outside it
     * reach the windows below.
     */
    private void setupPacerView(Rect windowRect) {
        if (handler.pacerView == null) {
            handler.pacerView = new com.dornelia.android.overlay.widget.PacerView(this);
            
            final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    windowRect.width(), windowRect.height(),
                    windowRect.left, windowRect.top,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            // With top-start gravity, x and y are offsets from the top-left corner, the same
            // values savePacerViewPos stores and setupPacerView reads back.
            params.gravity = Gravity.TOP | Gravity.START;

            windowManager.addView(handler.pacerView, params);
            handler.pacerView.setText("0");
            handler.pacerView.setOnTouchListener(pacerViewTouchListener);
        }
    }

    /**
     * Saves the position when a touch ends; returning false leaves the event unconsumed, so the
     * view's own touch handling still gets it.
     */
    private final View.OnTouchListener pacerViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The mask removes the pointer index, so an up from any gesture counts.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            
            if (action == MotionEvent.ACTION_UP) {
                savePacerViewPos();
            }
            return false;
        }
    };

    /**
     * Stores the window's layout x and y under the keys setupPacerView reads; apply writes them in
     * the background.
     */
    private void savePacerViewPos() {
        if (handler.pacerView != null) {
            final WindowManager.LayoutParams pacerViewLayoutParams = (WindowManager.LayoutParams)handler.pacerView.getLayoutParams();
            final SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
            final SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putInt("pacerView.x", pacerViewLayoutParams.x);
            settingsEditor.putInt("pacerView.y", pacerViewLayoutParams.y);
            settingsEditor.apply();
        }
    }
    
    /**
     * Compares the view before and after setup, so the handler messages are sent only when this
     * call created a new view, not when one already existed.
     */
    private final Runnable showBreathPacerOverlay = new Runnable() {
        @Override
        public void run() {            
            final PacerView currentPacerView = handler.pacerView;            
            setupPacerView();

            if (currentPacerView == null && handler.pacerView != null) {
                handler.sendEmptyMessage(4);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(2);
                handler.sendEmptyMessage(3);
            }
        }
    };
    
    /**
     * The position is saved before removal, so a recreated pacer appears where the user left it.
     */
    private void removePacerView() {
        if (handler.pacerView != null) {
            savePacerViewPos();
            
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(handler.pacerView);
            handler.pacerView = null;
        }
    }
    
    /**
     * Removes the queued messages only when this call actually removed a view.
     */
    private final Runnable hideBreathPacerOverlay = new Runnable() {
        @Override
        public void run() {
            final PacerView currentPacerView = handler.pacerView;
            removePacerView();

            if (currentPacerView != null && handler.pacerView == null) {
                handler.removeMessages(1);
                handler.removeMessages(2);
                handler.removeMessages(3);
            }
        }
    };
    
    /**
     * Does nothing when overlays cannot be drawn. On the handler it clears the default area and
     * marks the pacer for restore on the next start.
     */
    public void showBreathPacerOverlay() {
        if (Compat.canDrawOverlays(this)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    breathPacerOverlayDefaultArea = null;
                    restoreBreathPacerOverlayOnStart = true;
                    showBreathPacerOverlay.run();
                }
            });
        }
    }
    
    public void showBreathPacerOverlay(final Rect defaultArea) {
        if (Compat.canDrawOverlays(this)) {
            // Copied at call time, so the caller's later changes to defaultArea do not move the
            // pacer.
            final Rect rect = new Rect(defaultArea);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    breathPacerOverlayDefaultArea = rect;
                    restoreBreathPacerOverlayOnStart = true;
                    showBreathPacerOverlay.run();
                }
            });
        }
    }
    
    /**
     * Clearing the restore flag stops onStart from rebuilding the pacer.
     */
    public void hideBreathPacerOverlay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                restoreBreathPacerOverlayOnStart = false;
                hideBreathPacerOverlay.run();
            }
        });
    }
    
    /**
     * Volatile because it is written on the connect paths and read on the UI thread. Set on each
     * start and cleared by the first check or by a device connect, so at most one prompt shows per
     * start.
     */
    private volatile boolean cameraAlertDialogNeedsShowing = true;
    private AlertDialog cameraAlertDialog = null;
    
    /**
     * Returns true only when a dialog was shown; the flag is cleared even when the camera is
     * unsupported, so later disconnects skip straight to the toast and scanner.
     */
    private boolean showCameraAlertDialog() {
        if (cameraAlertDialogNeedsShowing) {
            cameraAlertDialogNeedsShowing = false;

            if (handler.service.isCameraFeatureSupported()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(handler.service.getCameraAlertDialogTitle())
                        .setMessage(handler.service.getCameraAlertDialogMessageText())
                        .setPositiveButton(handler.service.getCameraAlertDialogPositiveButtonTitle(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cameraAlertDialog = null;

                                // A nonzero code is treated as failure; with the flag already
                                // cleared, the disconnect path opens the scanner.
                                int connectResultCode = handler.service.connectCamera();

                                if (connectResultCode != 0) {
                                    onServiceDisconnectedFromDevice();
                                }
                            }
                        })
                        .setNegativeButton(handler.service.getCameraAlertDialogNegativeButtonTitle(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cameraAlertDialog = null;

                                // Declining the camera leads to the scanner.
                                onServiceDisconnectedFromDevice();
                            }
                        })
                        .setCancelable(false);

                // The reference lets onStop dismiss a dialog still open.
                cameraAlertDialog = builder.create();
                cameraAlertDialog.show();
                return true;
            }
        }

        return false;
    }
    
    /**
     * Difficulty lookups are delegated to DifficultyLevelChooser with this activity as context and
     * need no bound service.
     */
    public String[] getDifficultyLevels() {
        return DifficultyLevelChooser.getItems(this);
    }
    
    /**
     * Requires the bound service and throws IllegalStateException without it; synchronized like
     * the other methods Unity calls.
     */
    public synchronized void setDefaultUserDifficultyLevel(String difficultyLevel) {
        if (handler.service == null) {
            throw new IllegalStateException();
        }
        
        DifficultyLevelChooser.setDefaultUserDifficultyLevel(this, handler.service, handler.service, difficultyLevel);
    }
    
    /**
     * Maps a level name to its id; findDifficultyLevelById does the reverse lookup.
     */
    public String getDifficultyLevelId(String difficultyLevel) {
        return DifficultyLevelChooser.getItemId(this, difficultyLevel);
    }
    
    public String findDifficultyLevelById(String difficultyLevelId) {
        return DifficultyLevelChooser.findItemById(this, difficultyLevelId);
    }
}
