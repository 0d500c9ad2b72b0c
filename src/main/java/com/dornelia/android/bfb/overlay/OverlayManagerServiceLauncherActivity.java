/*
 * Binds to BFBLibControllerService, loads the "Default" user and its difficulty preferences, then
 * drives a device connection and chooses between three outcomes: a connecting spinner, a
 * successful hand-off that starts OverlayManagerService and returns to the home screen, or a
 * failure path that may first offer a camera alert and otherwise opens PulseMeterScannerActivity.
 * onCreate requests the binding, and onServiceConnected starts the flow. onResume and onPause
 * register the broadcast receiver and hold a service pause, and onServiceConnected takes over that
 * work when binding finishes after resume. The fields service, pauseHandle and the three dialog
 * references are shared by the lifecycle methods, the dialog callbacks and the receiver. A
 * non-null difficultyLevelChooserDialog holds back both connection outcomes.
 */
package com.dornelia.android.bfb.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.dornelia.MobileOverlays.R;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.DifficultyLevelChooser;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.dornelia.common.registration.iFeelRegistration;

/**
 * Launcher to start an instance of an {@link OverlayManagerService}.
 * 
 * <p>Launches {@link OverlayManagerService} on behalf of the client.
 */
public final class OverlayManagerServiceLauncherActivity extends Activity {
    /** Whether the dialog that allows the user to select a difficulty level should be shown. */
    private static final boolean CAN_SHOW_DIFFICULTY_LEVEL_CHOOSER_DIALOG = false;
    
    /** Used to identify the request to enable Bluetooth. */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Log tag for every message this activity writes.
     */
    private static final String TAG = OverlayManagerServiceLauncherActivity.class.getSimpleName();
    

    /**
     * Set in onServiceConnected and cleared on disconnect or destroy. It is package-private so
     * DifficultyLevelDialogClickListener can close the service.
     */
    BFBLibControllerService service;
    /**
     * Non-null only between onResume and onPause. Its presence is also how onServiceConnected and
     * registerWithService tell that the activity is resumed.
     */
    private ServiceBroadcastReceiver serviceBroadcastReceiver;
    /**
     * Spinner shown while a connection attempt runs; null whenever no spinner is on screen.
     */
    private ProgressDialog connectionProgressDialog;
    /**
     * Pause taken from the service while the activity is visible. It is released in onPause or
     * onDestroy, and a null value means no pause is held.
     */
    private BFBLibControllerService.PauseHandle pauseHandle;
    /**
     * Set before bindService is called so that onDestroy only unbinds when onCreate got past both
     * registration checks.
     */
    private boolean serviceBindRequested = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder leaves nothing to talk to, so the activity closes.
            if (binder == null) {
                Log.w(TAG, "Service binder is null.");
                finish();
            } else {
                // The cast relies on the binder being the service's in-process LocalBinder.
                service = ((BFBLibControllerService.LocalBinder) binder).getService();
                if (service == null) {
                    Log.w(TAG, "Service binder doesn't provide a service.");
                    finish();
                } else {
                    // The user must be loaded before the difficulty preferences are read for it;
                    // the service is passed as both arguments.
                    service.loadUser("Default");
                    DifficultyLevelChooser.loadDefaultUserDifficultyLevelPreferences(service, service);

                    Log.i(TAG, "Connected to service.");
                    // Does nothing unless the activity is already resumed. Otherwise onResume
                    // registers later, once service is set.
                    registerWithService();
                    // Bound after onResume: the pause that onResume could not take is taken now.
                    if (serviceBroadcastReceiver != null && pauseHandle == null) {
                        pauseHandle = service.acquirePause();
                    }
                    
                    // Starts the connection flow as soon as binding completes, because
                    // runOverlayManagerService needs a non-null service.
                    showDifficultyLevelChooserDialog();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference keeps the null checks in onPause, onStop and the helpers
            // accurate before the activity closes.
            Log.i(TAG, "Disconnected from service.");
            service = null;
            finish();
        }
    };
    

    /**
     * Package-private so the click listener can clear it. While it is non-null, both device
     * outcomes do nothing, onActivityResult ignores the Bluetooth result, and onStop shuts the
     * BFBLib service down.
     */
    Dialog difficultyLevelChooserDialog = null;
    /**
     * When true, the next failed connection shows the camera alert instead of the scanner. It is
     * set again on every onStart and cleared once the alert has been offered or a device connects.
     */
    private volatile boolean cameraAlertDialogNeedsShowing = true;
    /**
     * Kept so onStop can dismiss an alert that is still open.
     */
    private AlertDialog cameraAlertDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips binding, so serviceBindRequested stays false and onDestroy will not
        // unbind.
        if (!iFeelRegistration.CheckRegistrationAndHRConsentAlertOnly(this)) {
        	return;
        }
        
        if (!iFeelRegistration.CheckServiceRunningOrDie(this)) {
        	return;
        }


        // connect to the service intent.
        // this will cause the service to be created.
        serviceBindRequested = true;
        Intent bfbLibServiceIntent = new Intent(this, BFBLibControllerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        if (!bindService(bfbLibServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "Unable to connect to service.");
            finish();
            
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The pause handle comes from the service, so it is released before the binding is
        // dropped.
        if (pauseHandle != null) {
            pauseHandle.close();
            pauseHandle = null;
        }
        // When a check in onCreate failed, there is no binding to undo.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
        }
        service = null;
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

        // Any running overlay manager service is stopped each time the activity starts. It is
        // started again only from onServiceConnectedToDevice or through the scanner's intents.
        stopService(new Intent(this, OverlayManagerService.class));
        
        // Re-arms the camera alert so each start can offer it once.
        cameraAlertDialogNeedsShowing = true;
    }
    
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
        // An open difficulty dialog at stop time means the user never chose, so the BFBLib service
        // is closed and stopped.
        if (difficultyLevelChooserDialog != null) {
            Log.d(TAG, "Closing and stopping the BFBLib service");
            if (service != null) {
                service.close();
            }
            stopService(new Intent(this, BFBLibControllerService.class));
        }

        // Dismissed so the alert does not outlive the visible activity.
        if (cameraAlertDialog != null) {
            cameraAlertDialog.dismiss();
            cameraAlertDialog = null;
        }
    }

    /**
     * Requires service to be non-null. If the device is already connecting, a spinner is shown; if
     * it is already connected, the overlay is started. Otherwise the last connection is restored:
     * SUCCESS means an attempt is under way and the spinner waits for an ACTION_CONNECTED
     * broadcast, a Bluetooth-disabled code asks the user to enable Bluetooth, and any other code
     * takes the disconnected path.
     */
    final void runOverlayManagerService() {
        if (service.isConnectingToDevice()) {
            onServiceConnectingToDevice();
        } else if (service.isConnectedToDevice()) {
            onServiceConnectedToDevice();
        } else {
            final int connectResultCode = service.restoreLastConnection(BFBLibControllerService.DEVICE_CONNECT_TIMEOUT);
            if (connectResultCode == BFBLibControllerService.ConnectResultCode.SUCCESS) {
                onServiceConnectingToDevice();
            } else if(connectResultCode == BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED) {
                // if we get an error telling us that bluetooth isn't turned on, we ask the user to turn it on.
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer comes back in onActivityResult with REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                onServiceDisconnectedFromDevice();
            }
        }
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        
        // A fresh receiver is created on each resume; onPause unregisters and drops it.
        serviceBroadcastReceiver = new ServiceBroadcastReceiver();
        // Registers only if binding has already finished.
        registerWithService();
        
        // acquire a pause while the activity is visible.
        if (service != null && pauseHandle == null) {
            pauseHandle = service.acquirePause();
        }
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
        
        // Unregisters through the same service-context LocalBroadcastManager that
        // registerWithService used.
        if (service != null && serviceBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(service).unregisterReceiver(serviceBroadcastReceiver);
        }
        // Nulling the receiver marks the activity as paused for registerWithService and
        // onServiceConnected.
        serviceBroadcastReceiver = null;

        if(pauseHandle != null) {
            pauseHandle.close();
            pauseHandle = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth answer is ignored while a difficulty dialog is open.
        if( (requestCode == REQUEST_ENABLE_BT) && (difficultyLevelChooserDialog == null ) ) {
            if(resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Bluetooth is now enabled");
                
                // Retries the restore once. Unlike runOverlayManagerService, any non-SUCCESS code,
                // including Bluetooth still disabled, falls to the disconnected path.
                final int connectResultCode = service.restoreLastConnection(BFBLibControllerService.DEVICE_CONNECT_TIMEOUT);
                if(connectResultCode == BFBLibControllerService.ConnectResultCode.SUCCESS) {
                    onServiceConnectingToDevice();
                } else {
                    onServiceDisconnectedFromDevice();
                }
            } else {
                // The user declined to enable Bluetooth, which is treated like a lost connection.
                Log.d(TAG, "Can't enable bluetooth - permission denied");
                onServiceDisconnectedFromDevice();
            }
        }
    }
    
    /**
     * Needs both a bound service and a resumed activity. It is called from onResume and
     * onServiceConnected so that whichever happens second does the registration.
     */
    private void registerWithService() {
        if (service != null && serviceBroadcastReceiver != null) {
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(OverlayManagerServiceLauncherActivity.this,
                    service.getSessionStorageIntent(), true);

            // The receiver acts on connected and disconnected, and passes every intent, including
            // the storage actions, to the session-storage check.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BFBLibControllerService.ACTION_DISCONNECTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED);
            LocalBroadcastManager.getInstance(service).registerReceiver(serviceBroadcastReceiver, intentFilter);
        }
    }
    
    private void showDifficultyLevelChooserDialog() {
        if (service != null) {
            runOverlayManagerService();
        }
    }

    /**
     * Dismisses the spinner and then either offers the camera alert or hands off to the scanner.
     */
    private void onServiceDisconnectedFromDevice() {
        if (difficultyLevelChooserDialog == null) {

            if (connectionProgressDialog != null) {
                connectionProgressDialog.dismiss();
                connectionProgressDialog = null;                
            }

            // Runs on the UI thread because this method is also reached from broadcast and dialog
            // callbacks.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the alert was shown, the hand-off waits for the user's choice. Both
                    // buttons can lead back here with the flag cleared, so the second pass reaches
                    // the scanner.
                    if(!showCameraAlertDialog()){
                        // make sure we're bound and started.
                        // this is important since it must keep running after we unbind from it.
                        final Intent bfbLibServiceIntent = new Intent(OverlayManagerServiceLauncherActivity.this, BFBLibControllerService.class);
                        startService(bfbLibServiceIntent);

                        Toast.makeText(OverlayManagerServiceLauncherActivity.this, R.string.overlay_app_lost_connection_message_text,
                                Toast.LENGTH_SHORT).show();
                        
                        // The start-stop intent names only the overlay component. The stop-start
                        // intent copies the default overlay extras, so it can start the overlay
                        // with full settings.
                        Intent onStartStopServiceIntent = new Intent();
                        onStartStopServiceIntent.setComponent(new ComponentName(OverlayManagerServiceLauncherActivity.this,
                                OverlayManagerService.class));
                        
                        Intent onStopStartServiceIntent = new Intent(getDefaultOverlayServiceIntent());
                        onStopStartServiceIntent.setComponent(new ComponentName(OverlayManagerServiceLauncherActivity.this,
                                OverlayManagerService.class));

                        Intent pulseMeterScannerIntent = new Intent(OverlayManagerServiceLauncherActivity.this, PulseMeterScannerActivity.class);
                        // Opens the scanner in a new task above home and clears any copy already
                        // on top.
                        pulseMeterScannerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        pulseMeterScannerIntent.putExtra(PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT, onStartStopServiceIntent);
                        pulseMeterScannerIntent.putExtra(PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT, onStopStartServiceIntent);
                        startActivity(pulseMeterScannerIntent);

                        finish();
                    }
                }
            });
        }
    }

    /**
     * Clearing the flag means a later disconnect goes straight to the scanner without the camera
     * alert.
     */
    private void onServiceConnectedToDevice() {
        cameraAlertDialogNeedsShowing = false;
        if (difficultyLevelChooserDialog == null) {
            
            if (connectionProgressDialog != null) {
                connectionProgressDialog.dismiss();
                connectionProgressDialog = null;
            }
            
            // make sure we're bound and started.
            // this is important since it must keep running after we unbind from it.
            final Intent bfbLibServiceIntent = new Intent(this, BFBLibControllerService.class);
            startService(bfbLibServiceIntent);
            
            // start the overlay manager service.
            startService(getDefaultOverlayServiceIntent());

            // go to the home screen.
            final Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
            // Moves to the home screen after starting the overlay, then finish removes the
            // launcher.
            homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
            homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeScreenIntent);
            
            finish();
        }
    }

    /**
     * Only one spinner is shown at a time; repeated connecting signals reuse it.
     */
    private void onServiceConnectingToDevice() {
        Log.d(TAG, "onServiceConnectingToDevice");

        if (connectionProgressDialog == null) {
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cleared first so onServiceDisconnectedFromDevice does not dismiss a dialog
                    // that is already cancelled.
                    connectionProgressDialog = null;
                    onServiceDisconnectedFromDevice();
                }
            };
            
            // The spinner is indeterminate and cancelable. Cancelling it is handled like a lost
            // connection.
            connectionProgressDialog = ProgressDialog.show(this,
                    getResources().getString(R.string.overlay_app_connection_dialog_title),
                    getResources().getString(R.string.overlay_app_connection_dialog_message),
                    true, true, cancelListener);
            connectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
    
    /**
     * Builds the overlay start intent with always-shown pacer settings and grey-out-apps set to
     * true. It is used both for the direct start and as the scanner's stop-start intent.
     */
    private Intent getDefaultOverlayServiceIntent() {
        Intent intent = new Intent(this, OverlayManagerService.class);
        intent.putExtra(OverlayManagerService.CONFIGURATION_OPTION_PACER_SETTINGS,
                new OverlayManagerService.AlwaysShownPacerSettings());
        intent.putExtra(OverlayManagerService.CONFIGURATION_OPTION_GREY_OUT_APPS, true);
        return intent;
    }
        
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");

        super.onNewIntent(intent);
        
        // dismiss any dialogs left over from a previous intent.
        if (difficultyLevelChooserDialog != null) {
            // Dismissing any leftover dialog releases the gate so the new intent can reach either
            // outcome.
            difficultyLevelChooserDialog.dismiss();
            difficultyLevelChooserDialog = null;
        }
        
        if (connectionProgressDialog != null) {
            connectionProgressDialog.dismiss();
            connectionProgressDialog = null;
        }

        // Repeats the onCreate checks; a failure returns without rerunning the flow.
        if (!iFeelRegistration.CheckRegistrationAndHRConsentAlertOnly(this)) {
        	return;
        }
        
        if (!iFeelRegistration.CheckServiceRunningOrDie(this)) {
        	return;
        }

        // Restarts the connection flow only if the service is already bound.
        showDifficultyLevelChooserDialog();
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Only logs; no extra behaviour on leaving.
        Log.d(TAG, "onUserLeaveHint");
        super.onUserLeaveHint();
    }
    
    /**
     * Returns true only when it actually shows the alert, and it clears the flag on any call where
     * the flag was set. For example, after onStart, a first call with camera support shows the
     * alert and returns true. A second call returns false, so the caller goes on to the scanner.
     */
    private boolean showCameraAlertDialog() {
        if(cameraAlertDialogNeedsShowing) {
            cameraAlertDialogNeedsShowing = false;
            
            // Without camera support the flag is still consumed and false is returned.
            if(service.isCameraFeatureSupported()) {
                // The alert cannot be cancelled, so the user must choose one of the two buttons.
                cameraAlertDialog = new AlertDialog.Builder(OverlayManagerServiceLauncherActivity.this)
                        .setTitle(service.getCameraAlertDialogTitle())
                        .setMessage(service.getCameraAlertDialogMessageText())
                        .setPositiveButton(service.getCameraAlertDialogPositiveButtonTitle(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cameraAlertDialog = null;
                                // A non-zero result counts as failure. The disconnected path then
                                // skips the alert because the flag is already false.
                                int result = service.connectCamera();
                                if(result != 0) {
                                    onServiceDisconnectedFromDevice();
                                }
                            }
                        })
                        .setNegativeButton(service.getCameraAlertDialogNegativeButtonTitle(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cameraAlertDialog = null;
                                // Declining the camera leads to the scanner hand-off.
                                onServiceDisconnectedFromDevice();
                            }
                        })
                        .setCancelable(false)
                        .create();
                
                cameraAlertDialog.show();
                
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Receives connection and session storage broadcasts from the BFBLib service.
     */
    private final class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected and disconnected actions change the flow; the two storage actions
            // just pass through to the check below.
            final String action = intent.getAction();

            if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action)) {
                Log.d(TAG, "Received BFBLibControllerService.ACTION_DISCONNECTED broadcast");
                onServiceDisconnectedFromDevice();
            } else if (BFBLibControllerService.ACTION_CONNECTED.equals(action)) {
                Log.d(TAG, "Received BFBLibControllerService.ACTION_CONNECTED broadcast");
                onServiceConnectedToDevice();
            }
            
            // Every received intent is forwarded to the session-storage check, whatever its
            // action.
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(context, intent);
        }
    }

}
