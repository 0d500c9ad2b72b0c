/*
 * Activity called from Unity that binds to BFBLibControllerService and acts on the service's
 * device state. Depending on that state, it starts OverlayManagerService and switches to the home
 * screen, shows a connecting spinner, asks the user to enable Bluetooth, or opens
 * PulseMeterScannerActivity for a reconnect. Unity fills serviceOptionsBundle through setOption,
 * and the bundle becomes the extras of the overlay service intent. Unity's
 * runOverlayManagerService and disconnectServiceFromDevice calls are posted to a Handler, so their
 * work runs on the main thread. While resumed, the activity holds a broadcast receiver on the
 * service and a pause handle, and releases both in onPause. Binding can finish after onResume, so
 * onServiceConnected repeats both steps.
 */
package com.dornelia.android.bfb.overlay;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.dornelia.MobileOverlays.R;
import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.PulseMeterScannerActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

/** Unity Android plugin for the Overlay Manager service */
public final class OverlayManagerServiceConfigurationActivity extends UnityPlayerNativeActivity {

	private static final String TAG = OverlayManagerServiceConfigurationActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult uses to recognise the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Null until onServiceConnected delivers a service, and null again after
	 * onServiceDisconnected.
	 */
	private BFBLibControllerService service;
	/**
	 * Held only between resume and pause or destroy. It is set to null after closing so it is
	 * never closed twice.
	 */
	private BFBLibControllerService.PauseHandle pauseHandle;
	/**
	 * Non-null only while the activity is resumed, so the code also uses it as the resumed flag
	 * when registering and acquiring the pause.
	 */
	private ServiceBroadcastReceiver serviceBroadcastReceiver;
	/**
	 * Non-null only while the connecting spinner is showing.
	 */
	private ProgressDialog connectionProgressDialog;
	
	// Options set from Unity, passed as extras to the overlay manager service.
	private final Bundle serviceOptionsBundle = new Bundle(8);
	
	@Override
	protected void onCreate(
			Bundle savedInstanceState )
	{
	    super.onCreate(savedInstanceState);
	    
	    Intent service = new Intent(this, BFBLibControllerService.class);
	    // BIND_AUTO_CREATE creates the service if needed. If binding fails, service stays null and
	    // doRunOverlayManagerService takes its null branch.
	    if (!bindService(service, this.serviceConnection, BIND_AUTO_CREATE)) {
	    	Log.w(TAG, "Unable to connect to service.");
	    }
    }

	@Override
	protected void onDestroy()
	{
		// The pause is released before unbinding, while the service is still reachable.
		if (this.pauseHandle != null) {
			this.pauseHandle.close();
			this.pauseHandle = null;
		}
		
		unbindService( this.serviceConnection );
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();		
		// Each time the activity becomes visible, any running overlay service is stopped.
		// onServiceConnectedToDevice starts it again.
		stopService(new Intent(this, OverlayManagerService.class));
	}

    // These public methods are called from Unity on arbitrary thread contexts.

    /** Called from Unity; does nothing. */
    public void initialize() {
    	// stub
    }
    
    /** Pass an options metadata item to Android */
    public void setOption( String optionName, Parcelable optionValue ) {
    	// Unity writes from arbitrary threads while the main thread copies the bundle into
    	// intents, so every access locks the bundle. Putting a name that is already present
    	// replaces the earlier value.
    	synchronized (this.serviceOptionsBundle) {
    		this.serviceOptionsBundle.putParcelable(optionName, optionValue);
    	}
    }
    
    /** Pass an options metadata item to Android (map to Intent extras) */
    public void setOption( String optionName, boolean optionValue ) {
    	synchronized (this.serviceOptionsBundle) {
    		this.serviceOptionsBundle.putBoolean(optionName, optionValue);
    	}
    }
    
    private static final int MESSAGE_ID_RUN_OVERLAY_SERVICE = 2;
    
    /** Runs the overlay manager service on the main thread */
    public void runOverlayManagerService() {
    	// Posting to the handler moves the work off Unity's thread onto the main thread.
    	this.unityPlayerMessageHandler.sendEmptyMessage(MESSAGE_ID_RUN_OVERLAY_SERVICE);
    }

    private void doRunOverlayManagerService() {
		// Check the "connected to device" state and act on it.
		if (this.service == null) {
			// With no bound service, this follows the connected path: it starts both services and
			// switches to the home screen.
			onServiceConnectedToDevice();
		} else if (this.service.isConnectingToDevice()) {
			onServiceConnectingToDevice();
		} else if (this.service.isConnectedToDevice()) {
			onServiceConnectedToDevice();
		} else {
			// Only a disconnected, not-connecting service gets here. SUCCESS shows the spinner,
			// disabled Bluetooth prompts the user and continues in onActivityResult, and any other
			// code opens the scanner.
			int connectResultCode = this.service.restoreLastConnection();
			if (connectResultCode == BFBLibControllerService.ConnectResultCode.SUCCESS) {
				onServiceConnectingToDevice();
			} else if (connectResultCode == BFBLibControllerService.ConnectResultCode.ERROR_BLUETOOTH_DISABLED) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				onServiceDisconnectedFromDevice();
			}
		}
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new receiver for every resume. registerWithService registers it only if the service is
		// already bound; otherwise onServiceConnected registers it later.
		this.serviceBroadcastReceiver = new ServiceBroadcastReceiver();
		
		registerWithService();
		
		// At most one pause handle per resume. If the service is not bound yet, onServiceConnected
		// acquires it.
		if (this.service != null && this.pauseHandle == null) {
			this.pauseHandle = this.service.acquirePause();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.service != null && this.serviceBroadcastReceiver != null) {
			// Unregistering needs the service, because the receiver was registered on the
			// LocalBroadcastManager obtained from it.
			LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this.serviceBroadcastReceiver);
		}
		// Clearing the receiver marks the activity as paused, so a later onServiceConnected
		// neither registers nor takes a pause.
		this.serviceBroadcastReceiver = null;
		
		if (this.pauseHandle != null) {
			this.pauseHandle.close();
			this.pauseHandle = null;
		}
	}
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
			if (null == serviceBinder) {
				Log.w(TAG, "Service binder is null.");
				return;
			}
			OverlayManagerServiceConfigurationActivity.this.service = 
					((BFBLibControllerService.LocalBinder) serviceBinder).getService();
			if (null == OverlayManagerServiceConfigurationActivity.this.service) {
				Log.w(TAG, "Service binder doesn't provide a service.");
			} else {
				Log.i(TAG, "Connected to service.");
				registerWithService();
				// Bound after onResume: the pause that onResume could not take is taken now.
				if (OverlayManagerServiceConfigurationActivity.this.serviceBroadcastReceiver != null
						&& OverlayManagerServiceConfigurationActivity.this.pauseHandle == null) {
					OverlayManagerServiceConfigurationActivity.this.pauseHandle =
							OverlayManagerServiceConfigurationActivity.this.service.acquirePause();
				}
				// Tells Unity's "Client" object to connect, passing the service's native
				// application handle as a string.
				UnityPlayer.UnitySendMessage( "Client", "Connect",
						OverlayManagerServiceConfigurationActivity.this.service.getNativeApplicationHandle().toString());
			}
		}
	
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			OverlayManagerServiceConfigurationActivity.this.service = null;
			Log.i(TAG, "Disconnected from service.");
			// Tells Unity's "Client" object to disconnect, with an empty argument.
			UnityPlayer.UnitySendMessage( "Client", "Disconnect", "");
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth prompt is handled; results for other request codes are ignored.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				// The prompt is only launched from the branch where service is non-null, and a
				// successful retry shows the spinner just like the first attempt.
				int connectResultCode = this.service.restoreLastConnection();
				if (connectResultCode == BFBLibControllerService.ConnectResultCode.SUCCESS) {
					onServiceConnectingToDevice();
				} else {
					onServiceDisconnectedFromDevice();
				}
			} else {
				// If Bluetooth cannot be enabled, assume user canceled
				onServiceDisconnectedFromDevice();
			}
		}
	}
	
	private static final int MESSAGE_ID_DISCONNECT_DEVICE = 3;

    /** Disconnects the service from the device on the main thread */
    public void disconnectServiceFromDevice() {
    	// Posted to the main thread, like runOverlayManagerService.
    	this.unityPlayerMessageHandler.sendEmptyMessage(MESSAGE_ID_DISCONNECT_DEVICE);
    }
    
    private void doDisconnectServiceFromDevice() {
    	if (this.service != null) {
    		// Otherwise our activity would be woken up
    		if (this.serviceBroadcastReceiver != null) {
    			// With the receiver removed, any ACTION_DISCONNECTED broadcast sent afterwards is
    			// not handled here, so the scanner is not launched.
    			LocalBroadcastManager.getInstance(this.service).unregisterReceiver(
        				this.serviceBroadcastReceiver);
    			this.serviceBroadcastReceiver = null;
    		}
    		this.service.disconnect();
    	}
    }
	
	private void registerWithService() {
		
		// Both conditions must hold: the service is bound and the activity is resumed. Whichever
		// of onResume and onServiceConnected runs second does the registration.
		if (this.service != null && this.serviceBroadcastReceiver != null) {
			
			// Check the service's session storage state
			PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(
					this, this.service.getSessionStorageIntent(), true);
			
			// The receiver acts on the two connection actions. The two storage actions reach only
			// the storage check.
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( BFBLibControllerService.ACTION_DISCONNECTED);
			intentFilter.addAction( BFBLibControllerService.ACTION_CONNECTED);
			intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED);
			intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED);
			LocalBroadcastManager.getInstance(this.service).registerReceiver(
					this.serviceBroadcastReceiver, intentFilter);
		}
	}
	
    /**
     * Created in a field initializer, so the handler is bound to the looper of the thread that
     * constructs the activity, which is the main thread.
     */
    private final Handler unityPlayerMessageHandler = new Handler() {
    	@Override
    	public void handleMessage( Message message ) {
    		if (message.what == MESSAGE_ID_RUN_OVERLAY_SERVICE) {
    			OverlayManagerServiceConfigurationActivity.this.doRunOverlayManagerService();
    		} else if (message.what == MESSAGE_ID_DISCONNECT_DEVICE) {
    			OverlayManagerServiceConfigurationActivity.this.doDisconnectServiceFromDevice();
    		}
    	}
    };

    private void onServiceDisconnectedFromDevice() 
    {
    	// The spinner is dismissed first, so a failed connect leaves no dialog behind.
    	if (this.connectionProgressDialog != null) {
    		this.connectionProgressDialog.dismiss();
    		this.connectionProgressDialog = null;
    	}

    	// Bring up the scanner activity so the user can reconnect.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			
		    	final Intent onStartOverlayServiceIntent =
		    			new Intent(OverlayManagerServiceConfigurationActivity.this, OverlayManagerService.class);
		    	// The options are copied under the lock, so a concurrent setOption cannot change
		    	// the bundle during the copy.
		    	synchronized (OverlayManagerServiceConfigurationActivity.this.serviceOptionsBundle) {
		    		onStartOverlayServiceIntent.putExtras(OverlayManagerServiceConfigurationActivity.this.serviceOptionsBundle);
		    	}
		    	Toast.makeText(
		    			OverlayManagerServiceConfigurationActivity.this,
		    			R.string.overlay_app_lost_connection_message_text,
		    			Toast.LENGTH_SHORT).show();
		
		    	// This intent carries only the component, because it only names the service to
		    	// stop.
		    	final Intent onStartStopServiceIntent = new Intent();
		    	onStartStopServiceIntent.setComponent( new ComponentName(
		    			OverlayManagerServiceConfigurationActivity.this, OverlayManagerService.class));
		    	
		    	// The restart intent keeps the Unity options, so the overlay service comes back
		    	// configured the same way.
		    	final Intent onStopStartServiceIntent = new Intent(onStartOverlayServiceIntent);
		    	onStopStartServiceIntent.setComponent( new ComponentName(
		    			OverlayManagerServiceConfigurationActivity.this, OverlayManagerService.class));
		    	
		    	Intent intent = new Intent(
		    			OverlayManagerServiceConfigurationActivity.this,
		    			PulseMeterScannerActivity.class);
		    	// FLAG_ACTIVITY_TASK_ON_HOME needs NEW_TASK, and it makes leaving the scanner
		    	// return to the home screen.
		    	intent.setFlags(
		    			Intent.FLAG_ACTIVITY_TASK_ON_HOME |
		    			Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    			Intent.FLAG_ACTIVITY_NEW_TASK);
		
		    	// Service to stop when the scanner starts
		    	intent.putExtra(
		    			PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT,
		    			onStartStopServiceIntent);
		    	// Service to start when the scanner stops
		    	intent.putExtra(
		    			PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT,
		    			onStopStartServiceIntent);
		    	
		    	startActivity(intent);
    		}
    	});
    }
    
    private void onServiceConnectedToDevice() 
    {
    	if (this.connectionProgressDialog != null) {
    		this.connectionProgressDialog.dismiss();
    		this.connectionProgressDialog = null;
    	}
    	
    	// Start the overlay service intent.
    	final Intent onStartOverlayServiceIntent =
    			new Intent(this, OverlayManagerService.class);
    	synchronized (this.serviceOptionsBundle) {
    		onStartOverlayServiceIntent.putExtras(this.serviceOptionsBundle);
    	}
    	
    	final Intent onStartBFBLibServiceIntent = new Intent(this, BFBLibControllerService.class);
    	// Starting the controller service as well as binding to it keeps it running after this
    	// activity unbinds. It is started before the overlay service.
    	startService(onStartBFBLibServiceIntent);
    	startService(onStartOverlayServiceIntent);
    	
    	// Make sure to turn to the home screen
    	final Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
    	homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
    	homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(homeScreenIntent);
    }
    
    private void onServiceConnectingToDevice() {
    	// Only one spinner at a time; further calls while it is showing do nothing.
    	if (this.connectionProgressDialog == null) {

        	DialogInterface.OnCancelListener onCancelDialogListener =
        			new DialogInterface.OnCancelListener() {
				
					@Override
					public void onCancel(DialogInterface dialog) {
						// The field is cleared before the call, so onServiceDisconnectedFromDevice
						// does not dismiss the cancelled dialog again.
						OverlayManagerServiceConfigurationActivity.this.connectionProgressDialog = null;
						OverlayManagerServiceConfigurationActivity.this.onServiceDisconnectedFromDevice();
					}
				};
				
			// Cancelable, so the back key cancels the connect attempt through
			// onCancelDialogListener and opens the scanner.
			this.connectionProgressDialog = ProgressDialog.show(
				this, // context
				getResources().getString(R.string.overlay_app_connection_dialog_title), // title
				getResources().getString(R.string.overlay_app_connection_dialog_message), // message
				true, // indeterminate
				true, // cancelable
				onCancelDialogListener);
			this.connectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	}
    }
    
    private final class ServiceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			String action = intent.getAction();
			// Every received intent, whether connected, disconnected or a storage change, then
			// passes to the storage check below.
			if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action)) {
				onServiceDisconnectedFromDevice();
				
			} else if (BFBLibControllerService.ACTION_CONNECTED.equals(action)) {
				onServiceConnectedToDevice();
			}
			
			PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(
					context, intent);
		}
    }

}
