package com.dornelia.bfb.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornelia.android.bluetooth.BondState;
import com.dornelia.android.bluetooth.IBluetoothDeviceAttributes;
import com.dornelia.common.io.DefaultPrefs;
import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.common.registration.iFeelRegistration;
import com.dornelia.util.IOrderable;
import com.dornelia.util.OrderingPriority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Lists pulse meters from scans and bonded devices and connects one through
 * BFBLibControllerService. The device is either picked by the user or chosen by the timed auto
 * connect steps below.
 */
public final class PulseMeterScannerActivity extends ListActivity
{
    public static final String EXTRA_QUIT_APP_BROADCAST_INTENT = "com.dornelia.bfb.android.PulseMeterScannerActivity.EXTRA_QUIT_APP_BROADCAST_INTENT";
    public static final String EXTRA_ON_DEVICE_CONNECT_INTENT = "com.dornelia.android.unityplugin.PulseMeterScannerActivity.EXTRA_ON_DEVICE_CONNECT_INTENT";
    public static final String EXTRA_ON_START_STOP_SERVICE_INTENT = "com.dornelia.android.unityplugin.PulseMeterScannerActivity.EXTRA_ON_START_STOP_SERVICE_INTENT";
    public static final String EXTRA_ON_STOP_START_SERVICE_INTENT = "com.dornelia.android.unityplugin.PulseMeterScannerActivity.EXTRA_ON_STOP_START_SERVICE_INTENT";

    // Custom broadcast messages:
    //
    private static final String PULSE_METER_SCANNER_ACTIVITY_ACTION_BASE = "com.dornelia.bfb.android.PulseMeterScannerActivity.";

    public static final String ACTION_FINISH_SELF = PULSE_METER_SCANNER_ACTIVITY_ACTION_BASE + "ACTION_FINISH_SELF";
    public static final String ACTION_STOPPED = PULSE_METER_SCANNER_ACTIVITY_ACTION_BASE + "ACTION_STOPPED";

    //@formatter:off
    //
    private static final String TAG = PulseMeterScannerActivity.class.getSimpleName();

    /**
     * Milliseconds spent polling for scan results; see autoConnectWaitForItems().
     */
    private int autoConnectLookingForDeviceTime = 0;
    /**
     * Set when the user cancels auto connect or picks the device list. onResume then does not
     * restart it.
     */
    private boolean canceledAuto = false;
    /**
     * Static, so it is shared by every instance of this activity. Each auto connect runnable
     * checks it when it runs, so one that fires after autoConnectClose() does nothing.
     */
    private static boolean canRun = false;
    private boolean firstResume = true;
    private AlertDialog autoConnectRestartBluetoothDialog;
    private AlertDialog autoConnectAlertDialog; // Connect dialog, shown when connecting to a device.

    private PulseMeterScanResultItem lastConnectionParameters = null; // Last Paired bluetooth connection parameters (may be stored in the preferences).

    // Intent request codes:
    //
    private static final int REQUEST_ENABLE_BT = 1; // request code for enabling bluetooth: used as an argument value in: Activity.startActivityForResult(Intent intent, int requestCode); which returns result in: Activity.onActivityResult(int requestCode, int resultCode, Intent data);
    private Boolean returnedFromEnableBluetoothActivity; // null until the bluetooth activity provides a result.
    private BluetoothAdapter bluetoothAdapter; // Bluetooth adapter instance.

    // Handles to the service connection and to receive messages from the service, stored while the activity is paused:
    //
    private ServiceBroadcastReceiver serviceBroadcastReceiver; // BroadcastReceiver instance to handle service intents.
    private BFBLibControllerService service; // Bound pulse meter service, null while not bound.

    private Handler handler; // Handler instance to delay posting data.
    private final ServiceConnection serviceConnection =  new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Ensure the binder is valid:
            //
            if (service == null)
            {
                Log.w(PulseMeterScannerActivity.TAG, "Service binder is null.");

                PulseMeterScannerActivity.this.finish();
            }
            else
            {
                PulseMeterScannerActivity.this.service = ((BFBLibControllerService.LocalBinder) service).getService();
                if (PulseMeterScannerActivity.this.service == null)
                {
                    Log.w(PulseMeterScannerActivity.TAG, "Service binder doesn't provide a service.");

                    PulseMeterScannerActivity.this.finish();
                }
                else
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "Connected to BFBLibControllerService.");

                    PulseMeterScannerActivity.this.registerWithService();

                    // Also called from onStart, which may run before the service is bound.
                    handleOnStartStopServiceIntent();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Disconnected to BFBLibControllerService.");

            PulseMeterScannerActivity.this.finish();
        }
    };

    private final BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (ACTION_FINISH_SELF.equals(action))
            {
                PulseMeterScannerActivity.this.finish();
            }
        }
    };

    private final PulseMeterListAdapter pulseMeterListAdapter = new PulseMeterListAdapter(); // Adapter that provides all the items to the list of Bluetooth devices.

    // Action performed when the scan period has been elapsed:
    //
    private final Runnable scanPeriodElapseAction = new Runnable()
    {
        @Override
        public void run()
        {
            // Check if the scan is still in progress:
            //
            if (scannerTask != null)
            {
                // Scan has elapsed:
                //
                scannerTask.stop();
                // Cleared so stopScan() and the menu both see that no scan is running.
                scannerTask = null;

                // Signal the menu to refresh:
                //
                invalidateOptionsMenu();
            }
        }
    };

    // Scan settings:
    //
    private static final long SCAN_PERIOD_MILLIS = 5000; // scan for 5 seconds.

    /**
     * Non-null only while a scan runs.
     */
    private PulseMeterScanner.Task scannerTask;

    // Scan callback:
    //
    private final PulseMeterScanCallback scanCallback = new PulseMeterScanCallback()
    {
        @Override
        public void onScanResult(final PulseMeterScanResultItem result)
        {
            // Scan callbacks may arrive on another thread. The adapter is changed on the UI
            // thread, where the ListView reads it.
            PulseMeterScannerActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pulseMeterListAdapter.addItem(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<PulseMeterScanResultItem> results)
        {
            PulseMeterScannerActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pulseMeterListAdapter.addItems(results);
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode)
        {
            Log.w(PulseMeterScannerActivity.TAG, String.format("Scan failed, error code: %d", errorCode));

            PulseMeterScannerActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    stopScan();
                }
            });
        }
    };

    /**
     * deviceName must not be null. Matching ignores case, so "IFEEL" counts as well.
     */
    public static boolean isBerryMedDevice(final String deviceName)
    {
        final String lowerCaseName = deviceName.toLowerCase();
        //
        // Interpret device names that contain "berrymed" or "ifeel" as BerryMed devices:
        //
        return (lowerCaseName.contains("berrymed") || lowerCaseName.contains("ifeel"));
    }

    // Keep track of the last attempted connection option:
    //
    private int lastItemAttempted = -1;

    // Runnables to start the device connection process:
    //
    private final Runnable runnableWaitForItems = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                autoConnectWaitForItems();
            }
        }
    };

    private final Runnable runnableConnectToFirstItem = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                // The second item is tried 16000 ms later, the Bluetooth single-attempt timeout,
                // so the first attempt gets its full time first.
                autoConnectToFirstItem();

                // Post delayed runnable to connect to the second item in the list, to allow the first operation to fail:
                //
                handler.postDelayed(runnableConnectToSecondItem, 16000);
            }
        }
    };

    private final Runnable runnableConnectToSecondItem = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "autoConnectToSecondItem");

                // autoConnectToItem(1, ...) does nothing when the list has fewer than two items.
                // The Bluetooth dialog still follows 5000 ms later.
                autoConnectToSecondItem();

                // Post delayed runnable to bring up the Bluetooth dialog in case the second item doesn't connect either:
                //
                handler.postDelayed(runnableShowBluetoothDialog, 5000);
            }
        }
    };

    private final Runnable runnableShowBluetoothDialog = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                showBluetoothAlertDialog();
            }
        }
    };

    private final Runnable runnableSwitchConnectionMethod = new Runnable()
    {
        @Override
        public void run()
        {
            // Copied once so the range check and getItem use the same index. The value is -1 after
            // autoConnectClose() or an earlier switch, and the list may have shrunk if a new scan
            // cleared it.
            final int lastItem = lastItemAttempted;

            // Check that our scheduled operation to switch the connection from the primary connection method (Bluetooth LE / Bluetooth) to the fallback method is still valid:
            //
            if ((lastItem >= 0) && (lastItem < pulseMeterListAdapter.getCount()))
            {
                stopScan();

                final PulseMeterScanResultItem originalItem = (PulseMeterScanResultItem) pulseMeterListAdapter.getItem(lastItem);

                final PulseMeterScanResultItem item = originalItem.getFallbackOption(); // original Bluetooth LE item to become full bluetooth item or vice versa.

                OneLineTextFile.DebugToDefaultFile(TAG, "Attempting to connect to fallback " + item.getName() + " " + item.getDescription() + ". Original class " + originalItem.getClass().toString() + " new class " + item.getClass().toString());

                lastItemAttempted = -1; // the fallback is only attempted once.

                service.connect(item, PulseMeterScannerActivity.this);

                pulseMeterListAdapter.notifyDataSetChanged();
            }
        }
    };

    private final Runnable runnableAutoConnectStart = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                autoConnectStart();
            }
        }
    };

    private final Runnable runnableStartScan = new Runnable()
    {
        @Override
        public void run()
        {
            if (canRun)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "Scanning for devices...");

                autoConnectSetDialogMessage("Scanning for devices...");
                autoConnectStartScan();
                autoConnectWaitForItems();
            }
        }
    };
    //
    //@formatter:on

    // ---------------------------------------
    // ListActivity overrides
    // ---------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything is posted so the auto connect runnables can run.
        canRun = true;

        // Initialiaze the first resume flag:
        //
        firstResume = true;

        // Set the custom title with the right string:
        //
        final ActionBar actionbar = this.getActionBar();

        if (actionbar != null)
        {
            actionbar.setTitle(R.string.bfblib_title_activity_bluetooth_le_device_scan);
        }

        // Created on the main thread, so every posted runnable runs on the UI thread.
        this.handler = new Handler(); // Instantiate handler used to delay posting data:

        // Registered on the context, not LocalBroadcastManager, so any sender of
        // ACTION_FINISH_SELF can close this activity.
        registerReceiver(globalBroadcastReceiver, new IntentFilter(PulseMeterScannerActivity.ACTION_FINISH_SELF));

        // Attempt to connect to the Pulse Meter service:
        //
        final Intent serviceIntent = new Intent(this, BFBLibControllerService.class);

        // Binding completes later through serviceConnection. A false return ends the activity at
        // once.
        if (!bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Unable to connect to BFBLibControllerService.");

            finish();
        }
        else
        {
            // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to:
            //  BluetoothAdapter through BluetoothManager.
            //
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device:
            //
            if (this.bluetoothAdapter == null)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "No bluetooth adapter found.");

                Toast.makeText(this, R.string.bfblib_no_bluetooth_adapter, Toast.LENGTH_SHORT).show();

                finish();
            }
            else
            {
                this.setListAdapter(this.pulseMeterListAdapter);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clean up autoconnect class:
        //
        autoConnectClose();
        Log.d(TAG, "onDestroy");

        // Auto connect is stopped above, before unbinding, so no posted step reaches the service
        // afterwards.
        unbindService(serviceConnection);
        service = null;

        unregisterReceiver(globalBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, final long id)
    {
        stopScan();

        final PulseMeterScanResultItem item = (PulseMeterScanResultItem)pulseMeterListAdapter.getItem(position);

        OneLineTextFile.DebugToDefaultFile(TAG, "onListItemClick: " + item.getName() + " " + item.getDescription());

        // Recorded for runnableSwitchConnectionMethod, which looks the item up again by this
        // position.
        lastItemAttempted = position;

        // Schedule switching the connection method if the item is a BerryMed device:
        //
        scheduleSwitchConnectionMethod(item);

        service.connect(item, this);

        pulseMeterListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        // This prints out a list of currently paired bluetooth devices to the Log.
        //
        if (this.bluetoothAdapter.isEnabled())
        {
            Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0)
            {
                // Loop through paired devices:
                for (BluetoothDevice device : pairedDevices)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "OnResume found paired bluetooth device: " + device.getName() + "   " + device.getAddress() + "   " + device.toString());
                }
            }
        }
        //-------------------------------------

        super.onResume();

        // Read and cleared together so the enable-Bluetooth result is acted on by this resume
        // only. onActivityResult runs before onResume.
        final Boolean returnedFromEnableBluetoothActivity = this.returnedFromEnableBluetoothActivity;
        this.returnedFromEnableBluetoothActivity = null;

        // Auto connect only proceeds after the registration and consent check passes. The service
        // receiver below is set up either way.
        if (iFeelRegistration.CheckRegistrationAndHRConsentAlertOnly(this, true))
        {
            if ((returnedFromEnableBluetoothActivity != null) && (returnedFromEnableBluetoothActivity.booleanValue()))
            {
                // The resume was from the bluetooth activity that allows enabling
                //  bluetooth, so start the auto connect process again:
                //
                if (!this.canceledAuto)
                {
                    canRun = true;
                    // Connect to first device in the list automatically:
                    autoConnectSetDialogMessage("Scanning for devices...");
                    // Auto connect restarts 5000 ms after Bluetooth was enabled.
                    handler.postDelayed(runnableAutoConnectStart, 5000);
                }
            }
            else
            {
                // Check if the Bluetooth adapter is enabled when no device is connected or connecting.
                //
                if (((this.service == null) || ((!this.service.isConnectedToDevice()) && (!this.service.isConnectingToDevice()))) && (!this.bluetoothAdapter.isEnabled()))
                {
                    // The Bluetooth adapter isn't enabled, request the user to enable it.
                    //
                    OneLineTextFile.DebugToDefaultFile(TAG, "Bluetooth adapter not enabled, requesting bluetooth to be turned on.");

                    // Only asks for Bluetooth when no device is connected or connecting, so an
                    // active connection is not interrupted.
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQUEST_ENABLE_BT);
                    // Returning here skips creating serviceBroadcastReceiver. No service
                    // broadcasts are registered until the resume that follows the enable request.
                    return;
                }

                if (!this.canceledAuto)
                {
                    canRun = true;

                    // Show the auto connect dialog once when we have been initiated fresh:
                    //
                    if (this.firstResume)
                    {
                        // Shown only on the first resume since creation, or since
                        // autoConnectClose() reset firstResume.
                        showManualAutoDialog();
                        firstResume = false;
                    }
                }
            }
        }

        // Binding is asynchronous, so onServiceConnected may come before or after this.
        // registerWithService needs both the service and this receiver, and whichever call comes
        // second does the registration.
        this.serviceBroadcastReceiver = new ServiceBroadcastReceiver();

        // Register for service broadcasts:
        //
        registerWithService();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        autoConnectClose();

        // This must come after autoConnectClose(), which sets firstResume back to true. In the
        // other order every later resume would show the start dialog again.
        this.firstResume = false; // done with initialization/resume.

        // Unregisters from the same LocalBroadcastManager registerWithService used. onResume
        // creates a new receiver, so this one is dropped.
        if ((this.service != null) && (this.serviceBroadcastReceiver != null))
        {
            // Unregister from the service:
            //
            LocalBroadcastManager.getInstance(service).unregisterReceiver(this.serviceBroadcastReceiver);
        }

        this.serviceBroadcastReceiver = null;

        stopScan();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_ENABLE_BT)
        {
            // Set to true for REQUEST_ENABLE_BT whatever the resultCode. So onResume restarts auto
            // connect after the enable request whether or not Bluetooth was turned on.
            this.returnedFromEnableBluetoothActivity = true; // signal to the resume() function to show the new scan list.
        }
        else
        {
            this.returnedFromEnableBluetoothActivity = false;
        }
    }

    private void startScan()
    {
        // Check if we're already scanning (from an earlier button press perhaps):
        //
        if (this.scannerTask != null)
        {
            // The scan task is already running; just extend the SCAN_PERIOD for it:
            //
            handler.removeCallbacks(scanPeriodElapseAction);
            // Example: a second press 3000 ms into a scan makes it run until 5000 ms after that
            // press, 8000 ms in all.
            handler.postDelayed(scanPeriodElapseAction, SCAN_PERIOD_MILLIS);
        }
        else
        {
            // Every new scan starts from an empty list and closes any connection the service
            // holds.
            pulseMeterListAdapter.clear();

            // Ensure nothing is connected and any old leftover connection is disconnected:
            //
            service.close();

            // A null task means the scan did not start. No stop timer is posted and the menu is
            // left as it is.
            this.scannerTask = service.startScan(this.scanCallback);

            // Check if the task started properly:
            //
            if (this.scannerTask != null)
            {
                // Scan task started properly, enqueue the post-scan action to stop the scan after the scan period:
                //
                handler.postDelayed(scanPeriodElapseAction, SCAN_PERIOD_MILLIS);

                // Signal the menu to refresh:
                //
                invalidateOptionsMenu();
            }
        }
    }

    private void stopScan()
    {
        // Check if a scan is happening:
        //
        if (this.scannerTask != null)
        {
            // Stop the scan:
            //
            this.scannerTask.stop();
            this.scannerTask = null;

            // Cancel the stop scan task after the scan period (as the scan was stopped):
            //
            handler.removeCallbacks(scanPeriodElapseAction);

            // Signal the menu to refresh:
            //
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.bfblib_main_menu, menu);

        // While scannerTask is non-null the menu shows Stop and a progress view, otherwise Scan.
        // invalidateOptionsMenu() after each change rebuilds it.
        if (this.scannerTask == null)
        {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        }
        else
        {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.ble_scan_progress);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        //
        // Process the selected option based on the resource ID:
        //
        if (id == R.id.menu_scan)
        {
            if (!this.bluetoothAdapter.isEnabled())
            {
                final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            }
            else
            {
                startScan();
            }
        }
        else if (id == R.id.menu_bluetooth_settings)
        {
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);

            startActivity(intentOpenBluetoothSettings);
        }
        else if (id == R.id.menu_restart_scan)
        {
            bluetoothAdapter.disable();

            final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
        else if (id == R.id.menu_stop)
        {
            stopScan();
        }
        else if (id == R.id.menu_auto)
        {
            showManualAutoDialog();
        }
        else if (id == R.id.menu_quit)
        {
            quitApp();
        }
        return true;
    }

    // ---------------------------------------
    // Internal methods
    // ---------------------------------------

    private void onServiceConnectedToDevice()
    {
        // Closing the dialogs also clears canRun, so no further attempt starts after a connection.
        autoConnectClose(); // Close the connection dialogs

        // This device scan activity connected with a device in the list:
        Intent intent = this.getIntent().getParcelableExtra(EXTRA_ON_DEVICE_CONNECT_INTENT);
        // Without EXTRA_ON_DEVICE_CONNECT_INTENT the activity just finishes. Otherwise it starts
        // that activity and stays open. The extra must name a component, as getComponent() is used
        // directly.
        if (intent == null)
        {
            this.finish(); // close this activity and go back to the activity it was invoked on.
        }
        else
        {
            // Set the intent class name so that intent dispatch disambiguates.
            //
            intent.setClassName(this, intent.getComponent().getClassName());

            // Call the activity that opens to send data once connected:
            //
            startActivity(intent);
        }
    }

    private void registerWithService()
    {
        // Needs both the bound service and a receiver created by onResume.
        if ((this.service != null) && (this.serviceBroadcastReceiver != null))
        {
            // Check that the session storage is in the correct state and explain it to the user
            //  if there is an error:
            //
            CheckBFBLibControllerServiceSessionStorageIntent(this, this.service.getSessionStorageIntent(), true);

            // Register our BroadcastReceiver with the service in case the service is already in a
            //  connected state:
            //
            final IntentFilter intentFilter = new IntentFilter();

            // These actions match those handled in ServiceBroadcastReceiver, plus the two session
            // storage states.
            intentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_DISCONNECTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA);
            intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED);
            intentFilter.addAction(BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED);

            LocalBroadcastManager.getInstance(this.service).registerReceiver(this.serviceBroadcastReceiver, intentFilter);

            // Check if the service is already connected to a peripheral device:
            //
            if (!this.service.isConnectedToDevice() && !this.service.isConnectingToDevice())
            {
                // The service is not connected to a device.
                // Begin scanning for devices:
                //
                startScan();
            }
            else
            {
                // The service is connected or connecting: list its device, and finish at once if
                // already connected.
                try
                {
                    // Show the device the service is connected or connecting to in the list.
                    //
                    pulseMeterListAdapter.addItem(this.service.getConnectionParameters());

                    // Check if we are already connected:
                    //
                    if (service.isConnectedToDevice())
                    {
                        autoConnectClose();

                        // Finish the activity:
                        //
                        this.finish();
                    }
                }
                catch (NullPointerException exception)
                {
                    // addItem throws NullPointerException when getConnectionParameters() returns
                    // null. That case falls back to a fresh scan.
                    Log.e(TAG, "", exception);

                    // Scan for devices:
                    //
                    startScan();
                }
            }
        }
    }

    public static void CheckBFBLibControllerServiceSessionStorageIntent(final Context context, final Intent intent)
    {
        CheckBFBLibControllerServiceSessionStorageIntent(context, intent, false);
    }

    /**
     * With ignoreMountedStorage true only the unmounted state is reported. registerWithService
     * passes true, so no mounted message appears on every registration.
     */
    public static void CheckBFBLibControllerServiceSessionStorageIntent(final Context context, final Intent intent, final boolean ignoreMountedStorage)
    {
        final String action = intent.getAction();
        // -1 means no message, since resource IDs are non-negative.
        int messageToShow = -1;

        if (BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED.equalsIgnoreCase(action))
        {
            messageToShow = R.string.bfblib_session_storage_unmounted;
        }
        else
        {
            if (!ignoreMountedStorage && BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED.equalsIgnoreCase(action))
            {
                if (intent.getBooleanExtra(BFBLibControllerService.EXTRA_READONLY, false))
                {
                    messageToShow = R.string.bfblib_session_storage_mounted_readonly;
                }
                else
                {
                    messageToShow = R.string.bfblib_session_storage_mounted;
                }
            }
        }

        if (messageToShow >= 0)
        {
            // Show a toast now and show it again every second for 7 seconds so the message about
            //  the session storage state stays visible:
            //
            final Toast toast = Toast.makeText(context, messageToShow, Toast.LENGTH_SHORT);
            toast.show();

            // The toast is shown again about every second for 7000 ms, so the short toast stays up
            // for roughly that long.
            new CountDownTimer(7000, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    toast.show();
                }

                @Override
                public void onFinish()
                {
                    toast.show();
                }
            }.start();
        }
    }

    /**
     * Checks the intent data extra EXTRA_ON_START_STOP_SERVICE_INTENT for a service intent; if found, that service is stopped.
     */
    private void handleOnStartStopServiceIntent()
    {
        // Check if the intent contains a start/stop service intent:
        //
        if (this.service != null)
        {
            // Stops the named service only once this activity is bound to BFBLibControllerService.
            Intent intent = this.getIntent().getParcelableExtra(EXTRA_ON_START_STOP_SERVICE_INTENT);
            if (intent != null)
            {
                // Set the intent class name so that intent dispatch disambiguates.
                //
                intent.setClassName(this, intent.getComponent().getClassName());

                // Stop the started service:
                stopService(intent);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        handleOnStartStopServiceIntent();

        // Read the recently uesd last connection parameters from the preferences file:
        //
        String encodedParameter;

        // Cleared first so a missing or unreadable preference leaves no stale value.
        this.lastConnectionParameters = null;

        encodedParameter = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.LastHeartRateDevice);
        if ((encodedParameter != null) && (!encodedParameter.isEmpty()))
        {
            try
            {
                // Stored hex-serialized under "LastHeartRateDevice". Any exception while decoding
                // is logged and the value stays null.
                this.lastConnectionParameters = (PulseMeterScanResultItem)BFBLibControllerService.deserializeHex(encodedParameter);
                if (this.lastConnectionParameters != null)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "Found last connected to bluetooth device with address " + this.lastConnectionParameters.getDescription());
                }
            }
            catch (final Exception exception)
            {
                Log.e(TAG, "", exception);
            }
        }
    }

    /**
     * Checks the intent data extra EXTRA_ON_STOP_START_SERVICE_INTENT for a service intent; if found and the service is connected to a device, that service is started.
     */
    private void handleOnStopStartServiceIntent()
    {
        // Check if the intent contains a stop/start service intent:
        //
        if (this.service != null)
        {
            final Intent activityIntent = this.getIntent();

            // Check if the service is still connected:
            //
            if (this.service.isConnectedToDevice())
            {
                // The requested service is started only while a device is connected.
                Intent intent = activityIntent.getParcelableExtra(EXTRA_ON_STOP_START_SERVICE_INTENT);
                if (intent != null)
                {
                    // Set the intent class name so that intent dispatch disambiguates.
                    //
                    intent.setClassName(this, intent.getComponent().getClassName());

                    // Start the service we requested to be started by intent:
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        handleOnStopStartServiceIntent();

        // Broadcast an intent that this activity has stopped:
        //
        Intent intent = new Intent(ACTION_STOPPED);
        // Limited to this app's package.
        intent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    /**
     * When Bluetooth is off the scan is not started. The user's answer returns through
     * onActivityResult and onResume.
     */
    private void autoConnectStartScan()
    {
        if (!this.bluetoothAdapter.isEnabled())
        {
            // The Bluetooth adapter isn't enabled, request the user to enable it.
            //
            final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
        else
        {
            startScan();
        }
    }

    private int getPulseMeterFoundItemCount()
    {
        // Counts only items reporting isFoundDuringScan(). Bonded devices listed without being
        // seen, and items without IBluetoothDeviceAttributes, are not counted.
        int count = 0;

        for (int i = 0; i < pulseMeterListAdapter.getCount(); i++)
        {
            final PulseMeterScanResultItem item = (PulseMeterScanResultItem) pulseMeterListAdapter.getItem(i);

            if (item instanceof IBluetoothDeviceAttributes)
            {
                final IBluetoothDeviceAttributes bluetoothDeviceAttributes = (IBluetoothDeviceAttributes) item;

                if (bluetoothDeviceAttributes.isFoundDuringScan())
                {
                    count++;
                }
            }
        }

        return count;
    }

    private void autoConnectStart()
    {
        // Set canceledFlg as false
        this.canceledAuto = false;

        int connectResultCode;

        // Check how many items are in the list:
        //
        final int numItems = pulseMeterListAdapter.getCount();
        if (numItems == 0)
        {
            // There are no items in the list.
            //
            // End the scan and attempt to restore the last recently connected device:
            //
            stopScan();

            OneLineTextFile.DebugToDefaultFile(TAG, "No bluetooth items in list, try restoring last connection.");

            // A result of 1 means the last device was not found.
            connectResultCode = service.restoreLastConnection(BFBLibControllerService.DEVICE_CONNECT_TIMEOUT, this);

            pulseMeterListAdapter.notifyDataSetChanged();

            // Check the result of the connection (1 means the last connection was not found):
            //
            if (connectResultCode == BFBLibControllerService.ConnectResultCode.FAILURE)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "Last connection not found, scanning for all devices.");

                // The last recently connected device hasn't been found, scan for devices and wait for a short period to find items:
                //
                autoConnectSetDialogMessage("Scanning for devices...");

                // Start scanning for devices:
                //
                autoConnectStartScan();

                // Wait for 5 seconds and check if there items were found, and connect to the first one if so:
                //
                autoConnectWaitForItems();
            }
            else
            {
                // Show the connect message during the connection process and start scanning again after 6 seconds:
                //
                OneLineTextFile.DebugToDefaultFile(TAG, "Attempting to connect with last connection.");
                autoConnectSetDialogMessage("Scanning for last used device...");

                // Allows 6000 ms to reach the last device. runnableStartScan then scans unless
                // autoConnectClose() has cleared canRun.
                handler.postDelayed(runnableStartScan, 6000);
            }
        }
        else if (numItems == 1)
        {
            // There is one item in the list, connect with it:
            //
            OneLineTextFile.DebugToDefaultFile(TAG, "One bluetooth item found, attempting to connect to it.");
            // Passing true lets autoConnectToItem show "Connecting to first device...". The
            // Bluetooth dialog waits for the full timeout, e.g. 22000 ms for a Berry Med item, so
            // a fallback attempt within that time can still finish.
            autoConnectToItem(0, true);

            // Wait for the connection to timeout, and if it has not been registered as a connection
            //  then show the Bluetooth dialog:
            //
            handler.postDelayed(runnableShowBluetoothDialog, getTotalTimeout((PulseMeterScanResultItem) pulseMeterListAdapter.getItem(0))); // Show the bluetooth selection dialog.
        }
        else
        {
            // There are two or more items in the list.
            //
            OneLineTextFile.DebugToDefaultFile(TAG, "Multiple bluetooth items found.");

            for (int i = 0; i < pulseMeterListAdapter.getCount(); i++)
            {
                final PulseMeterScanResultItem item = (PulseMeterScanResultItem)pulseMeterListAdapter.getItem(i);

                // Matches getDescription() against the stored last device ID. Only the first match
                // is used, as both outcomes return.
                if (item.getDescription().compareTo(service.getLastDeviceID()) == 0)
                {
                    // Last recently used device found, connect with it, with a timeout of 6 seconds.
                    autoConnectSetDialogMessage("Connecting with last used device...");
                    OneLineTextFile.DebugToDefaultFile(TAG, "Found last used device in list, connecting to it.");
                    stopScan();

                    // Here restoreLastConnection gets 5000 ms. A result of 1 means the last device
                    // was not found, and the first item is tried at once. Otherwise the first item
                    // follows after 6000 ms, unless autoConnectClose() has cleared canRun by then.
                    connectResultCode = service.restoreLastConnection(BFBLibControllerService.DEVICE_CONNECT_TIMEOUT, this);

                    pulseMeterListAdapter.notifyDataSetChanged();

                    // restoreLastConnection returns 1 if the device was not found.
                    //
                    if (connectResultCode == BFBLibControllerService.ConnectResultCode.FAILURE)
                    {
                        // Log the connection failure.
                        OneLineTextFile.DebugToDefaultFile(TAG, "Failed to connect to last used device.");

                        // Run directly rather than posted. It checks canRun itself as well and
                        // posts the second-item attempt.
                        if (canRun)
                        {
                            // Connect to the first item instead.
                            //
                            runnableConnectToFirstItem.run();
                        }
                        return;
                    }

                    OneLineTextFile.DebugToDefaultFile(TAG, "Waiting for last used device to connect.");

                    handler.postDelayed(runnableConnectToFirstItem, 6000);
                    return;
                }
            }
            OneLineTextFile.DebugToDefaultFile(TAG, "List contains multiple bluetooth items, none of which are the last used device (or no last used device stored).");

            // Values are "Bluetooth LE" or "Bluetooth" as written by autoConnectToFirstItem(). Any
            // other non-empty value matches no branch and falls through to the first item.
            String lastDeviceType = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.LastHeartRateDeviceType);
            if (!lastDeviceType.isEmpty()) {
                // Parsing the preferences file for the bluetooth type.
                OneLineTextFile.DebugToDefaultFile(TAG, "Trying to find device of type: " + lastDeviceType + " in list of current devices.");
                for (int i = 0; i < pulseMeterListAdapter.getCount(); i++) {
                    final PulseMeterScanResultItem item = (PulseMeterScanResultItem) pulseMeterListAdapter.getItem(i);
                    if (lastDeviceType.equals("Bluetooth LE")) {
                        // Check if the item is Bluetooth LE
                        if ((item.getName().contains(BFBLibControllerService.BLE_NAME_CONTAINS)) || (item.getClass().toString().contains(BFBLibControllerService.BLE_CLASS_CONTAINS))) {

                            OneLineTextFile.DebugToDefaultFile(TAG, "Connecting with Bluetooth LE device " + item.getName());

                            autoConnectSetDialogMessage("Connecting with Bluetooth LE device...");
                            autoConnectToItem(i, false);
                            // Passing false keeps the message set just above. If nothing connects
                            // within the item's total timeout, the first item is tried.
                            handler.postDelayed(runnableConnectToFirstItem, getTotalTimeout(item));
                            return;
                        }
                    } else if (lastDeviceType.equals("Bluetooth")) {
                        // Check if the item is Bluetooth
                        if ((item.getName().contains(BFBLibControllerService.BLUETOOTH_NAME_CONTAINS)) || (item.getClass().toString().contains(BFBLibControllerService.BLUETOOTH_CLASS_CONTAINS))) {

                            OneLineTextFile.DebugToDefaultFile(TAG, "Connecting with Bluetooth device " + item.getName());

                            autoConnectSetDialogMessage("Connecting with Bluetooth device...");
                            autoConnectToItem(i, false);
                            handler.postDelayed(runnableConnectToFirstItem, getTotalTimeout(item));
                            return;
                        }
                    }
                }
            }

            // No device of the last used type found; connect to the first item.
            //
            if (canRun) {
                runnableConnectToFirstItem.run();
            }
        }
    }

    /**
     * Adds the connection items to attempt to the queue: the original item and
     * its fallback if it is a berry med machine, or only the originalItem if
     * not a berry med machine.
     *
     * @param originalItem
     *
     * @param queue
     * @return The number of items added to the queue.
     */
    public static int getConnectionItemQueue(final PulseMeterScanResultItem originalItem, final Collection<ScanResultItemWithConnectionTimeout> queue)
    {
        // Starts at 1 for the original item, which is always queued. A Berry Med item whose
        // getFallbackOption() returns null also yields 1. Example: a Berry Med Bluetooth LE item
        // gets 6000 ms, then its fallback gets 22000 - 6000 = 16000 ms. A Berry Med Bluetooth item
        // gets 16000 ms, then 6000 ms. Any other item gets one entry of 6000 or 16000 ms.
        int numItemsQueued = 1;

        final int totalTimeout = doGetTotalTimeout(originalItem);

        // Check if the item is a berrymed machine:
        //
        if (PulseMeterScannerActivity.isBerryMedDevice(originalItem.getName()))
        {
            final int switchConnectionMethodTimeout = doGetTimeoutByBluetoothType(originalItem);

            // Try the original item first, then the fallback for the rest of the total timeout.
            //
            queue.add(new ScanResultItemWithConnectionTimeout(originalItem, switchConnectionMethodTimeout));

            final PulseMeterScanResultItem fallbackItem = originalItem.getFallbackOption();
            if (fallbackItem != null)
            {
                queue.add(new ScanResultItemWithConnectionTimeout(fallbackItem, totalTimeout - switchConnectionMethodTimeout));
                numItemsQueued++;
            }
        }
        else
        {
            queue.add(new ScanResultItemWithConnectionTimeout(originalItem, totalTimeout));
        }

        return numItemsQueued;
    }

    /**
     * Static helper function for getTotalTimeout() and used by
     * getConnectionItemQueue().
     *
     * @param item
     * @return
     */
    private static int doGetTotalTimeout(final PulseMeterScanResultItem item)
    {
        // Check if the item is a berrymed machine:
        //
        if (isBerryMedDevice(item.getName()))
        {
            // Total time for the primary connection attempt and the fallback attempt.
            //
            return (2 * (9500 + 1500));
        }
        else
        {
            // Berry Med items get 2 * (9500 + 1500) = 22000 ms in all. Other items get the
            // single-attempt timeout: 6000 ms for Bluetooth LE, 16000 ms for Bluetooth.
            return doGetTimeoutByBluetoothType(item);
        }
    }

    /**
     * Get total timeout in milliseconds that should be used in connection
     * attempt(s), this will consider whether it is a berry med item and whether
     * or not it is a Bluetooth LE or bluetooth (see
     * getTimeoutByBluetoothType()). If it is a berrymed item with a fallback,
     * the entire time will be used up by the connection attempts (it will
     * connect to the second option after getTimeoutByBluetoothType() is elapsed
     * if the first fails).
     *
     * @param item
     * @return
     */
    private int getTotalTimeout(final PulseMeterScanResultItem item)
    {
        final int total = doGetTotalTimeout(item);

        OneLineTextFile.DebugToDefaultFile(TAG, "getTotalTimeout: " + total);

        return total;
    }

    /**
     * Static helper function for getTimeoutByBluetoothType() and used by
     * getConnectionItemQueue().
     *
     * @param item
     * @return
     */
    private static int doGetTimeoutByBluetoothType(final PulseMeterScanResultItem item)
    {
        // Check if item is Bluetooth LE or Bluetooth and assign an appropriate
        //  timeout in milliseconds to wait before swithing to the fallback
        //  method:
        //
        if ((item.getName().contains(BFBLibControllerService.BLE_NAME_CONTAINS)) || (item.getClass().toString().contains(BFBLibControllerService.BLE_CLASS_CONTAINS)))
        {
            // Detected by name, or by the item's class name containing a ".ble." package segment.
            return 6000; // Bluetooth LE: 6 seconds.
        }
        else
        {
            return 16000; // Bluetooth: 16 seconds.
        }
    }

    /**
     * Get timeout in milliseconds that should be used in a single connection
     * attempt, depending on whether the item is Bluetooth LE or Bluetooth.
     *
     * @param item
     * @return
     */
    private int getTimeoutByBluetoothType(final PulseMeterScanResultItem item)
    {
        final int timeout = doGetTimeoutByBluetoothType(item);

        OneLineTextFile.DebugToDefaultFile(TAG, "getTimeoutByBluetoothType: " + timeout);

        return timeout;
    }

    private void scheduleSwitchConnectionMethod(final PulseMeterScanResultItem item)
    {
        // Check if item is a berrymed machine with a fallback method (the USB sensor has none):
        //
        if (isBerryMedDevice(item.getName()) && item.getFallbackOption() != null)
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Device is a berrymed device scheduling to also test the fallback (bluetooth <-> ble) method if the primary method fails.");
            // Fires after the single-attempt timeout, 6000 ms for Bluetooth LE and 16000 ms for
            // Bluetooth, matching the first entry of getConnectionItemQueue().
            handler.postDelayed(runnableSwitchConnectionMethod, getTimeoutByBluetoothType(item));
        }
        else
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Device " + item.getName() + " is not a berrymed device or has no fallback, so not scheduling fallback.");
        }
    }

    private void autoConnectSetDialogMessage(final String message)
    {
        // Check if we have created the auto connect dialog:
        //
        if (autoConnectAlertDialog == null)
        {
            // Build the auto connect dialog:
            //
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Set title
            alertDialogBuilder.setTitle("Connect to Heart Rate Device");

            // Built once and reused, so later calls only change the message. The positive button
            // is labelled Cancel and stops auto connect for this activity.
            alertDialogBuilder.setMessage(message).setPositiveButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    PulseMeterScannerActivity.this.canceledAuto = true;

                    // Close auto connect:
                    autoConnectClose();
                }
            });

            //Create dialog and show it.
            //
            autoConnectAlertDialog = alertDialogBuilder.create();

        }
        else
        {
            // Change dialog message.
            autoConnectAlertDialog.setMessage(message);
        }

        // Shown on every call, so a dismissed dialog comes back with the new message.
        autoConnectAlertDialog.show();
    }

    private void autoConnectToItem(final int index, final boolean allowDialogMessageChange)
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "Connecting to device index: " + index);

        // An index past the end does nothing, so autoConnectToSecondItem has no effect on a
        // one-item list.
        if (index < pulseMeterListAdapter.getCount())
        {
            // Stop the scan before attempting to initiate a connection:
            stopScan();

            final PulseMeterScanResultItem item = (PulseMeterScanResultItem) pulseMeterListAdapter.getItem(index);

            OneLineTextFile.DebugToDefaultFile(TAG, "autoConnectToItem: " + item.getName() + " " + item.getDescription());

            // Recorded before scheduling so runnableSwitchConnectionMethod can find this item
            // again.
            lastItemAttempted = index;

            // Schedule switching the connection method if the item is a BerryMed device:
            //
            scheduleSwitchConnectionMethod(item);

            // Connect to the service with the item:
            service.connect(item, this);

            pulseMeterListAdapter.notifyDataSetChanged();

            // Show corresponding dialog.
            if (allowDialogMessageChange)
            {
                if (index == 0)
                {
                    autoConnectSetDialogMessage("Connecting to first device...");
                }
                else if (index == 1)
                {
                    autoConnectSetDialogMessage("Connecting to second device...");
                }
                else
                {
                    // Index 2 shows "Connecting to device 3...".
                    autoConnectSetDialogMessage("Connecting to device " + (index + 1) + "...");
                }
            }
        }
    }

    // Close auto connect dialog.
    public void autoConnectClose()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "autoConnectClose");

        // A pending runnableSwitchConnectionMethod checks this against the list size, so -1 makes
        // it do nothing even if it still runs.
        lastItemAttempted = -1; // so scheduled "switch" instructions will fail

        // Stop auto connect.
        canRun = false;
        autoConnectLookingForDeviceTime = 0;

        // Reset first resume flag.
        firstResume = true;

        // Delete any scheduled auto connection handler functions.
        handler.removeCallbacks(runnableWaitForItems);
        // Every step is removed, as canRun may be set again before a step left here would run.
        handler.removeCallbacks(runnableConnectToFirstItem);
        handler.removeCallbacks(runnableStartScan);
        handler.removeCallbacks(runnableConnectToSecondItem);
        handler.removeCallbacks(runnableShowBluetoothDialog);
        handler.removeCallbacks(runnableSwitchConnectionMethod);
        handler.removeCallbacks(runnableAutoConnectStart);

        // Hide currently displaying dialogs.
        if (autoConnectAlertDialog != null)
        {
            autoConnectAlertDialog.dismiss();
        }

        if (autoConnectRestartBluetoothDialog != null)
        {
            autoConnectRestartBluetoothDialog.dismiss();
        }
    }

    // Shows the dialog offering to restart Bluetooth when no sensor could be connected.
    private void showBluetoothAlertDialog()
    {
        // Clears canRun and any pending steps first, so no queued attempt runs behind this dialog.
        autoConnectClose();

        OneLineTextFile.DebugToDefaultFile(TAG, "showBluetoothAlertDialog");

        // Take down the "Connecting" dialog.
        //
        autoConnectAlertDialog.hide();

        if (autoConnectRestartBluetoothDialog == null)
        {
            // Build the dialog offering to restart Bluetooth or open the Bluetooth settings:
            //
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Set title
            //
            alertDialogBuilder.setTitle("Connect to Heart Rate Device");
            String autoConnectNoDevices = "Sensor not found. If your sensor is on, turn it off, then back on (if your sensor is a chest belt remove then re-attach it).\n\n" + "You can Pair your device in Bluetooth Settings.\n\n" + "If the Device List shows many (Bonded) devices you can Open Bluetooth Settings and Unpair all Paired heart rate devices.\n\n" + "Press OK to restart Bluetooth and continue scanning.";
            alertDialogBuilder.setMessage(autoConnectNoDevices).setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Disable and enable bluetooth.
                    bluetoothAdapter.disable();

                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Bluetooth is switched off, then the user is asked to enable it. The answer
                    // reaches onActivityResult, and onResume restarts auto connect unless
                    // canceledAuto is set.
                    startActivityForResult(intent, REQUEST_ENABLE_BT);

                    // autoConnectClose() at the top of this method cleared canRun. Setting it
                    // again lets the start step posted from onResume run.
                    canRun = true;

                    // Starting at -1000 gives one extra second of polling in
                    // autoConnectWaitForItems().
                    autoConnectLookingForDeviceTime = -1000;

                    // Set scanning dialog message.
                    autoConnectSetDialogMessage("Restarting Bluetooth and scanning for devices...");
                }
            });

            alertDialogBuilder.setNeutralButton("Show Device List", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "Show Device List (manual selection)");

                    // canceledAuto keeps onResume from restarting auto connect, leaving the user
                    // with the manual list.
                    PulseMeterScannerActivity.this.canceledAuto = true;

                    // Close auto connect:
                    autoConnectClose();

                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton("Bluetooth Settings", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);

                    startActivity(intentOpenBluetoothSettings);
                }
            });

            autoConnectRestartBluetoothDialog = alertDialogBuilder.create();
        }

        autoConnectRestartBluetoothDialog.show();
    }

    /**
     * Quit the whole app, sending the quit app broadcast intent if one was provided or returning to the home screen otherwise.
     */
    private void quitApp()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "Quit pressed from device selection screen.");

        // Send the quit app broadcast intent and end this activity:
        //
        Intent broadcastIntent = this.getIntent().getParcelableExtra(EXTRA_QUIT_APP_BROADCAST_INTENT);
        // With a quit broadcast the caller handles shutting down. Otherwise this goes to the home
        // screen and ends the whole process, not just this activity.
        if (broadcastIntent != null)
        {
            sendBroadcast(broadcastIntent);

            finish();
        }
        else
        {
            // Go to the home screen and kill the process:
            //
            Intent homeScreenIntent =  new Intent(Intent.ACTION_MAIN);
            homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
            homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeScreenIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void autoConnectWaitForItems()
    {
        // Counts polling time in steps of 1000 ms. From 0 it takes five 1-second waits to reach
        // 5000, from -1000 it takes six. At the limit the decision uses getCount(), which includes
        // bonded items not seen in the scan. The polling branch below counts only items found
        // during the scan.
        if (autoConnectLookingForDeviceTime >= 5000)
        {
            // If some items were found start trying to match items with the last used item.
            //
            if (pulseMeterListAdapter.getCount() > 0)
            {
                autoConnectStart();
            }
            // If there were no items found make sure bluetooth is enabled and otherwise pop open settings to allow the user to pair a new one.
            else
            {
                // Show bluetooth dialog allowing user to enable/disable bluetooth and connect with manually.
                showBluetoothAlertDialog();
            }
        }
        // No scanned items yet: check again in 1 second.
        else if (getPulseMeterFoundItemCount() == 0)
        {
            autoConnectLookingForDeviceTime += 1000;
            handler.postDelayed(runnableWaitForItems, 1000); // Run wait for items once more in 1 second.
        }
        else
        {
            // There is at least one item in the list. Connect to it.
            autoConnectStart();
        }
    }

    private void autoConnectToFirstItem()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "autoConnectToFirstItem.");
        PulseMeterScanResultItem item = (PulseMeterScanResultItem) pulseMeterListAdapter.getItem(0);
        // Bluetooth LE is tested first because a name containing "Bluetooth LE" also contains
        // "Bluetooth". An item matching neither leaves the stored type unchanged. autoConnectStart
        // reads the type back under the same key and values.
        if ((item.getName().contains(BFBLibControllerService.BLE_NAME_CONTAINS)) || (item.getClass().toString().contains(BFBLibControllerService.BLE_CLASS_CONTAINS)))
        {
            //Storing the Bluetooth LE type in the preferences file.
            OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDeviceType,"Bluetooth LE");
        }
        else if ((item.getName().contains(BFBLibControllerService.BLUETOOTH_NAME_CONTAINS)) || (item.getClass().toString().contains(BFBLibControllerService.BLUETOOTH_CLASS_CONTAINS)))
        {
            //Storing the Bluetooth type in the preferences file.
            OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDeviceType,"Bluetooth");
        }

        autoConnectToItem(0, true);
    }

    private void autoConnectToSecondItem()
    {
        autoConnectToItem(1, true);
    }

    private void showManualAutoDialog()
    {
        canceledAuto = false; // Set cancel flag to false.
        canRun = true; // Allow auto connection code to run.

        OneLineTextFile.DebugToDefaultFile(TAG, "showManualAutoDialog");

        // Build the dialog asking the user to start auto connect, show the device list or quit:
        //
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Connect to Heart Rate Device");
        // set dialog message
        String autoConnectNoDevices = "Please make sure your heart rate sensor is on and ready, then press OK.\n\n" + "To manually choose a device press Show Device List.\n\n" + "If you don't see your device listed you can Open Bluetooth Settings and Pair the device.";

        alertDialogBuilder.setMessage(autoConnectNoDevices).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // If some items were found start trying to match items with the last used item.
                //
                if (getPulseMeterFoundItemCount() > 0)
                {
                    // Same extra polling second as in the restart dialog, should
                    // autoConnectWaitForItems run later.
                    autoConnectLookingForDeviceTime = -1000;

                    // Start the auto connect process after 1 second:
                    //
                    handler.postDelayed(runnableAutoConnectStart, 1000);
                }
                // If there were no items found, start a scan:
                //
                else
                {
                    autoConnectSetDialogMessage("Scanning for devices...");

                    autoConnectStartScan();

                    autoConnectWaitForItems();
                }
            }
        });

        // The scan is started before auto connect is closed, so the manual list fills.
        alertDialogBuilder.setNeutralButton("Show Device List", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Start scanning before we cancel
                //
                autoConnectStartScan();

                OneLineTextFile.DebugToDefaultFile(TAG, "Show Device List (manual selection)");

                PulseMeterScannerActivity.this.canceledAuto = true;

                // Close auto connect:
                autoConnectClose();

                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("Quit", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The device connection is closed before quitting.
                PulseMeterScannerActivity.this.service.close();
                PulseMeterScannerActivity.this.quitApp();
            } // When quit is pressed.
        });

        // A new dialog is built on each call. Unlike the auto connect dialogs, it is not kept in a
        // field.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Bonded and found during the scan shows "(Paired)", bonded but not scanned shows "(Bonded)".
     * Either gets ", Recent" when equal to lastConnectionParameters. Unbonded items only ever get
     * "(Recent)", and items without IBluetoothDeviceAttributes show the bare name.
     */
    private String getScanResultItemDisplayString(final PulseMeterScanResultItem item)
    {
        if (item instanceof IBluetoothDeviceAttributes)
        {
            IBluetoothDeviceAttributes bluetoothDeviceAttributes = (IBluetoothDeviceAttributes) item;
            //
            // Append the device attributes:
            //
            if (bluetoothDeviceAttributes.getBondState() == BondState.BONDED)
            {
                if (bluetoothDeviceAttributes.isFoundDuringScan())
                {
                    // The device has been found during a scan and is bonded:
                    //
                    if ((this.lastConnectionParameters != null) && item.equals(this.lastConnectionParameters))
                    {
                        return item.getName() + " (Paired, Recent)";
                    }
                    else
                    {
                        return item.getName() + " (Paired)";
                    }
                }
                else
                {
                    // The device is bonded but was not found during a scan:
                    //
                    if ((this.lastConnectionParameters != null) && item.equals(this.lastConnectionParameters))
                    {
                        return item.getName() + " (Bonded, Recent)";
                    }
                    else
                    {
                        return item.getName() + " (Bonded)";
                    }
                }
            }
            else
            {
                // Bond state is unbonded (or unknown).
                // Mark the name if it is the last item used.
                //
                if ((this.lastConnectionParameters != null) && item.equals(this.lastConnectionParameters))
                {
                    return item.getName() + " (Recent)";
                }
                else
                {
                    return item.getName();
                }
            }
        }
        else
        {
            // Return the device name without any suffix:
            //
            return item.getName();
        }
    }

    // ---------------------------------------
    // Nested types
    // ---------------------------------------

    // Adapter for holding devices found through scanning.
    private final class PulseMeterListAdapter extends BaseAdapter
    {
        /**
         * Kept ordered by IOrderable priority, with equal items replaced only by higher ones.
         */
        private final ArrayList<PulseMeterScanResultItem> items;
        private LayoutInflater inflator;

        public PulseMeterListAdapter()
        {
            super();
            this.items = new ArrayList<PulseMeterScanResultItem>();
        }

        /**
         * Adds the provided item to the collection if it does not exist or if
         * it is of higher priority than the existing equal item (which it then
         * replaces), and keeps the collection ordered by priority.
         *
         * @param item
         * @return True if the item was added, false if not.
         */
        private boolean tryAddItemOrdered(final PulseMeterScanResultItem item)
        {
            // Check if the item supports ordering:
            //
            if (item instanceof IOrderable)
            {
                // Get the collection index to put the new item before any existing items of lesser
                //  priority and locate any equivalent item:
                //
                int alreadyExistingItemIndex = items.size();
                // items.size() stands for "not yet found" in both indices. newItemIndex becomes
                // the first position whose item the new item is not LOWER than.
                // alreadyExistingItemIndex becomes the position of an item equal to it.
                int newItemIndex = items.size();

                // Construct an IOrderable reference so we can test priority:
                //
                final IOrderable<PulseMeterScanResultItem> orderable = (IOrderable<PulseMeterScanResultItem>) item;

                for (int i = 0; i < items.size(); i++)
                {
                    final PulseMeterScanResultItem otherItem = items.get(i);

                    // Re-order the item relative to current index considerations:
                    //
                    if (newItemIndex == items.size()) // if new item index not yet set
                    {
                        final OrderingPriority priority = orderable.getPriorityComparedTo(otherItem);

                        // Check if the newly inserted items should go before or after the old items:
                        //
                        if (priority != OrderingPriority.LOWER)
                        {
                            // If we made it here, the item is of equal or higher priority than the
                            //  compared element; position the item in the collection before this
                            //  other item:
                            //
                            newItemIndex = i;
                        }
                        else
                        {
                            // The last connected device is placed before this other item if it is bonded:
                            //
                            if ((PulseMeterScannerActivity.this.lastConnectionParameters != null) && item.equals(PulseMeterScannerActivity.this.lastConnectionParameters))
                            {
                                // Check if the device is at least bonded:
                                //
                                if (item instanceof IBluetoothDeviceAttributes)
                                {
                                    // Both branches set newItemIndex at the first item compared,
                                    // so a bonded item equal to lastConnectionParameters always
                                    // goes to index 0 of a non-empty list.
                                    final IBluetoothDeviceAttributes bluetoothDeviceAttributes = (IBluetoothDeviceAttributes)item;

                                    if (bluetoothDeviceAttributes.getBondState() == BondState.BONDED)
                                    {
                                        // Place ahead of the other device, even if otherwise lower priority:
                                        //
                                        newItemIndex = i;
                                    }
                                }
                            }
                        }
                    }

                    // Check if the new item already exists in the collection:
                    //
                    if (item.equals(otherItem))
                    {
                        alreadyExistingItemIndex = i;
                    }

                    // Check if the necessary index values to consider have been assigned:
                    //
                    if ((alreadyExistingItemIndex != items.size()) && (newItemIndex != items.size()))
                    {
                        // Stop only once both are known. Until an equal item is seen, the loop
                        // keeps going past the insertion point.
                        break;
                    }
                }

                // Check if the item already exists in the collection:
                //
                if (alreadyExistingItemIndex != items.size())
                {
                    // Get the item and check it's priority compared to the new item:
                    //
                    final PulseMeterScanResultItem otherItem = items.get(alreadyExistingItemIndex);
                    // An equal item already in the list is replaced only by a strictly HIGHER one.
                    // EQUAL or LOWER leaves the list unchanged.
                    final OrderingPriority priority = orderable.getPriorityComparedTo(otherItem);

                    // Check if the new item is of higher priority:
                    //
                    if (priority == OrderingPriority.HIGHER)
                    {
                        // Replace the existing item with the new item:
                        //
                        items.remove(alreadyExistingItemIndex);

                        // Adjust the insert index if greater than the already existing item index value:
                        //
                        if (newItemIndex > alreadyExistingItemIndex)
                        {
                            // Keeps the insertion point valid after the removal, since elements
                            // after the removed one shift down by one.
                            newItemIndex--;
                        }
                    }
                    else // The item already exists in the collection and the new item is not of higher priority.
                    {
                        // Return indicating no item was added.
                        //
                        return false;
                    }
                }

                // Add the item to the collection:
                //
                if (newItemIndex < items.size())
                {
                    // A newItemIndex equal to the size means the item sorts after everything, so
                    // it is appended below.
                    this.items.add(newItemIndex, item);
                }
                else
                {
                    this.items.add(item); // will add at the end
                }

                return true;
            }
            else
            {
                // Items without IOrderable are deduplicated by equals() and appended in arrival
                // order.
                if (!this.items.contains(item))
                {
                    this.items.add(item);

                    return true;
                }

                return false;
            }
        }

        /**
         * Adds the provided item to the collection (see tryAddItemOrdered())
         * and refreshes the list if it was added.
         *
         * @param item
         */
        public void addItem(final PulseMeterScanResultItem item) throws NullPointerException
        {
            // A null item is refused here, because the ordered insert would otherwise append it.
            // registerWithService relies on this exception when the service has no connection
            // parameters.
            if (item == null)
            {
                throw new NullPointerException("item");
            }

            if (tryAddItemOrdered(item))
            {
                OneLineTextFile.DebugToDefaultFile(PulseMeterScannerActivity.TAG, "adding single item to list: " + item.getName() + " " + item.getDescription());

                notifyDataSetChanged();
            }
        }

        /**
         * Similar to addItem.
         *
         * @param items
         */
        public void addItems(final Collection<PulseMeterScanResultItem> items) throws NullPointerException
        {
            // Notifies once for the whole batch, and only when the item count changed.
            final int oldSize = this.items.size();

            for (final PulseMeterScanResultItem item : items)
            {
                if (item == null)
                {
                    throw new NullPointerException("item");
                }

                if (tryAddItemOrdered(item))
                {
                    OneLineTextFile.DebugToDefaultFile(PulseMeterScannerActivity.TAG, "adding item to list: " + item.getName() + " " + item.getDescription());
                }
            }

            // Check if items were added:
            //
            if (this.items.size() != oldSize)
            {
                notifyDataSetChanged();
            }
        }

        public void clear()
        {
            if (!this.items.isEmpty())
            {
                this.items.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return this.items.size();
        }

        @Override
        public Object getItem(final int i)
        {
            return this.items.get(i);
        }

        @Override
        public long getItemId(final int i)
        {
            // Ids are positions, so they change whenever an item is inserted ahead.
            return i;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup)
        {
            PulseMeterListItemData itemData;

            // General Android ListView convenience method to reuse views as items are scrolled onto the screen:
            //
            if (view == null)
            {
                if (this.inflator == null)
                {
                    this.inflator = PulseMeterScannerActivity.this.getLayoutInflater();
                }

                // If the view is not valid, then create a new view and store a reference to it and pertinent handles for faster re-use:
                //
                view = this.inflator.inflate(R.layout.ble_device_list_item, viewGroup, false);

                // Child views are looked up once per inflated view and cached in its tag. A
                // recycled view reuses them.
                itemData = new PulseMeterListItemData();
                itemData.deviceAddress = (TextView) view.findViewById(R.id.ble_device_address);
                itemData.deviceName = (TextView) view.findViewById(R.id.ble_device_name);
                itemData.connectionIndeterminateProgress = (ProgressBar) view.findViewById(R.id.ble_device_connection_progress);

                view.setTag(itemData);
            }
            else
            {
                // Re-use the view as it was put back on screen:
                //
                itemData = (PulseMeterListItemData) view.getTag();
            }

            final PulseMeterScanResultItem device = items.get(i);

            // Build the description of the device:
            //
            final String deviceName = PulseMeterScannerActivity.this.getScanResultItemDisplayString(device);

            // An empty display name falls back to the unknown-device string.
            if ((deviceName != null) && (deviceName.length() > 0))
            {
                itemData.deviceName.setText(deviceName);
            }
            else
            {
                itemData.deviceName.setText(R.string.bfblib_ble_unknown_device);
            }

            String deviceAddress = device.getDescription();

            itemData.deviceAddress.setText(deviceAddress);

            // Check if we should show the connection indeterminate progress bar:
            //
            if (((PulseMeterScannerActivity.this.service.isConnectedToDevice()) || (PulseMeterScannerActivity.this.service.isConnectingToDevice())) && (device.equals(PulseMeterScannerActivity.this.service.getConnectionParameters())))
            {
                // The device is connected or connecting, so show the indeterminate progress bar:
                itemData.connectionIndeterminateProgress.setVisibility(View.VISIBLE);
            }
            else
            {
                itemData.connectionIndeterminateProgress.setVisibility(View.GONE); // don't show the indeterminate progress bar if not connected
            }

            return view;
        }
    }

    // Internal class for list adapter.
    private static final class PulseMeterListItemData
    {
        public TextView deviceName;
        public TextView deviceAddress;
        public ProgressBar connectionIndeterminateProgress;
    }

    /**
     * Pairs an item with the milliseconds to spend connecting to it, as built by
     * getConnectionItemQueue().
     */
    public static final class ScanResultItemWithConnectionTimeout
    {
        public final PulseMeterScanResultItem item;
        public final int timeOutMillis;

        public ScanResultItemWithConnectionTimeout(final PulseMeterScanResultItem item, final int timeOutMillis)
        {
            this.item = item;
            this.timeOutMillis = timeOutMillis;
        }
    }

    /**
     * Registered between onResume and onPause. Every intent is also checked for session storage
     * state.
     */
    private final class ServiceBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (BFBLibControllerService.ACTION_CONNECTED.equals(action))
            {
                PulseMeterScannerActivity.this.onServiceConnectedToDevice();
            }
            else if (BFBLibControllerService.ACTION_DISCONNECTED.equals(action))
            {
                // Update the list adapter:
                //
                PulseMeterScannerActivity.this.pulseMeterListAdapter.notifyDataSetChanged();
            }
            else if (BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA.equals(action))
            {
                // Show a toast to verify that we at least were connected at some point to a device:
                //
                Toast.makeText(PulseMeterScannerActivity.this, "Connected and receiving data", Toast.LENGTH_SHORT).show();

                OneLineTextFile.DebugToDefaultFile(PulseMeterScannerActivity.TAG, "Connected and receiving data.");
            }
            else
            {
                Log.w(PulseMeterScannerActivity.TAG, "Unknown broadcast received: " + action + ".");
            }

            // The two storage actions have no branch above. They reach this after the warning log.
            PulseMeterScannerActivity.CheckBFBLibControllerServiceSessionStorageIntent(context, intent);
        }
    }
}
