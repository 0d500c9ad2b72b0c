/*
 * Runs a bound Android service that keeps at most one pulse meter open at a time: a simulation,
 * the camera, or a Bluetooth, Bluetooth LE or USB device. It feeds that meter's heart-rate and
 * RR-interval data into a native library through the long handle held in nativeAppHandle, and it
 * rebroadcasts connection and storage events to the app. Connect requests are sent to an overload
 * picked by the class of the scan result item; each overload either reuses the current pulseMeter
 * or closes it and builds a new one. Device callbacks then run onConnected, onDisconnected or
 * onConnecting while holding the service lock. A WorkerThread updates the native application every
 * 30 ms and caches its scalar readings for callers on other threads.
 */
package com.dornelia.bfb.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanner;
import com.dornelia.android.berrymed.bluetooth.BondedBerrymedDeviceScanner;
import com.dornelia.android.berrymed.usb.BerrymedPulseMeter;
import com.dornelia.android.berrymed.usb.BerrymedPulseMeterScanResultItem;
import com.dornelia.android.ble.BluetoothLEPulseMeter;
import com.dornelia.android.ble.BluetoothLEPulseMeterScanResultItem;
import com.dornelia.android.ble.BluetoothLEPulseMeterScanner;
import com.dornelia.android.camerahr.CameraPulseMeter;
import com.dornelia.android.camerahr.CameraPulseMeterScanResultItem;
import com.dornelia.common.io.DefaultPrefs;
import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.common.registration.iFeelRegistration;
import com.dornelia.common.support.Compat;
import com.dornelia.util.ScalarMeasurementPrimitiveList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that owns the active pulseMeter and its connectionParameters, the native
 * application handle and the pause handles. Most state changes are synchronized on the service
 * instance, so connect calls, device callbacks and the delayed close and disconnect runnables
 * cannot interleave. Callers get it through LocalBinder and should check the int codes returned by
 * the connect methods.
 */
public final class BFBLibControllerService
    extends Service
    implements PulseMeterScanner, DifficultyLevelManager, ResearchModeManager, FeedbackLoader
{
    /**
     * Result codes returned by the connect overloads and restoreLastConnection. SUCCESS can also
     * mean that a connection is still in progress, for example while a USB permission request is
     * pending, so callers should not read it as "connected".
     */
    public static final class ConnectResultCode
    {
        public static final int SUCCESS = 0;
        public static final int FAILURE = 1;
        public static final int ERROR_BLUETOOTH_DISABLED = 2;
        public static final int ERROR_CAMERA_PERMISSION_REQUIRED = 3;
    }

    /**
     * Actions sent through LocalBroadcastManager, so only receivers in this app see them. The
     * storage actions come from both broadcastReceiver and getSessionStorageIntent, and
     * EXTRA_READONLY goes with the mounted action.
     */
    public static final String ACTION_CONNECTED_AND_RECEIVING_DATA = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_CONNECTED_AND_RECEIVING_DATA";
    public static final String ACTION_CONNECTED = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_DISCONNECTED";
    public static final String ACTION_SESSION_STORAGE_MOUNTED = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_SESSION_STORAGE_MOUNTED";
    public static final String ACTION_SESSION_STORAGE_UNMOUNTED = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_SESSION_STORAGE_UNMOUNTED";
    public static final String ACTION_RESEARCH_MODE = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_RESEARCH_MODE";
    public static final String EXTRA_READONLY = "com.dornelia.bfb.android.BFBLibControllerService.EXTRA_READONLY";
    private static final String ACTION_USB_PERMISSION = "com.dornelia.bfb.android.BFBLibControllerService.ACTION_USB_PERMISSION";
    /**
     * Substrings that onConnected matches against the connection parameters' name and class string
     * to record the last device type. The BLE pair must be tested first, because a name containing
     * "Bluetooth LE" also contains "Bluetooth".
     */
    public static final String BLUETOOTH_NAME_CONTAINS = "Bluetooth";
    public static final String BLUETOOTH_CLASS_CONTAINS = ".bluetooth.";
    public static final String BLE_NAME_CONTAINS = "Bluetooth LE";
    public static final String BLE_CLASS_CONTAINS = ".ble.";
    public static final int BLUETOOTH_DEVICE_CONNECTION_TIMEOUT = 16000;
    public static final int DEVICE_CONNECT_TIMEOUT = 5000;
    private static final String TAG = BFBLibControllerService.class.getSimpleName() + " Pulse";
    static
    {
        // Loads the native library before any native method is called. If the normal library path
        // fails, it looks for libBFBLib.so next to the code source location. If that also fails,
        // it only logs, and the first native call will then throw UnsatisfiedLinkError.
        try {
            //attempt to load BFBLib directly.
            System.loadLibrary("BFBLib");
        }
        catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "", e);
            try {
                //Fall back to loading libBFBLib.so from the directory that contains this jar.
                File myJar = new File(BFBLibControllerService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                Log.i(TAG, "My jar is located in " + myJar.getCanonicalPath());
                File myJarParentDir = myJar.getParentFile();
                File nativeLibraryFile = new File(myJarParentDir, "libBFBLib.so");
                System.load(nativeLibraryFile.getCanonicalPath());
            } catch (IOException e1) {
                Log.e(TAG, "", e1);
            } catch (URISyntaxException e1) {
                Log.e(TAG, "", e1);
            }
        }
    }
    /**
     * What values the main handler reacts to. For the state-change message, arg1 carries the
     * target connection state, which is checked again when the message is handled.
     */
    private static final int MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED = 21;
    private static final int MESSAGE_ID_SHOW_CAMERA_INSTRUCTIONS = 22;
    /**
     * The scan result item of the current or last attempted connection. Every connect overload
     * sets it before calling the device, because callbacks such as onConnected read its name and
     * class. It is volatile because getConnectionParameters reads it without the lock.
     */
    private volatile PulseMeterScanResultItem connectionParameters;
    private UsbManager usbManager;
    private UsbDevice usbDeviceNeedingPermission; //When set to not null a permission request is pending on this device.
    /**
     * Stays null when no native application instance could be created. onBind then refuses to
     * bind, so bound clients can rely on a non-null handle.
     */
    private Long nativeAppHandle;
    private Boolean receivingRRIntervals; //Null means no data received yet
    /**
     * Filled only by restoreLastConnection, from the description of the saved connection
     * parameters. Until then it stays an empty string.
     */
    private String lastDeviceID = "";

    private void startUpdateSessionHandler()
    {
        // Starts the repeating loop of update-session broadcasts. Each handled message schedules
        // the next one, so a single send keeps it running until stopUpdateSessionHandler removes
        // the pending message.
        updateSessionHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_SESSION_STATE);
    }
    private static final String ACTION_UPDATE_SESSION_STATE = "com.dornelia.android.ftp.FTPBroadcastReceiver.UPDATE_SESSION_STATE";
    private static final String ACTION_FINISH_SESSION_STATE = "com.dornelia.android.ftp.FTPBroadcastReceiver.FINISH_SESSION_STATE";
    private static final int MESSAGE_ID_UPDATE_SESSION_STATE = 23;
    /**
     * Sends ACTION_UPDATE_SESSION_STATE as a global broadcast and then re-posts itself 3000 ms
     * later. A session started at time 0 therefore broadcasts at 0, 3, 6 seconds and so on. It
     * runs on the thread that created the service.
     */
    private final Handler updateSessionHandler =
        new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if( msg.what == MESSAGE_ID_UPDATE_SESSION_STATE )
                {
                    Intent updateSessionIntent = new Intent(ACTION_UPDATE_SESSION_STATE);
                    sendBroadcast(updateSessionIntent);
                    sendEmptyMessageDelayed(MESSAGE_ID_UPDATE_SESSION_STATE, 3000);
                }
            }
        };

    private void stopUpdateSessionHandler()
    {
        // Removing the pending message first ends the 3-second loop, so no update broadcast can
        // follow the finish broadcast sent next.
        updateSessionHandler.removeMessages(MESSAGE_ID_UPDATE_SESSION_STATE);
        Intent finishSessionIntent = new Intent(ACTION_FINISH_SESSION_STATE);
        sendBroadcast(finishSessionIntent);
    }

    /**
     * Binder for clients in the same process. It hands out the service instance itself, so clients
     * call its public methods directly.
     */
    public class LocalBinder extends Binder
    {
        public BFBLibControllerService getService()
        {
            return BFBLibControllerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns no binder when neither system manager was obtained or no native handle exists,
        // so onServiceConnected is not called for a service that cannot work.
        return (bluetoothManager != null || usbManager != null) && !(nativeAppHandle == null) ? binder : null;
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        OneLineTextFile.DebugToDefaultFile(TAG, "\n\n\n\n");
        super.onCreate();

        // Everything after this check needs the documents directory. If that directory is missing,
        // the managers, receivers, native handle and worker thread are all left unset.
        String docsDirectory = iFeelRegistration.GetDocumentsDirectory();
        File nativeApplicationRootDataDirectory = new File(docsDirectory);
        if(docsDirectory.isEmpty() || !nativeApplicationRootDataDirectory.isDirectory())
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Unable to access the documents folder " + nativeApplicationRootDataDirectory);
        }
        else
        {
            // A missing adapter also clears bluetoothManager, so later checks only need to test
            // bluetoothManager or bluetoothAdapter to know whether Bluetooth can be used.
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                OneLineTextFile.DebugToDefaultFile(TAG, "Unable to initialize BluetoothManager.");
            } else {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    bluetoothManager = null;
                    OneLineTextFile.DebugToDefaultFile(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }

            usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
            if (usbManager == null)
                OneLineTextFile.DebugToDefaultFile(TAG, "Unable to initialize UsbManager.");

            // The receivers are registered only when at least one transport exists. onDestroy
            // tests the same condition before unregistering, so the register and unregister calls
            // stay paired.
            if (bluetoothManager != null || usbManager != null) {
                IntentFilter broadcastReceiverIntentFilter = new IntentFilter();
                broadcastReceiverIntentFilter.addAction(ACTION_USB_PERMISSION);
                broadcastReceiverIntentFilter.addAction(ACTION_RESEARCH_MODE);
                registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
                // Media broadcasts carry file: data, so only a filter with that scheme receives them.
                IntentFilter mediaIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
                mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                mediaIntentFilter.addDataScheme("file");
                registerReceiver(broadcastReceiver, mediaIntentFilter);

                // The native handle comes from BFBLibSingleton, which onDestroy resets. Research
                // mode is then pushed to native code from the stored registration flag.
                nativeAppHandle = BFBLibSingleton.getNativeApplicationHandle();
                if (nativeAppHandle == null) {
                    OneLineTextFile.DebugToDefaultFile(TAG, "Unable to create a native application instance.");
                } else {
                    setResearchMode(iFeelRegistration.isResearchMode());
                    // When this resource integer is above zero, logcat output is copied to
                    // LogCat.txt in the registration path. The old file is deleted first so each
                    // service start writes a fresh log.
                    if (getResources().getInteger(R.integer.bfblib_write_logcat_output_to_file) > 0) {
                        File logCatOutputFileDir = new File(iFeelRegistration.registrationPath);
                        File logCatOutputFile = new File(logCatOutputFileDir, "LogCat.txt");
                        if (logCatOutputFileDir.isDirectory() || logCatOutputFileDir.mkdirs()) {
                            logCatOutputFile.delete();

                            // Index 2 is a slot for the output path. It is filled in the try
                            // block, so a failing getCanonicalPath can fall back to the absolute
                            // path. The trailing tag:S arguments silence those tags.
                            String[] logCatArgs = {"logcat", "-f", null, "-v", "threadtime", "WifiStateMachine:S", "SFPerfTracer:S", "SBar.MSimNetwCntrl:S", "AlarmManager:S", "SnetService:S"};
                            try {
                                logCatArgs[2] = logCatOutputFile.getCanonicalPath();
                                Runtime.getRuntime().exec(logCatArgs);
                            } catch (IOException e) {
                                Log.e(TAG, "", e);
                                try {
                                    logCatArgs[2] = logCatOutputFile.getAbsolutePath();
                                    Runtime.getRuntime().exec(logCatArgs);
                                } catch (Exception e1) {
                                    Log.e(TAG, "", e1);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }

                            try {
                                // Starts a shell loop that polls /proc/<pid> once a second and
                                // kills logcat once this process is gone, so the logcat started
                                // above does not outlive the app.
                                String script = String.format("while [ -d /proc/%d ];do sleep 1;done; killall logcat", android.os.Process.myPid());
                                Runtime.getRuntime().exec(new String[] {"/system/bin/sh", "-c", script});
                            } catch (IOException e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }

                    // The native device error message doubles as the status text shown before any
                    // connect request. The worker thread starts here and immediately begins its 30
                    // ms native update loop.
                    setErrorMessage("Waiting for a connection request...");
                    workerThread = new WorkerThread();
                }
            }
        }
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public void onRebind(Intent intent)
    {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }
    @Override
    public synchronized void onDestroy()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "Service destroyed");
        // The callbacks are muted first, so closing the meter cannot run onDisconnected on a
        // service that is being torn down.
        pulseMeterCallbackDisabled = true;
        if(pulseMeter != null)
        {
            pulseMeter.close();
            pulseMeter = null;
        }
        // Closes every pause handle that is still open; each close releases its native pause and
        // writes null into its own slot. Clearing the list afterwards drops those null slots.
        synchronized (pauseHandles)
        {
            for(ConcretePauseHandle pauseHandle : pauseHandles)
            {
                if(pauseHandle != null)
                    pauseHandle.close();
            }
            pauseHandles.clear();
        }
        if(workerThread != null)
        {
            workerThread.quit();
            workerThread = null;
        }
        // The native singleton is reset only after the worker thread has been told to quit and the
        // pause handles have been released, since both use nativeAppHandle.
        BFBLibSingleton.reset();
        updateSessionHandler.removeMessages(MESSAGE_ID_UPDATE_SESSION_STATE);
        // Registered in onCreate only under this same condition.
        if (bluetoothManager != null || usbManager != null)
            unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    public void disconnect()
    {
        // Cancels a disconnect that is already queued before running one synchronously, so it does
        // not fire again later.
        handler.removeCallbacks(disconnect);
        disconnect.run();
    }

    public void temporarySaveSession()
    {
        nativeApplicationTemporarySaveSession(getNativeApplicationHandle());
    }

    public int connect(PulseMeterScanResultItem scanResultItem)
    {
        return connect(scanResultItem, null);
    }

    public int connect(PulseMeterScanResultItem scanResultItem, long timeOutMillis)
    {
        // After a successful request, a delayed close is posted. onConnected and onDisconnected
        // both remove that close, so it works as a connect timeout: with a value of 5000, a device
        // that has not changed state within 5 s is closed. A negative value posts nothing.
        int resultCode = connect(scanResultItem);
        if(timeOutMillis >= 0)
        {
            if(resultCode == ConnectResultCode.SUCCESS)
            {
                handler.postDelayed(close, timeOutMillis);
            }
        }
        return resultCode;
    }

    /**
     * Picks the connect overload that matches the class of the scan result item.
     * @param activity if null, only the overloads taking the scan result item alone are considered.
     */
    public synchronized int connect(PulseMeterScanResultItem scanResultItem, Activity activity)
    {
        // Finds the handler for a scan result item by reflection. Only non-static methods named
        // connect and declared on this class are considered, and the item's runtime class must
        // equal a parameter type exactly; a subclass does not match. For a
        // BluetoothLEPulseMeterScanResultItem, the loop selects
        // connect(BluetoothLEPulseMeterScanResultItem). An exception thrown inside the chosen
        // overload comes back wrapped in a RuntimeException.
        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");

        int resultCode;

        // The simulation item is a single static instance, so an identity check is enough to
        // recognize it, and it skips reflection entirely.
        if(simulationScanResultItem == scanResultItem)
        {
            if(startSimulation())
            {
                resultCode = ConnectResultCode.SUCCESS;
            }
            else
            {
                resultCode = ConnectResultCode.FAILURE;
            }
        }
        else
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "connect pulse meter: " + scanResultItem.getName() + " " + scanResultItem.getDescription());
            OneLineTextFile.DebugToDefaultFile(TAG, "scanResultItem is " + scanResultItem.getClass().getCanonicalName());
            Method[] declaredMethods = this.getClass().getDeclaredMethods();
            OneLineTextFile.DebugToDefaultFile(TAG, String.format("%d declared methods", declaredMethods.length));
            Method singleParameterCandidate = null;
            for(Method method: declaredMethods)
            {

                if(!Modifier.isStatic(method.getModifiers()) && method.getName().equals("connect"))
                {
                    Class[] parameterTypes = method.getParameterTypes();
                    OneLineTextFile.DebugToDefaultFile(TAG, String.format("connect method accepting %d parameters found", parameterTypes.length));
                    // A two-parameter overload wins right away when an activity is given. The
                    // connect(item, long) overload never matches here, because Activity is not
                    // assignable from long.
                    if(activity != null && (parameterTypes.length == 2))
                    {
                        OneLineTextFile.DebugToDefaultFile(TAG, "connect method has two parameters with types " + parameterTypes[0].getCanonicalName() +
                                " and " + parameterTypes[1].getCanonicalName() +
                                "respectively");
                        if(scanResultItem.getClass().equals(parameterTypes[0]) && Activity.class.isAssignableFrom(parameterTypes[1]))
                        {
                            try {
                                OneLineTextFile.DebugToDefaultFile(TAG, "calling connect(" + scanResultItem.getClass().getCanonicalName() + ", "
                                                                        + activity.getClass().getCanonicalName() + ")");
                                return (int)method.invoke(this, scanResultItem, activity);
                            } catch (InvocationTargetException e) {
                                throw new RuntimeException(e);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    // Single-parameter matches are only remembered during the loop. They are
                    // called after it, so a matching Activity overload is preferred wherever it
                    // appears in the declared order.
                    if(parameterTypes.length == 1)
                    {
                        OneLineTextFile.DebugToDefaultFile(TAG, "connect method has the only parameter with type " + parameterTypes[0].getCanonicalName());
                        if(scanResultItem.getClass().equals(parameterTypes[0]))
                        {
                            singleParameterCandidate = method;
                        }
                    }
                }
            }
            if(singleParameterCandidate != null)
            {
                try {
                    OneLineTextFile.DebugToDefaultFile(TAG, "calling the connect method with " + scanResultItem.getClass().getCanonicalName());
                    return (int)singleParameterCandidate.invoke(this, scanResultItem);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            // Reached when no overload declares the item's exact class as its parameter type.
            resultCode = ConnectResultCode.FAILURE;
        }
        return resultCode;
    }

    public synchronized int connect(BluetoothLEPulseMeterScanResultItem scanResultItem)
    {
        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");
        OneLineTextFile.DebugToDefaultFile(TAG, "connect ble pulse meter: " + scanResultItem.getName() + " " + scanResultItem.getDescription());

        int resultCode;

        // Reuses an existing BluetoothLEPulseMeter: it is disconnected and then connected to the
        // new address. Any other meter is closed and replaced. Either way, a disabled adapter
        // returns ERROR_BLUETOOTH_DISABLED before anything is torn down.
        if(pulseMeter != null && pulseMeter instanceof BluetoothLEPulseMeter)
        {
            if(!bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                disconnect();
                // Set before the asynchronous connect, because the connection callback reads it in
                // onConnected. It is cleared again when the request cannot start.
                connectionParameters = scanResultItem;
                if(((BluetoothLEPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), pulseMeterCallback))
                    resultCode = ConnectResultCode.SUCCESS;
                else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        else
        {
            if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                close();

                // A null adapter means Bluetooth was unavailable in onCreate. It is checked after
                // close, so the previous meter is already gone when this returns FAILURE.
                if(bluetoothAdapter == null)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not initialized.");
                    resultCode = ConnectResultCode.FAILURE;
                }
                else
                {
                    connectionParameters = scanResultItem;
                    pulseMeter = new BluetoothLEPulseMeter(this, bluetoothAdapter);
                    if(((BluetoothLEPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), pulseMeterCallback))
                        resultCode = ConnectResultCode.SUCCESS;
                    else
                    {
                        connectionParameters = null;
                        resultCode = ConnectResultCode.FAILURE;
                    }
                }
            }
        }

        return resultCode;
    }

    public synchronized int connect(BerrymedPulseMeterScanResultItem scanResultItem)
    {
        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");

        final int resultCode;
        if(pulseMeter != null && pulseMeter instanceof BerrymedPulseMeter)
        {
            // Native parsing state for this device's byte stream is reset before reconnecting, so
            // bytes from the previous link are not mixed with the new one.
            nativeApplicationResetBerrymedState(nativeAppHandle);
            disconnect();
            connectionParameters = scanResultItem;
            // connectSync finishes synchronously. On success, a state-change message with arg1 2,
            // the value isConnectedToDevice treats as connected, is posted instead of calling
            // onConnected directly. The handler then runs onConnected only if the meter still
            // reports that state.
            final BerrymedPulseMeter.SyncConnectResult result = ((BerrymedPulseMeter) pulseMeter).connectSync(scanResultItem, berrymedCallback);
            if(result.Code == BerrymedPulseMeter.SyncConnectResult.SUCCESS)
            {
                Message msg = handler.obtainMessage(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED, 2, 0);
                handler.sendMessage(msg);
                resultCode = ConnectResultCode.SUCCESS;
            }
            else if(result.Code == BerrymedPulseMeter.SyncConnectResult.ERROR_PERMISSION_REQUIRED) { //waiting for the USB permission
                onConnecting();
                usbDeviceNeedingPermission = result.Device;
                usbManager.requestPermission(result.Device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
                resultCode = ConnectResultCode.SUCCESS;
            }
            else
            {
                connectionParameters = null;
                resultCode = ConnectResultCode.FAILURE;
            }
        }
        else
        {
            // Another meter type is active, so it is closed completely, which also clears
            // connectionParameters and any pending USB permission, before the USB meter is
            // created.
            close();

            if(usbManager == null)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "UsbManager not initialized.");
                resultCode = ConnectResultCode.FAILURE;
            }
            else
            {
                connectionParameters = scanResultItem;
                pulseMeter = new BerrymedPulseMeter(usbManager);
                final BerrymedPulseMeter.SyncConnectResult result = ((BerrymedPulseMeter) pulseMeter).connectSync(scanResultItem, berrymedCallback);
                if (result.Code == BerrymedPulseMeter.SyncConnectResult.SUCCESS)
                {
                    Message msg = handler.obtainMessage(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED, 2, 0);
                    handler.sendMessage(msg);
                    resultCode = ConnectResultCode.SUCCESS;
                }
                else if (result.Code == BerrymedPulseMeter.SyncConnectResult.ERROR_PERMISSION_REQUIRED) { //waiting for the USB permission
                    onConnecting();
                    usbDeviceNeedingPermission = result.Device;
                    usbManager.requestPermission(result.Device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
                    resultCode = ConnectResultCode.SUCCESS;
                } else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        return resultCode;
    }

    public synchronized int connect(com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeterScanResultItem scanResultItem)
    {
        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");

        int resultCode;

        // Same reuse-or-replace scheme as the Bluetooth LE overload, but for the classic Bluetooth
        // meter. It uses berrymedCallback, so data arrives as raw bytes through
        // onBerrymedDataReceived.
        if(pulseMeter != null && pulseMeter instanceof com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeter)
        {
            if(!bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                // Native parsing state is reset so a reconnect starts from a clean byte stream.
                nativeApplicationResetBerrymedState(nativeAppHandle);
                disconnect();
                connectionParameters = scanResultItem;
                if(((com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), berrymedCallback))
                    resultCode = ConnectResultCode.SUCCESS;
                else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        else
        {
            if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                close();

                if(bluetoothAdapter == null)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not initialized.");
                    resultCode = ConnectResultCode.FAILURE;
                }
                else
                {
                    connectionParameters = scanResultItem;
                    pulseMeter = new com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeter(bluetoothAdapter);
                    if(((com.dornelia.android.berrymed.bluetooth.BerrymedPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), berrymedCallback))
                        resultCode = ConnectResultCode.SUCCESS;
                    else
                    {
                        connectionParameters = null;
                        resultCode = ConnectResultCode.FAILURE;
                    }
                }
            }
        }

        return resultCode;
    }

    public synchronized int connect(com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanResultItem scanResultItem)
    {
        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");

        int resultCode;

        // Same pattern for the Bluetooth LE variant of this meter. When it is reused, the parser
        // state is reset and the old link is disconnected before the new address is connected.
        if(pulseMeter != null && pulseMeter instanceof com.dornelia.android.berrymed.ble.BerrymedPulseMeter)
        {
            if(!bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                nativeApplicationResetBerrymedState(nativeAppHandle);
                disconnect();
                connectionParameters = scanResultItem;
                if(((com.dornelia.android.berrymed.ble.BerrymedPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), berrymedCallback))
                    resultCode = ConnectResultCode.SUCCESS;
                else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        else
        {
            if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not enabled.");
                resultCode = ConnectResultCode.ERROR_BLUETOOTH_DISABLED;
            }
            else
            {
                close();

                if(bluetoothAdapter == null)
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "BluetoothAdapter not initialized.");
                    resultCode = ConnectResultCode.FAILURE;
                }
                else
                {
                    connectionParameters = scanResultItem;
                    pulseMeter = new com.dornelia.android.berrymed.ble.BerrymedPulseMeter(this, bluetoothAdapter);
                    if(((com.dornelia.android.berrymed.ble.BerrymedPulseMeter)pulseMeter).connect(scanResultItem.getAddress(), berrymedCallback))
                        resultCode = ConnectResultCode.SUCCESS;
                    else
                    {
                        connectionParameters = null;
                        resultCode = ConnectResultCode.FAILURE;
                    }
                }
            }
        }

        return resultCode;
    }

    public synchronized boolean startSimulation()
    {
        boolean result;

        // A simulation that is already connecting or connected is left as it is and reported as
        // success. Otherwise the current meter is closed, and the shared simulationDevice becomes
        // pulseMeter with the simulation item as its parameters.
        if(pulseMeter != simulationDevice || pulseMeter.getConnectionState() == PulseMeter.STATE_DISCONNECTED)
        {
            close();
            pulseMeter = simulationDevice;
            connectionParameters = simulationScanResultItem;
            if(pulseMeter.connect())
            {
                result = true;
            }
            else
            {
                connectionParameters = null;
                result = false;
            }
        }
        else
        {
            result = true;
        }
        return result;
    }

    public void close()
    {
        Log.d(TAG, "close");
        // Removes any delayed disconnect or timeout close before closing synchronously, so a
        // queued runnable cannot later close a meter connected after this call.
        handler.removeCallbacks(disconnect);
        handler.removeCallbacks(close);
        close.run();
    }

    public Long getNativeApplicationHandle()
    {
        return nativeAppHandle;
    }

    public synchronized boolean isConnectedToDevice()
    {
        // Reads the live state from the meter rather than a cached flag, so it reflects the
        // device's own view.
        return pulseMeter != null && pulseMeter.getConnectionState() == 2; //connected
    }

    public synchronized boolean isConnectingToDevice()
    {
        // Counts as connecting while the meter reports state 1, while a USB permission request is
        // pending, or while a state-change message is still queued, for example the 2000 ms
        // failure message after a denied permission.
        return  pulseMeter != null &&
                (pulseMeter.getConnectionState() == 1 || //connecting
                 usbDeviceNeedingPermission != null ||
                 handler.hasMessages(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED));
    }

    public PauseHandle acquirePause()
    {
        ConcretePauseHandle result = null;
        Log.d(TAG, "acquirePause");
        // Each native pause gets a wrapper stored in the first null slot of pauseHandles, so
        // indexes of handles that are still open never shift. With slots [h0, null, h2], the new
        // handle takes index 1; with no free slot it is appended. Returns null when native code
        // returns 0.
        if(nativeAppHandle != 0)
        {
            long nativeHandle = acquireNativeApplicationPause(nativeAppHandle);
            if (nativeHandle != 0)
            {
                synchronized (pauseHandles)
                {
                    int index = pauseHandles.size();

                    for (int i = 0; i < pauseHandles.size(); ++i)
                    {
                        if (pauseHandles.get(i) == null)
                        {
                            index = i;
                            break;
                        }
                    }
                    result = new ConcretePauseHandle();
                    result.index = index;
                    result.nativeHandle = nativeHandle;
                    if (index < pauseHandles.size())
                        pauseHandles.set(index, result);
                    else
                        pauseHandles.add(result);
                }
            }
        }
        return result;
    }

    private synchronized void onDisconnected()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "BFBLibControllerService onDisconnected");
        // Any pending timeout close or disconnect is dropped, because the device has already gone.
        handler.removeCallbacks(close);
        handler.removeCallbacks(disconnect);
        receivingRRIntervals = null;
        // The device tag registered in onConnected is removed from the native application, and a
        // session marker records whether the simulation or a real device stopped.
        String deviceTag = pulseMeter.getTag();
        if(deviceTag != null)
            nativeApplicationRemoveDeviceTag(nativeAppHandle, deviceTag);
        if(pulseMeter == simulationDevice)
        {
            setErrorMessage("Simulation stopped");
            addNativeApplicationSessionMarker(nativeAppHandle, "Simulation stopped");
        }
        else
        {
            setErrorMessage("Sensor Not Connected");
            addNativeApplicationSessionMarker(nativeAppHandle, "Device disconnected");
        }
        // Cleared so that the first low-quality packet after a reconnect sets the warning message
        // again.
        lastBadSignalQuality = null;
        Intent intent = new Intent(ACTION_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Stops the worker from reading measurements; it also clears the cached readings, so
        // getScalarMeasurementReading returns null while disconnected.
        if(workerThread != null)
            workerThread.stopReadingMeasurements();
    }

    private synchronized void onConnected()
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "BFBLibControllerService onConnected");
        handler.removeCallbacks(close);
        handler.removeCallbacks(disconnect);
        // Registers the meter's tag natively and clears any leftover signal-quality or status
        // message before the session marker is added.
        nativeApplicationAddDeviceTag(nativeAppHandle, pulseMeter.getTag());
        clearNativeApplicationDeviceErrorMessage(nativeAppHandle);

        if(pulseMeter == simulationDevice)
        {
            addNativeApplicationSessionMarker(nativeAppHandle, "Simulation started");
        }
        else
        {
            addNativeApplicationSessionMarker(nativeAppHandle, "Device connected");
            // Records the transport for the next start. A name or class containing the BLE markers
            // gives "Bluetooth LE"; otherwise the Bluetooth markers give "Bluetooth"; otherwise
            // nothing is written. The class test uses getClass().toString(), which includes the
            // package name.
            if(connectionParameters.getName().contains(BLE_NAME_CONTAINS) ||
               connectionParameters.getClass().toString().contains(BLE_CLASS_CONTAINS))
            {
                OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDeviceType, "Bluetooth LE");
            }
            else if(connectionParameters.getName().contains(BLUETOOTH_NAME_CONTAINS) ||
                    connectionParameters.getClass().toString().contains(BLUETOOTH_CLASS_CONTAINS))
            {
                OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDeviceType, "Bluetooth");
            }
            boolean isCamera = pulseMeter instanceof CameraPulseMeter;
            // Camera and USB connections write an empty value, so
            // getLastSuccessfulConnectionParameters returns null and no later automatic connection
            // targets them. The automatic path for USB in restoreLastConnection rescans the
            // attached devices instead.
            if(isCamera || //The last pulse meter device that we used was the camera. Do not save these connection parameters for future automatic connection. 
                pulseMeter instanceof BerrymedPulseMeter) //Similarly do not save the Berrymed connection parameters for future automatic connection.
            {
                OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDevice, "");
            }
            else
            {
                // The parameters are stored as hex of Java serialization. If serialization throws
                // an IOException, for example because the object is not serializable, an empty
                // value is stored instead.
                String serializedConnectionParameters = serializeHex(connectionParameters);
                if (serializedConnectionParameters == null)
                    OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDevice, "");
                else
                {
                    OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.LastHeartRateDevice, serializedConnectionParameters);
                }
                OneLineTextFile.DebugToDefaultFile(TAG, "Saved for next automatic connection " + connectionParameters.getDescription());
            }

            // The dialog is shown from the handler message rather than inline, so it is built
            // outside this synchronized callback.
            if(isCamera)
                handler.sendEmptyMessage(MESSAGE_ID_SHOW_CAMERA_INSTRUCTIONS);
        }

        Intent intent = new Intent(ACTION_CONNECTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if(workerThread != null)
            workerThread.startReadingMeasurements();
    }

    private synchronized void onConnecting()
    {
        if(pulseMeter == simulationDevice)
        {
            setErrorMessage("Starting simulation...");
        }
        else
        {
            setErrorMessage("Connecting to device...");
        }
    }

    //Packet type 1 carries a heart rate, packet type 3 an RR interval.
    private synchronized void onDataPacketReceived(int packetType, double packetValue, int signalQualityPercent)
    {
        // Only heart-rate and RR-interval packets are handled; other packet types are dropped.
        // ACTION_CONNECTED_AND_RECEIVING_DATA goes out on the first packet, and again when an RR
        // interval arrives after heart-rate-only data. With HR, HR, IBI, IBI, broadcasts go out on
        // the first and the third packets.
        if(packetType == PulseMeter.PACKET_TYPE_HEART_RATE ||
           packetType == PulseMeter.PACKET_TYPE_IBI)
        {
            if(receivingRRIntervals == null ||
                    (!receivingRRIntervals && packetType == PulseMeter.PACKET_TYPE_IBI))
            {
                receivingRRIntervals = packetType == PulseMeter.PACKET_TYPE_IBI;
                Intent intent = new Intent(ACTION_CONNECTED_AND_RECEIVING_DATA);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            if(packetType == PulseMeter.PACKET_TYPE_HEART_RATE)
                setNativeApplicationInstantHeartRate(nativeAppHandle, packetValue);
            else if(packetType == PulseMeter.PACKET_TYPE_IBI)
            {
                nativeApplicationNotifyHeartBeat(nativeAppHandle, packetValue);
            }
            // The quality message follows changes in value. A reading of 50 shows "Signal Quality
            // (50%)", a repeated 50 does nothing, 60 updates the message, and 85 clears it once
            // and resets lastBadSignalQuality. Later readings of 80 or more then do nothing.
            if(lastBadSignalQuality != null && lastBadSignalQuality == signalQualityPercent || signalQualityPercent >= 80)
            {
                if(lastBadSignalQuality != null && signalQualityPercent >= 80)
                {
                    lastBadSignalQuality = null;
                    clearNativeApplicationDeviceErrorMessage(nativeAppHandle);
                }
            }
            else
            {
                lastBadSignalQuality = signalQualityPercent;
                String shortMessage = String.format("Signal Quality (%d%%)", signalQualityPercent);
                String longMessage = String.format("Camera Heart Rate Signal Quality (%d%%)\n" +
                        "Place your finger gently over the camera, but not fully covering the flash, and keep your finger relaxed and still.", signalQualityPercent);
                setErrorMessages(shortMessage, longMessage);
            }
        }
    }

    private synchronized void onDataPacketReceived(int packetType, double[] packetValue)
    {
        // The batch variant has no signal-quality argument, so it leaves the quality message
        // alone. It forwards every value to native code in array order after the same first-data
        // check.
        if(packetType == PulseMeter.PACKET_TYPE_HEART_RATE ||
           packetType == PulseMeter.PACKET_TYPE_IBI)
        {
            if(receivingRRIntervals == null ||
                    (!receivingRRIntervals && packetType == PulseMeter.PACKET_TYPE_IBI))
            {
                receivingRRIntervals = (packetType == PulseMeter.PACKET_TYPE_IBI);
                Intent intent = new Intent(ACTION_CONNECTED_AND_RECEIVING_DATA);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            for(int i = 0; i < packetValue.length; ++i)
            {
                if(packetType == PulseMeter.PACKET_TYPE_HEART_RATE)
                    setNativeApplicationInstantHeartRate(nativeAppHandle, packetValue[i]);
                else if(packetType == PulseMeter.PACKET_TYPE_IBI)
                {
                    nativeApplicationNotifyHeartBeat(nativeAppHandle, packetValue[i]);
                }
            }
        }
    }

    /**
     * This meter type yields RR intervals only, so receivingRRIntervals is set to true directly,
     * and parsing of the raw bytes is left to native code.
     */
    private synchronized void onBerrymedDataReceived(byte[] data) //Only receiving rr intervals, so no packet types needed
    {
        if(receivingRRIntervals == null)
        {
            receivingRRIntervals = true;
            Intent intent = new Intent(ACTION_CONNECTED_AND_RECEIVING_DATA);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        nativeApplicationParseBerrymedData(nativeAppHandle, data);
    }

    /**
     *
     * @return null if receiving rr intervals has not been determined yet. false if only heart rate data is received, true otherwise.
     */
    public synchronized Boolean isReceivingRRIntervals()
    {
        return receivingRRIntervals;
    }

    public Intent getSessionStorageIntent()
    {
        Intent sessionStorageIntent = new Intent();
        // Maps the current external storage state onto the same actions broadcastReceiver sends.
        // For any other state, the returned intent has no action, and callers must check for that.
        String externalStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            sessionStorageIntent.setAction(ACTION_SESSION_STORAGE_MOUNTED);
            sessionStorageIntent.putExtra(EXTRA_READONLY, false);
        }
        else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        {
            sessionStorageIntent.setAction(ACTION_SESSION_STORAGE_MOUNTED);
            sessionStorageIntent.putExtra(EXTRA_READONLY, true);
        }
        else if(Environment.MEDIA_UNMOUNTED.equals(externalStorageState))
        {
            sessionStorageIntent.setAction(ACTION_SESSION_STORAGE_UNMOUNTED);
        }
        //else we don't care
        return sessionStorageIntent;
    }

    public Task startScan(final PulseMeterScanCallback callback)
    {
        if(callback == null)
            throw new IllegalArgumentException("callback is null");
        // Collects the task of every scanner that started, so the single Task returned can stop
        // them all together.
        ArrayList<Task> tasks = new ArrayList<>();

        final PulseMeterScanCallback myCallback = callback;

        // Passes results through to the caller but ignores onScanFailed. One failing scanner
        // therefore does not signal failure while the other scanners are still reporting.
        PulseMeterScanCallback callbackWrapper = new PulseMeterScanCallback(){
            @Override
            public void onBatchScanResults(List<PulseMeterScanResultItem> results)
            {
                myCallback.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
            }

            @Override
            public void onScanResult(PulseMeterScanResultItem result)
            {
                myCallback.onScanResult(result);
            }
        };

        for(PulseMeterScanner scanner: getAvailablePulseMeterScanners())
        {
            Task task = scanner.startScan(callbackWrapper);
            if(task != null)
                tasks.add(task);
        }

        return new Task() {
            @Override
            public void stop() {
                OneLineTextFile.DebugToDefaultFile(TAG, "Stopping scanner task wrapper...");
                for(Task task: tasks)
                    task.stop();
                OneLineTextFile.DebugToDefaultFile(TAG, "Scanner task wrapper stopped.");
            }
        };
    }

    public boolean isCameraFeatureSupported()
    {
        // The camera source needs all of the following: the feature switch, a camera with a flash,
        // a granted CAMERA permission, overlay permission for the preview window, and the camera
        // unlock in the registration.
        return  getResources().getInteger(R.integer.bfblib_camera_heart_rate_enabled) > 0 &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                checkPermission(android.Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED &&
                Compat.canDrawOverlays(this) &&
                iFeelRegistration.isCameraUnlocked()
                ;
    }

    public Iterable<PulseMeterScanner> getAvailablePulseMeterScanners()
    {
        ArrayList<PulseMeterScanner> availablePulseMeterScanners = new ArrayList<>();
        // Simulation and camera scanners come first. The Bluetooth scanners are added only while
        // the adapter exists and is enabled, and the factory scanners may return null. The USB
        // scanner is added in every case.
        if(getResources().getInteger(R.integer.bfblib_heart_rate_simulation_enabled) > 0)
            availablePulseMeterScanners.add(simulationScanner);
        if(isCameraFeatureSupported())
            availablePulseMeterScanners.add(cameraScanner);
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            PulseMeterScanner bluetoothLEPulseMeterScanner = BluetoothLEPulseMeterScanner.create(this, bluetoothAdapter);
            if(bluetoothLEPulseMeterScanner != null)
                availablePulseMeterScanners.add(bluetoothLEPulseMeterScanner);
            availablePulseMeterScanners.add(new BerrymedPulseMeterScanner(this, bluetoothAdapter));
            PulseMeterScanner berrymedBluetoothLEPulseMeterScanner = com.dornelia.android.berrymed.ble.BerrymedPulseMeterScanner.create(this, bluetoothAdapter);
            if(berrymedBluetoothLEPulseMeterScanner != null)
                availablePulseMeterScanners.add(berrymedBluetoothLEPulseMeterScanner);
            availablePulseMeterScanners.add(new BondedBerrymedDeviceScanner(bluetoothAdapter));
        }
        availablePulseMeterScanners.add(new com.dornelia.android.berrymed.usb.BerrymedPulseMeterScanner(usbManager));
        return availablePulseMeterScanners;
    }

    /**
     * @return the scalar measurement reading or NULL if no such reading is available
     */
    public Double getScalarMeasurementReading(String measurementId, boolean nullIfFrozen)
    {
        // Returns null before onCreate has created the worker, for example when the documents
        // directory was unavailable.
        return workerThread != null ? workerThread.getScalarMeasurementReading(measurementId, nullIfFrozen) : null;
    }

    /**
     * @return the measurement list or NULL if no such list is available
     */
    private static native ScalarMeasurementPrimitiveList nativeApplicationGetScalarMeasurementReadingList(long nativeAppHandle);
    private static native void updateNativeApplication(long nativeAppHandle);
    public String getShortDeviceErrorMessage()
    {
        return nativeApplicationGetShortDeviceErrorMessage(nativeAppHandle);
    }
    public String getLongDeviceErrorMessage()
    {
        return nativeApplicationGetLongDeviceErrorMessage(nativeAppHandle);
    }

    /**
     * The long message is left empty. Short and long texts are stored natively and read back
     * through the two getters above.
     */
    private void setErrorMessage(String message)
    {
        setErrorMessages(message, "");
    }
    private void setErrorMessages(String shortMessage, String longMessage)
    {
        setNativeApplicationDeviceErrorMessage(nativeAppHandle, shortMessage, longMessage);
    }
    //region Serialization
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes)
    {
        // Each byte is shifted by 128 to the range 0 to 255 and written as two uppercase digits.
        // Byte -1 becomes 127, written as "7F"; byte 0 becomes "80". hexToBytes reverses the
        // shift.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] + 128;
            hexChars[j * 2] = hexArray[v >> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    private static int hexDigitToByte(char digit)
    {
        // Returns 128 for any character that is not a hex digit. 128 cannot be a digit value, so
        // callers test for a value above 127 to reject the input.
        return digit >= '0' && digit <= '9' ? digit - '0' : digit >= 'A' && digit <= 'F' ?  digit - 'A' + 10 : digit >= 'a' && digit <= 'f' ?  digit - 'a' + 10 : 128;
    }
    private static byte[] hexToBytes(String hex)
    {
        // Reads two characters per byte, so an odd trailing character is ignored. "7F" gives (7 <<
        // 4 | 15) - 128 = -1. Any invalid digit makes the whole result null.
        byte[] result = new byte[hex.length() / 2];
        for(int i = 0; i < result.length; ++i)
        {
            int b1 = hexDigitToByte(hex.charAt(i * 2));
            if(b1 > 127)
            {
                result = null;
                break;
            }
            int b2 = hexDigitToByte(hex.charAt(i * 2 + 1));
            if(b2 > 127)
            {
                result = null;
                break;
            }
            result[i] = (byte)(((b1 << 4) | b2) - 128);
        }
        return result;
    }
    private static String serializeHex(Object object) //can only handle Objects that implement the serializable interface
    {
        // Writes the object with standard Java serialization into memory, then encodes the bytes
        // as hex text suitable for the one-line prefs file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        }
        return bytesToHex(baos.toByteArray());
    }
    public static Object deserializeHex(String hex) //can only handle Objects that implement the serializable interface
    {
        Object object;

        // Returns null for non-hex text, for a stream that cannot be read, and for classes that
        // cannot be found. Callers cast the result and so must handle null.
        byte[] data = hexToBytes(hex);
        if(data == null)
            object = null;
        else
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            try {
                ObjectInputStream ois = new ObjectInputStream(bais);
                object = ois.readObject();
                ois.close();
            } catch (IOException e) {
                object = null;
                Log.e(TAG, "", e);
            } catch (ClassNotFoundException e) {
                object = null;
                Log.e(TAG, "", e);
            }
        }
        return object;
    }

    public String getLastDeviceID()
    {
        return lastDeviceID;
    }
    //endregion Serialization

    public int restoreLastConnection()
    {
        // A timeout of -1 means no delayed close is scheduled, and no activity is passed.
        return restoreLastConnection(-1);
    }

    public synchronized int restoreLastConnection(long timeOutMillis)
    {
        return restoreLastConnection(timeOutMillis, null);
    }

    public static PulseMeterScanResultItem getLastSuccessfulConnectionParameters()
    {
        PulseMeterScanResultItem result = null;
        // The simulation item is static and anonymous, so it is rejected by class comparison and
        // never restored. A stored object of another type fails the cast, which is caught, logged
        // and treated as having no saved device.
        String serializedConnectionParameters = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.LastHeartRateDevice);
        if(serializedConnectionParameters != null && !serializedConnectionParameters.isEmpty())
        {
            try
            {
                result = (PulseMeterScanResultItem)deserializeHex(serializedConnectionParameters);
                if (result != null)
                {
                    if (result.getClass().equals(simulationScanResultItem.getClass()))
                    {
                        result = null;
                    }
                }
            } catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        return result;
    }

    /**
     * Connects to an attached USB Berrymed device if there is one, otherwise to the last successfully connected device.
     * @param activity passed on to {@link #connect(PulseMeterScanResultItem, Activity)}.
     */
    public synchronized int restoreLastConnection(long timeOutMillis, Activity activity)
    {
    	int resultCode = ConnectResultCode.SUCCESS;

        // Does nothing and reports SUCCESS while a connection exists or is in progress, so
        // repeated calls do not restart it.
        if (!isConnectedToDevice() && !isConnectingToDevice()) {

            if (usbManager != null) {
                // A USB device of this type that is attached takes priority over any saved
                // parameters. The first scan result is connected, and the delayed close is
                // scheduled as a timeout the same way as below.
                List<BerrymedPulseMeterScanResultItem> scanResults = com.dornelia.android.berrymed.usb.BerrymedPulseMeterScanner.getScanResults(usbManager);
                if (!scanResults.isEmpty()) {
                    resultCode = connect(scanResults.get(0));
                    if (timeOutMillis >= 0) {
                        if (resultCode == ConnectResultCode.SUCCESS) {
                            handler.postDelayed(close, timeOutMillis);
                        }
                    }
                    return resultCode;
                }
            }
            // Parameters held from an earlier attempt, which close has not cleared, are reused;
            // the saved ones are read from prefs only when none are held.
            if (connectionParameters == null)
            {
                connectionParameters = getLastSuccessfulConnectionParameters();
                if(connectionParameters != null)
                {
                    lastDeviceID = connectionParameters.getDescription();
                    OneLineTextFile.DebugToDefaultFile(TAG, "connectionParameters: " + connectionParameters.getDescription());
                    OneLineTextFile.DebugToDefaultFile(TAG, "this.simulationScanResultItem.getClass().getCanonicalName(): " + simulationScanResultItem.getClass().getCanonicalName() +
                                                            ", this.connectionParameters.getClass().getCanonicalName(): " + connectionParameters.getClass().getCanonicalName());
                }
            }

            if (connectionParameters == null)
            {
                resultCode = ConnectResultCode.FAILURE;
            }
            else
            {
                // Goes through the reflective dispatcher, so the restored item reaches the
                // overload for its own class.
                resultCode = connect(connectionParameters, activity);
                if (timeOutMillis >= 0)
                {
                    if (resultCode == ConnectResultCode.SUCCESS)
                    {
                        handler.postDelayed(close, timeOutMillis);
                    }
                }
            }
        }
        return resultCode;
    }

    private synchronized void onPulseMeterConnectionStateChange(int targetState)
    {
        // Drops a state-change message whose target no longer matches the meter, for example a
        // queued "connected" message whose device has since been closed and set to null.
        if (pulseMeter != null && pulseMeter.getConnectionState() == targetState) {
            if (targetState == PulseMeter.STATE_CONNECTED) {
                onConnected();
            } else if (targetState == PulseMeter.STATE_DISCONNECTED) {
                onDisconnected();
            } else if (targetState == PulseMeter.STATE_CONNECTING) {
                onConnecting();
            }
        }
    }

    //region Service members
    private WorkerThread workerThread;
    /**
     * Only one meter is live at a time. It is set by the connect overloads and startSimulation and
     * cleared only by close, under the service lock.
     */
    private PulseMeter pulseMeter;

    /**
     * Written from dialog listeners on the main thread and read by isShowingCameraInstructions;
     * volatile makes the latest value visible to any caller thread.
     */
    private volatile boolean isShowingCameraInstructions = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created with the thread that constructs the service, which is normally the main thread.
     * Delayed state-change messages, the timeout close and the simulation's delayed connect all
     * run there.
     */
    private final Handler handler =
        new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED)
                {
                    onPulseMeterConnectionStateChange(msg.arg1);
                }
                else if(msg.what == MESSAGE_ID_SHOW_CAMERA_INSTRUCTIONS)
                {
                    showCameraInstructions();
                }
            }
        };
    /**
     * Set once in onDestroy. Every callback from pulseMeterCallback or berrymedCallback checks it
     * before it touches service state.
     */
    private boolean pulseMeterCallbackDisabled = false;
    /**
     * One simulation instance lives for the whole service, so startSimulation can tell by identity
     * whether it is already the active meter.
     */
    private final PulseMeter simulationDevice = new SimulationDevice();
    /**
     * Static so that the reflective dispatcher and getLastSuccessfulConnectionParameters can
     * compare against the same instance and class. It has a fixed serialVersionUID for
     * serialization.
     */
    private static final PulseMeterScanResultItem simulationScanResultItem =
        new PulseMeterScanResultItem()
        {
            private static final long serialVersionUID = 1000;

            @Override
            public String getName() {
                return "Heart Rate Simulation";
            }

            @Override
            public String getDescription() {
                return "";
            }

            @Override
            public PulseMeterScanResultItem getFallbackOption() {
                return null;
            }
        };
    private final PulseMeterScanner simulationScanner =
        new PulseMeterScanner()
        {
            @Override
            public Task startScan(final PulseMeterScanCallback callback)
            {
                if(callback == null)
                    throw new IllegalArgumentException("callback is null");
                final PulseMeterScanCallback myCallback = callback;
                // Posts the single result instead of calling back inline, so the caller sees it
                // only after startScan has returned. The returned task has nothing to stop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        myCallback.onScanResult(simulationScanResultItem);
                    }
                });
                return new Task() {
                    @Override public void stop() {}
                };
            }
        };

    private final PulseMeterScanner cameraScanner =
            new PulseMeterScanner()
            {
                @Override
                public Task startScan(final PulseMeterScanCallback callback)
                {
                    if(callback == null)
                        throw new IllegalArgumentException("callback is null");
                    final PulseMeterScanCallback myCallback = callback;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each scan hands out a new CameraPulseMeterScanResultItem.
                            // connect(CameraPulseMeterScanResultItem) does not compare it with
                            // earlier items.
                            myCallback.onScanResult(new CameraPulseMeterScanResultItem());
                        }
                    });
                    return new Task() {
                        @Override public void stop() {}
                    };
                }
            };

    /**
     * Callbacks for meters that deliver parsed values. State changes go straight to the
     * synchronized handlers rather than through the handler queue.
     */
    private final PulseMeterCallback pulseMeterCallback =
        new PulseMeterCallback()
        {
            @Override
            public void onConnectionStateChange(PulseMeter pulseMeter, int newState)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, pulseMeter.getTag() + " connection state changed to: " + newState);
                if(!pulseMeterCallbackDisabled)
                {
                    if (newState == PulseMeter.STATE_CONNECTED)
                        onConnected();
                    else if (newState == PulseMeter.STATE_DISCONNECTED)
                        onDisconnected();
                    else if (newState == PulseMeter.STATE_CONNECTING)
                        onConnecting();
                }
            }
            @Override
            public void onDataPacketReceived(PulseMeter pulseMeter, int packetType, double packetValue, int signalQualityPct)
            {
                if(!pulseMeterCallbackDisabled)
                {
                    BFBLibControllerService.this.onDataPacketReceived(packetType, packetValue, signalQualityPct);
                }
            }

            @Override
            public void onDataPacketReceived(PulseMeter pulseMeter, int packetType, double[] packetValue)
            {
                if(!pulseMeterCallbackDisabled)
                {
                    BFBLibControllerService.this.onDataPacketReceived(packetType, packetValue);
                }
            }
        };

    /**
     * Callbacks for the meters that deliver raw bytes. The bytes go to onBerrymedDataReceived for
     * native parsing.
     */
    private final com.dornelia.android.berrymed.Callback berrymedCallback =
        new com.dornelia.android.berrymed.Callback()
        {
            @Override
            public void onConnectionStateChange(PulseMeter pulseMeter, int newState)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, pulseMeter.getTag() + " iFeel connection state changed to: " + newState);
                if(!pulseMeterCallbackDisabled)
                {
                    if (newState == PulseMeter.STATE_CONNECTED)
                        onConnected();
                    else if (newState == PulseMeter.STATE_DISCONNECTED)
                        onDisconnected();
                    else if (newState == PulseMeter.STATE_CONNECTING)
                        onConnecting();
                }
            }

            @Override
            public void onDataReceived(PulseMeter pulseMeter, byte[] data)
            {
                if(!pulseMeterCallbackDisabled)
                {
                    BFBLibControllerService.this.onBerrymedDataReceived(data);
                }
            }
        };

    private final BroadcastReceiver broadcastReceiver =
        new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // Mount broadcasts are turned into local ones, and the platform's "read-only"
                // extra is copied into EXTRA_READONLY. USB permission and research mode broadcasts
                // are handled in this service.
                if( action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) )
                {
                    Intent myIntent = new Intent(ACTION_SESSION_STORAGE_MOUNTED);
                    myIntent.putExtra(EXTRA_READONLY, intent.getBooleanExtra("read-only", false));
                    LocalBroadcastManager.getInstance(BFBLibControllerService.this).sendBroadcast(myIntent);
                }
                else if( action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ) {
                    LocalBroadcastManager.getInstance(BFBLibControllerService.this).sendBroadcast(new Intent(ACTION_SESSION_STORAGE_UNMOUNTED));
                }
                else if(ACTION_USB_PERMISSION.equalsIgnoreCase(action))
                {
                    OneLineTextFile.DebugToDefaultFile(TAG, "Received ACTION_USB_PERMISSION broadcast");
                    onUsbDevicePermissionIntentReceived((UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE),
                                                         intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
                else if(ACTION_RESEARCH_MODE.equalsIgnoreCase(action))
                {
                    setResearchMode(intent.getBooleanExtra("ResearchMode", false));
                }
            }
        };

    private final IBinder binder = new LocalBinder();
    /**
     * Ends the link but keeps the meter object and connectionParameters, so a connect of the same
     * type can reuse them. The meter's own callback reports the disconnect.
     */
    private final Runnable disconnect =
        new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (BFBLibControllerService.this)
                {
                    handler.removeMessages(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED); //Remove any pending state change messages
                    handler.removeMessages(MESSAGE_ID_SHOW_CAMERA_INSTRUCTIONS);
                    receivingRRIntervals = null;
                    if(pulseMeter != null)
                        pulseMeter.disconnect();
                    usbDeviceNeedingPermission = null;
                }
            }
        };
    /**
     * Unlike disconnect, this releases the meter, forgets connectionParameters and resets native
     * parsing state, so the next connect must build a new meter.
     */
    private final Runnable close =
        new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (BFBLibControllerService.this) {
                    handler.removeMessages(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED); //Remove any pending state change messages
                    handler.removeMessages(MESSAGE_ID_SHOW_CAMERA_INSTRUCTIONS);
                    receivingRRIntervals = null;
                    if(pulseMeter != null) {
                        pulseMeter.close();
                        pulseMeter = null;
                    }
                    connectionParameters = null;
                    usbDeviceNeedingPermission = null;
                    nativeApplicationResetBerrymedState(nativeAppHandle);
                }
            }
        };
    /**
     * Slots for open pause handles. A closed handle leaves null in its slot so the other handles
     * keep their index; acquirePause refills the lowest null slot.
     */
    private final ArrayList<ConcretePauseHandle> pauseHandles = new ArrayList<>();
    /**
     * The last signal-quality percentage below 80 that was reported, or null when no warning is
     * shown.
     */
    private Integer lastBadSignalQuality = null;

    public abstract static class PauseHandle
    {
        public abstract void close();
    }

    /**
     * Pairs a native pause handle with its slot. A second close throws IllegalStateException,
     * because index is set to -1 on the first close.
     */
    private final class ConcretePauseHandle extends PauseHandle
    {
        public int index;
        public long nativeHandle;

        @Override
        public synchronized void close()
        {
            Log.d(TAG, "ConretePauseHandle close");
            if(index < 0)
                throw new IllegalStateException("the pause handle is already closed");
            synchronized (pauseHandles)
            {
                pauseHandles.set(index, null);
            }
            index = -1;
            releaseNativeApplicationPause(nativeAppHandle, nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * One cached reading. generationNumber records which worker update wrote it, so
     * getScalarMeasurementReading can reject readings that later updates did not refresh.
     */
    private static final class ScalarMeasurementReading
    {
        public ScalarMeasurementReading(double value, int status, int generationNumber)
        {
            this.value = value;
            this.status = status;
            this.generationNumber = generationNumber;
        }
        public final int status;
        public final int generationNumber;
        public final Double value;
    }
    /**
     * Status codes stored with each reading. getScalarMeasurementReading only checks FROZEN, when
     * nullIfFrozen is true.
     */
    private static final class MeasurementReadingStatus
    {
        public static final int ACTUAL = 0;
        public static final int EMPTY = 1;
        public static final int FROZEN = 2;
    }

    /**
     * Background looper that updates the native application and publishes its readings to callers
     * on other threads through a concurrent map. Every message is handled on this thread, so the
     * generation counter has a single writer.
     */
    private final class WorkerThread extends HandlerThread
    {
        private static final int MESSAGE_UPDATE_NATIVE_APPLICATION = 1;
        private static final int MESSAGE_STOP_READING_MEASUREMENTS = 2;
        private static final int MESSAGE_START_READING_MEASUREMENTS = 3;
        /**
         * Concurrency level 1 reflects the single writer, the worker thread; any thread may read.
         */
        private final ConcurrentHashMap<String, ScalarMeasurementReading> scalarMeasurements = new ConcurrentHashMap<>(16, 0.75f, 1);
        /**
         * Counts completed publishes. Readings carry the number of the update that wrote them.
         */
        private int scalarMeasurementGenerationNumber = 0;
        private final Handler.Callback handlerCallback =
            new Handler.Callback()
            {
                // Changed only on the worker thread by the start and stop messages, so it needs no
                // synchronization.
                private boolean measurementReadingEnabled = false;

                @Override
                public boolean handleMessage(Message msg)
                {
                    ScalarMeasurementPrimitiveList measurementList = null;
                    if(msg.what == MESSAGE_UPDATE_NATIVE_APPLICATION)
                    {
                        // Locks on the boxed handle object so native updates and list reads do not
                        // overlap with other code that locks the same object.
                        synchronized (nativeAppHandle)
                        {
                            updateNativeApplication(nativeAppHandle);
                            if(measurementReadingEnabled)
                                measurementList = nativeApplicationGetScalarMeasurementReadingList(nativeAppHandle);
                        }
                        // The next update is scheduled before the list is checked, so the 30 ms
                        // loop keeps running even when this pass returns early.
                        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_NATIVE_APPLICATION, 30);
                        if(!measurementReadingEnabled || measurementList == null)
                            return true;
                    }
                    else if(msg.what == MESSAGE_STOP_READING_MEASUREMENTS)
                    {
                        measurementReadingEnabled = false;
                        scalarMeasurements.clear();
                        return true;
                    }
                    else if(msg.what == MESSAGE_START_READING_MEASUREMENTS)
                    {
                        measurementReadingEnabled = true;
                        return true;
                    }

                    // Reached only after an update message that produced a list. Any other message
                    // id falls through to here with a null list and reports itself as unhandled.
                    if(measurementList == null) //Not a message handled here
                        return false;
                    if(measurementList.measurementIds == null)
                    {
                        Log.e(TAG, "Measurement list has its id array set to null");
                        return true;
                    }
                    if(measurementList.measurementValues == null)
                    {
                        Log.e(TAG, "Measurement list has its value array set to null");
                        return true;
                    }
                    if(measurementList.measurementStatuses == null)
                    {
                        Log.e(TAG, "Measurement list has its status array set to null");
                        return true;
                    }

                    if(measurementList.measurementIds.length != measurementList.measurementValues.length ||
                       measurementList.measurementIds.length != measurementList.measurementStatuses.length)
                    {
                        Log.w(TAG, "Measurement list has its id, status and value arrays differently sized");
                    }
                    // Uses the shortest of the three arrays, so sizes 5, 5 and 4 publish only the
                    // first four readings.
                    int finalSize = Math.min(measurementList.measurementIds.length,
                                             Math.min(measurementList.measurementValues.length, measurementList.measurementStatuses.length));
                    for(int i = 0; i < finalSize; ++i)
                    {
                        if(measurementList.measurementIds[i] == null)
                            Log.w(TAG, "Measurement id is null");
                        else
                            scalarMeasurements.put(measurementList.measurementIds[i],
                                                   new ScalarMeasurementReading(measurementList.measurementValues[i],
                                                                                measurementList.measurementStatuses[i],
                                                                                scalarMeasurementGenerationNumber + 1));
                    }
                    ++scalarMeasurementGenerationNumber;
                    // Wraps before the int overflows. Entries not written in the update that
                    // reached MAX_VALUE are removed, and the survivors keep MAX_VALUE, which still
                    // passes the >= check against 0 until they are overwritten.
                    if(scalarMeasurementGenerationNumber == Integer.MAX_VALUE)
                    {
                        //Drop the readings not refreshed in the latest generation and restart the numbering
                        Enumeration<String> keys = scalarMeasurements.keys();
                        while(keys.hasMoreElements())
                        {
                            String measurementId = keys.nextElement();
                            ScalarMeasurementReading reading = scalarMeasurements.get(measurementId);
                            if(reading.generationNumber != scalarMeasurementGenerationNumber)
                                scalarMeasurements.remove(measurementId);
                        }
                        scalarMeasurementGenerationNumber = 0;
                    }
                    return true;
                }
            };
        private final Handler handler;

        public WorkerThread()
        {
            super("Worker Thread");
            // The thread must start before getLooper, which waits until the looper exists. The
            // first update message then starts the 30 ms loop.
            start();
            handler = new Handler(getLooper(), handlerCallback);
            handler.sendEmptyMessage(MESSAGE_UPDATE_NATIVE_APPLICATION);
        }

        public void startReadingMeasurements()
        {
            handler.sendEmptyMessage(MESSAGE_START_READING_MEASUREMENTS);
        }

        public void stopReadingMeasurements()
        {
            handler.sendEmptyMessage(MESSAGE_STOP_READING_MEASUREMENTS);
        }

        public Double getScalarMeasurementReading(String measurementId, boolean nullIfFrozen)
        {
            ScalarMeasurementReading reading = scalarMeasurements.get(measurementId);
            // A reading counts only if the latest update wrote it. With the counter at 5, an
            // update writes 6 and raises the counter to 6, so an id missing from that update keeps
            // 5 and returns null. When nullIfFrozen is true, frozen readings also return null.
            return reading != null && reading.generationNumber >= scalarMeasurementGenerationNumber &&
                   (!nullIfFrozen || reading.status != MeasurementReadingStatus.FROZEN) ? reading.value : null;
        }
    }

    /**
     * Simulated meter driven on the service handler. Its state values match those tested by
     * isConnectedToDevice and isConnectingToDevice. Starting and stopping the simulation is left
     * to native code.
     */
    private final class SimulationDevice
        implements PulseMeter
    {
        //0: disconnected, 1: connecting, 2: connected
        private int connectionState = 0;
        @Override
        public boolean connect()
        {
            // A connect while connecting or connected changes nothing and still returns true.
            // Otherwise the state becomes 1, and onConnect runs 2500 ms later on the main handler.
            if(connectionState != 2 &&
               connectionState != 1)
            {
                connectionState = 1;
                onConnecting();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onConnect();
                    }
                }, 2500);
            }
            return true;
        }
        @Override
        public void disconnect()
        {
            // Only a meter that is connecting or connected stops the native simulation and reports
            // onDisconnected, so repeated close calls do nothing.
            if(connectionState != 0)
            {
                connectionState = 0;
                stopNativeApplicationHeartRateSimulation(nativeAppHandle);
                onDisconnected();
            }
        }
        private void onConnect()
        {
            // The delayed runnable cannot be cancelled, so this check discards it when disconnect
            // or close ran during the 2500 ms wait.
            if(connectionState != 1) //closed or disconnected while connecting
                return;
            connectionState = 2;
            startNativeApplicationHeartRateSimulation(nativeAppHandle);
            onConnected();
        }
        @Override
        public void close()
        {
            disconnect();
        }
        @Override
        public int getConnectionState()
        {
            return connectionState;
        }
        @Override
        public String getTag()
        {
            return "Simulation";
        }
    }
    //region Native functions
    private static native long acquireNativeApplicationPause(long nativeAppHandle);
    private static native void releaseNativeApplicationPause(long nativeAppHandle, long nativePauseHandle);
    private static native int nativeApplicationStartSession(long nativeAppHandle, String sessionDirectoryName, String sessionDescription);
    private static native int nativeApplicationStopSession(long nativeAppHandle);
    private static native void addNativeApplicationSessionMarker(long nativeAppHandle, String sessionMarker);
    private static native void addNativeApplicationSessionUserComment(long nativeAppHandle, String sessionUserComment);
    private static native void nativeApplicationNotifyHeartBeat(long nativeAppHandle, double value);
    private static native void nativeApplicationTemporarySaveSession(long nativeAppHandle);
    private static native void startNativeApplicationHeartRateSimulation(long nativeAppHandle);
    private static native void stopNativeApplicationHeartRateSimulation(long nativeAppHandle);
    private static native String nativeApplicationGetShortDeviceErrorMessage(long nativeAppHandle);
    private static native String nativeApplicationGetLongDeviceErrorMessage(long nativeAppHandle);
    private static native void setNativeApplicationInstantHeartRate(long nativeAppHandle, double value);
    private static native void setNativeApplicationDeviceErrorMessage(long nativeAppHandle, String shortMessage, String longMessage);
    private static native void clearNativeApplicationDeviceErrorMessage(long nativeAppHandle);
    private static native void nativeApplicationRemoveDeviceTag(long nativeAppHandle, String deviceTag);
    private static native void nativeApplicationAddDeviceTag(long nativeAppHandle, String deviceTag);
    private static native void nativeApplicationParseBerrymedData(long nativeAppHandle, byte[] bytes);
    private static native void nativeApplicationResetBerrymedState(long nativeAppHandle);

    public void loadUser(String userName)
    {
        // This and the other native wrappers pass nativeAppHandle as it is; they assume onCreate
        // obtained a handle.
        nativeApplicationLoadUser(nativeAppHandle, userName);
    }
    private static native void nativeApplicationLoadUser(long nativeAppHandle, String userName);
    private static native void nativeApplicationLoadFeedback(long nativeAppHandle, String[] feedbackClass, int primaryFeedbackClassIndex);
    private static native String nativeApplicationGetCurrentUserFeedback(long nativeAppHandle);
    private static native String nativeApplicationGetCurrentUserDifficultyLevel(long nativeAppHandle);
    private static native void nativeApplicationSetUserFeedback(long nativeAppHandle, String userName, String feedback);
    private static native void nativeApplicationSetUserDifficultyLevel(long nativeAppHandle, String userName, String difficultyLevel);
    private static native long nativeApplicationGetSecondsTrainedToday(long nativeAppHandle);
    private static native void nativeApplicationSetDifficultyLevel(long nativeAppHandle, String difficultyLevel);
    private static native void nativeApplicationSetResearchMode(long nativeAppHandle, boolean value);
    private static native boolean nativeApplicationGetResearchMode(long nativeAppHandle);
    public int startSession(String sessionDirectoryName, String sessionDescription)
    {
        // Also starts the periodic update-session broadcasts; the overnight and sliced starts
        // below do not.
        startUpdateSessionHandler();
        return nativeApplicationStartSession(nativeAppHandle, sessionDirectoryName, sessionDescription);
    }
    public void startOvernightSession(String sessionDirectoryName, String sessionDescription)
    {
        nativeApplicationStartOvernightSession(nativeAppHandle, sessionDirectoryName, sessionDescription);
    }
    private static native void nativeApplicationStartOvernightSession(long nativeAppHandle, String sessionDirectoryName, String sessionDescription);
    public void startSlicedSession(String sessionDirectoryName, String sessionDescription, int sessionSliceLength)
    {
        nativeApplicationStartSlicedSession(nativeAppHandle, sessionDirectoryName, sessionDescription, sessionSliceLength);
    }
    public void startSlicedOvernightSession(String sessionDirectoryName, String sessionDescription, int sessionSliceLength)
    {
        nativeApplicationStartSlicedOvernightSession(nativeAppHandle, sessionDirectoryName, sessionDescription, sessionSliceLength);
    }
    private static native void nativeApplicationStartSlicedSession(long nativeAppHandle, String sessionDirectoryName, String sessionDescription, int sessionSliceLength);
    private static native void nativeApplicationStartSlicedOvernightSession(long nativeAppHandle, String sessionDirectoryName, String sessionDescription, int sessionSliceLength);

    public void addSessionUserComment(String sessionUserComment)
    {
        addNativeApplicationSessionUserComment(nativeAppHandle, sessionUserComment);
        
    }
    public int stopSession()
    {
        // The update loop stops and the finish broadcast goes out before native code stops the
        // session.
        stopUpdateSessionHandler();
        return nativeApplicationStopSession(nativeAppHandle);
    }
    //endregion Native functions
    //endregion Service members

    public void loadFeedback(String feedbackClass)
    {
        // A single class is passed as a one-element array with primary index 0.
        nativeApplicationLoadFeedback(nativeAppHandle, new String[] { feedbackClass }, 0);
    }

    public void unloadFeedback()
    {
        // An empty class array tells native code to load no feedback.
        nativeApplicationLoadFeedback(nativeAppHandle, new String[] { }, 0);
    }

    public void loadFeedback(int primaryFeedbackClassIndex, String feedbackClass1, String feedbackClass2, String... otherFeedbackClasses)
    {
        // The first two classes come first, then the varargs in order, and
        // primaryFeedbackClassIndex indexes into that combined list. The list is always two longer
        // than otherFeedbackClasses, so toArray allocates a new array and the caller's array is
        // left unchanged.
        List<String> feedbackClasses = new ArrayList<>(otherFeedbackClasses.length + 2);
        feedbackClasses.add(feedbackClass1);
        feedbackClasses.add(feedbackClass2);
        feedbackClasses.addAll(Arrays.asList(otherFeedbackClasses));
        nativeApplicationLoadFeedback(nativeAppHandle, feedbackClasses.toArray(otherFeedbackClasses), primaryFeedbackClassIndex);
    }

    public void setUserFeedback(String userName, String feedback)
    {
        nativeApplicationSetUserFeedback(nativeAppHandle, userName, feedback);
    }

    @Override
    public String getCurrentUserFeedback() {
        return nativeApplicationGetCurrentUserFeedback(nativeAppHandle);
    }

    @Override
    public String getCurrentUserDifficultyLevel()
    {
        return nativeApplicationGetCurrentUserDifficultyLevel(nativeAppHandle);
    }

    @Override
    public void setUserDifficultyLevel(String userName, String difficultyLevel)
    {
        nativeApplicationSetUserDifficultyLevel(nativeAppHandle, userName, difficultyLevel);
    }

    public long getSecondsTrainedToday()
    {
        return nativeApplicationGetSecondsTrainedToday(nativeAppHandle);
    }

    @Override
    public void setDifficultyLevel(String difficultyLevel)
    {
        nativeApplicationSetDifficultyLevel(nativeAppHandle, difficultyLevel);
    }

    @Override
    public void setResearchMode(boolean value)
    {
        // Called from onCreate with the stored registration flag and from ACTION_RESEARCH_MODE
        // broadcasts. The value is kept only in native code.
        nativeApplicationSetResearchMode(nativeAppHandle, value);
    }

    @Override
    public boolean isResearchMode()
    {
        return nativeApplicationGetResearchMode(nativeAppHandle);
    }

    //region Camera
    private android.view.WindowManager.LayoutParams getCameraPreviewLayoutParams()
    {
        android.view.WindowManager wm = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Builds a 64 by 64 translucent window placed one pixel past the display's width and
        // height. FLAG_LAYOUT_NO_LIMITS allows that off-screen position, and the not-focusable and
        // not-touchable flags pass all input through to the windows below.
        android.view.WindowManager.LayoutParams mPreviewViewLayoutParams = new android.view.WindowManager.LayoutParams(
                                                        64,
                                                        64,
                                                        size.x + 1, size.y + 1,
                        /* type    */           android.view.WindowManager.LayoutParams.TYPE_PHONE,
                        /* flags   */           android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                                | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        /* format  */           PixelFormat.TRANSLUCENT);
        mPreviewViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
        return mPreviewViewLayoutParams;

    }
    public int connectCamera()
    {
        // Throws instead of returning a result code, so callers should check
        // isCameraFeatureSupported first.
        if(!isCameraFeatureSupported())
            throw new UnsupportedOperationException("Camera feature not supported");

        return connect(new CameraPulseMeterScanResultItem());
    }

    public synchronized int connect(CameraPulseMeterScanResultItem scanResultItem)
    {

        if(scanResultItem == null)
            throw new IllegalArgumentException("scanResultItem is null");

        int resultCode;

        if(pulseMeter != null && pulseMeter instanceof CameraPulseMeter)
        {
            // Permission is checked before anything is closed, so a missing CAMERA grant leaves
            // the current meter untouched and returns ERROR_CAMERA_PERMISSION_REQUIRED.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "Camera permission required.");
                resultCode = ConnectResultCode.ERROR_CAMERA_PERMISSION_REQUIRED;
            }
            else
            {
                // An existing CameraPulseMeter is disconnected and reused; it is connected again
                // with a fresh preview layout for the current display size.
                disconnect();
                connectionParameters = scanResultItem;
                if(((CameraPulseMeter)pulseMeter).connect(this, (android.view.WindowManager)getSystemService(WINDOW_SERVICE), getCameraPreviewLayoutParams(), pulseMeterCallback))
                    resultCode = ConnectResultCode.SUCCESS;
                else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "Camera permission required.");
                resultCode = ConnectResultCode.ERROR_CAMERA_PERMISSION_REQUIRED;
            }
            else
            {
                close();

                connectionParameters = scanResultItem;
                pulseMeter = new CameraPulseMeter();
                if(((CameraPulseMeter)pulseMeter).connect(this, (android.view.WindowManager)getSystemService(WINDOW_SERVICE), getCameraPreviewLayoutParams(), pulseMeterCallback))
                    resultCode = ConnectResultCode.SUCCESS;
                else
                {
                    connectionParameters = null;
                    resultCode = ConnectResultCode.FAILURE;
                }
            }
        }
        return resultCode;
    }

    public int getCameraAlertDialogTitle()
    {
        // These getters return string resource ids, not text, so callers resolve them with their
        // own Resources.
        return R.string.bfblib_camera_alert_dialog_title;
    }

    public int getCameraAlertDialogMessageText()
    {
        return R.string.bfblib_camera_alert_dialog_message_text;
    }

    public int getCameraAlertDialogPositiveButtonTitle()
    {
        return R.string.bfblib_camera_alert_dialog_positive_button_title;
    }

    public int getCameraAlertDialogNegativeButtonTitle()
    {
        return R.string.bfblib_camera_alert_dialog_negative_button_title;
    }

    public boolean isShowingCameraInstructions()
    {
        return isShowingCameraInstructions;
    }

    private void showCameraInstructions()
    {
        // Shows nothing once the prefs file holds "1", which the don't-show-again button writes.
        String cameraInstructionsShown = OneLineTextFile.ReadTextFromiFeelPrefsFile(DefaultPrefs.CameraInstructionsShown);
        if(cameraInstructionsShown == null || !cameraInstructionsShown.equals("1"))
        {
            final DialogInterface.OnClickListener dontShowAgainButtonOnClickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            isShowingCameraInstructions = false;
                            OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(DefaultPrefs.CameraInstructionsShown, "1");
                        }
                    };
            final Resources resources = getResources();
            final String[] instructions = resources.getStringArray(R.array.bfblib_camera_instructions);
            AlertDialog.Builder cameraInstructionsDialogBuilder = setupCameraInstructionsDialogBuilder(resources.getString(R.string.bfblib_camera_instructions_dialog_title), instructions[0], new int[]{R.drawable.camera_a_border, R.drawable.camera_b_border});
            // The second page of instructions, with its single image. It runs after the first
            // dialog's positive button or after that dialog is cancelled, so dismissing page one
            // still leads to page two.
            final Runnable positiveButtonOnClickListener =
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder cameraInstuctionsDialogBuilder2 = setupCameraInstructionsDialogBuilder(resources.getString(R.string.bfblib_camera_instructions_dialog_title), instructions[1], new int[]{R.drawable.camera_c_border});
                            cameraInstuctionsDialogBuilder2.setPositiveButton(R.string.bfblib_camera_instructions_dialog_positive_button_text, null);
                            cameraInstuctionsDialogBuilder2.setNegativeButton(R.string.bfblib_camera_instructions_dialog_dont_show_again_button_text, dontShowAgainButtonOnClickListener);
                            cameraInstuctionsDialogBuilder2.setCancelable(true);
                            cameraInstuctionsDialogBuilder2.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    isShowingCameraInstructions = false;
                                }
                            });
                            AlertDialog dialog = cameraInstuctionsDialogBuilder2.create();
                            // A service has no activity window, so the dialog is given a system
                            // alert window type to appear over other apps.
                            dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.show();
                        }
                    };
            cameraInstructionsDialogBuilder.setPositiveButton(R.string.bfblib_camera_instructions_dialog_positive_button_text, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    positiveButtonOnClickListener.run();
                }
            });
            cameraInstructionsDialogBuilder.setNegativeButton(R.string.bfblib_camera_instructions_dialog_dont_show_again_button_text, dontShowAgainButtonOnClickListener);
            cameraInstructionsDialogBuilder.setCancelable(true);
            cameraInstructionsDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    positiveButtonOnClickListener.run();
                }
            });
            AlertDialog dialog = cameraInstructionsDialogBuilder.create();
            // The flag is set before show, and it is cleared only by the don't-show-again button
            // or when the second dialog is dismissed.
            isShowingCameraInstructions = true;
            dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * Return the current device orientation.
     *
     * @return {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE} or
     *         {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}
     */
    private int getScreenOrientation() {
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Square displays count as portrait, because equal width and height fail the landscape
        // test.
        if (metrics.widthPixels <= metrics.heightPixels) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }

    private AlertDialog.Builder setupCameraInstructionsDialogBuilder(CharSequence alertDialogBuilderTitle, CharSequence alertDialogBuilderMessage, int[] drawables)
    {
        AlertDialog.Builder cameraInstructionsDialogBuilder = new AlertDialog.Builder(BFBLibControllerService.this, AlertDialog.THEME_HOLO_LIGHT);
        // Converts 4 dp to pixels for image padding; at a density of 2.0 that is 8 px, and images
        // get double the padding at top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        LinearLayout ll = new LinearLayout(cameraInstructionsDialogBuilder.getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        // Several images sit side by side in a horizontal row only in landscape. Otherwise each
        // image is stacked in the vertical layout.
        if (drawables.length > 1)
        {
            int orientation = getScreenOrientation();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                row = new LinearLayout(cameraInstructionsDialogBuilder.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }


        for (int i = 0; i < drawables.length; ++i)
        {
            ImageView imageView = new ImageView(ll.getContext());
            imageView.setImageResource(drawables[i]);
            imageView.setPadding(padding, padding * 2, padding, padding * 2);
            imageView.setAdjustViewBounds(true);
            if (row != null)
            {
                // Zero width with weight 1 gives each image an equal share of the row. The stacked
                // branch does the same with height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                row.addView(imageView, layoutParams);
            }
            else
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                layoutParams.weight = 1;
                ll.addView(imageView, layoutParams);
            }
        }
        TextView textView = new TextView(ll.getContext());
        textView.setText(alertDialogBuilderMessage);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins are 16 dp and the bottom margin is two thirds of that; at a density of 2.0
        // that is 32 px and 21 px.
        layoutParams.setMargins(margins, 0, margins, margins * 2 / 3);
        ll.addView(textView, layoutParams);
        cameraInstructionsDialogBuilder.setView(ll);
        cameraInstructionsDialogBuilder.setTitle(alertDialogBuilderTitle);
        return cameraInstructionsDialogBuilder;
    }
    //endregion Camera
    //region USB
    private synchronized void onUsbDevicePermissionIntentReceived(UsbDevice usbDevice, boolean permissionGranted)
    {
        OneLineTextFile.DebugToDefaultFile(TAG, "onUsbDevicePermissionIntentReceived(" + (usbDevice == null ? "null" : usbDevice) + ", " + permissionGranted + ")");
        // Broadcasts are ignored when no request is pending or when they name a different device,
        // so a late or unrelated answer cannot change the current connection.
        if(usbDeviceNeedingPermission == null)
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Not a USB device needs permission");
        }
        else if(!usbDeviceNeedingPermission.equals(usbDevice))
        {
            OneLineTextFile.DebugToDefaultFile(TAG, "Received broadcast for a wrong device");
        }
        else
        {
            // The pending request is cleared before reconnecting, so isConnectingToDevice stops
            // counting it.
            usbDeviceNeedingPermission = null;
            boolean fail = true;
            if(permissionGranted)
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "USB device permission granted");
                // The cast holds because usbDeviceNeedingPermission is set only by the USB connect
                // overload, and close clears it whenever pulseMeter is replaced.
                BerrymedPulseMeter pulseMeter = (BerrymedPulseMeter) this.pulseMeter;
                final BerrymedPulseMeter.SyncConnectResult result = pulseMeter.connectSync((BerrymedPulseMeterScanResultItem)connectionParameters, berrymedCallback);
                if(result.Code == BerrymedPulseMeter.SyncConnectResult.SUCCESS)
                {
                    // After a successful connect, connectionParameters takes the meter's own
                    // parameters, and a connected state message is queued for onConnected.
                    connectionParameters = pulseMeter.getConnectionParameters();
                    Message msg = handler.obtainMessage(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED, 2, 0);
                    handler.sendMessage(msg);
                    fail = false;
                }
            }
            else
            {
                OneLineTextFile.DebugToDefaultFile(TAG, "USB device permission denied");
            }
            if(fail)
            {
                // A denied permission or a failed connect queues a state-0 message 2000 ms later.
                // It leads to onDisconnected only if the meter reports state 0 by then, and until
                // it is handled isConnectingToDevice stays true.
                Message msg = handler.obtainMessage(MESSAGE_ID_PULSEMETER_CONNECTION_STATE_CHANGED, 0, 0);
                handler.sendMessageDelayed(msg, 2000);
            }
        }
    }
    //endregion USB

    public PulseMeterScanResultItem getConnectionParameters()
    {
        // Reads the volatile field without the lock, so the value may change right after it is
        // returned.
        return connectionParameters;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent is only logged; the service is started or bound the same way either
            // way.
            Log.d(TAG, String.format("onStartCommand(%s, %d, %d)", intent.toString(), flags, startId));
        } else {
            Log.e("bfbLib", "onStartCommand Intent is null in overlay manager.");
        }

        // START_NOT_STICKY - If this service's process is killed while it is started, it is not restarted
        // until a future explicit call to startService.
        int result = START_NOT_STICKY;
        return result;
    }
}
