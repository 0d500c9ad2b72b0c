/*
 * Gates use of the app on a device-bound activation and, in Research Mode, on a recorded
 * heart-rate data consent, using Android dialogs that can end the process. All state is static and
 * shared: the last Context passed in (Die and DisplayAlert build dialogs from it), the device ID
 * refreshed by IsRegistered, the lazily loaded Research Mode flag, and the directory paths found
 * by GetDocumentsDirectory. Activation runs from CheckRegistration's serial-number dialog into
 * RegisterSerialNumber, which queries a registration server, checks the reply against a value
 * derived from the device ID, and writes the device ID, serial, a serial-derived check value and
 * the reply into the registration directory. Later checks read those files back: IsRegistered
 * recomputes the device-derived value, while isDorneLiaVersion and isCameraUnlocked re-derive the
 * serial's check value before decoding its range. A Context must reach one of the public Check or
 * agreement methods before IsRegistered or any dialog runs.
 */
package com.dornelia.common.registration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dornelia.common.io.OneLineTextFile;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class iFeelRegistration {
	/**
	 * Besides enabling debug logging, this flag gates the hex-only device ID test in
	 * CheckUnlockCode: while it is true, a device ID with any non-hex character makes
	 * CheckUnlockCode return false.
	 */
	public static final boolean regDebug = true;
	private static final String expirationDate = "30/6/2016";
	private static final boolean softwareExpires = false;
	private static final String TAG = iFeelRegistration.class.getSimpleName();
	public static final String registrationSubDirectory = "Alive Mobile Sessions";
	public static final String userSubDirectory = "Default";
	public static final String iFeelPrefsSubDirectory = "iFeel Prefs";
	private static final String registrationFileName = "commit.db";
	private static final String hrConsentFileName = "hr_consent_given";
	public static final String versionNumber = "1.1.9";
	private static final String studyNameFileName = "study_name.txt";
	/**
	 * Action sent by RestartFTPService as a broadcast.
	 */
	public static final String requiredServiceRestartAction = "com.dornelia.android.ftp.FTPBroadcastReceiver.RESTART_IFEEL_SERVICE";
	/**
	 * Matched by class name in CheckServiceRunning and started by explicit component from
	 * CheckServiceInstalled when it is not running.
	 */
	public static final ComponentName requiredService = new ComponentName("com.dornelia.iFeelCoach", "com.dornelia.android.ftp.FTPUploaderService");
	/**
	 * Only its package name is used, to test whether the companion package is installed.
	 */
	public static final ComponentName requiredServiceComponent = new ComponentName("com.dornelia.iFeelCoach", "com.dornelia.android.ftp.MainFTPActivity");
	/**
	 * Stays empty until GetDocumentsDirectory passes its write and read-back test; every read or
	 * write of the registration files goes through this path.
	 */
	public static String registrationPath = "";
	/**
	 * Set by GetDocumentsDirectory as soon as the prefs folder exists, even if a later step in
	 * that call fails.
	 */
	public static String prefsPath = "";
	/**
	 * Overwritten by each public entry point; Die and IsRegistered dereference it, while
	 * DisplayAlert silently does nothing when it is null.
	 */
	private static Context context;
	private static String deviceID;
	/**
	 * Marks that RESEARCH_MODE has been loaded or set; until then checkResearchMode reads it from
	 * the prefs file.
	 */
	private static boolean researchModeSet = false;
	private static boolean RESEARCH_MODE = false;
	private static final String researchModeFileName = "StudyModeEnable";

	/**
	 * One-shot: while true, the next button press on a Die dialog clears it instead of killing the
	 * process.
	 */
	private static boolean stayAliveOnce = false;
	/**
	 * Adds a launcher download button to Die dialogs; CheckServiceInstalled resets it on every
	 * call to match the install state.
	 */
	private static boolean needLauncherButton = false;
	/**
	 * Adds a purchase button to Die dialogs; no method here sets it back to false.
	 */
	private static boolean needPurchaseLinkButton = false;
	/**
	 * Only success is cached; after a failure GetDocumentsDirectory retries the full search on its
	 * next call.
	 */
	private static boolean foundDocumentsDirectory = false;
	private static String verifiedDocumentsDirectory = "";

	/**
	 * Null means not yet computed; HandleStudySpecificRegistration fills both caches directly from
	 * a freshly activated serial.
	 */
	private static Boolean isDorneLiaVersion = null;
	private static Boolean isCameraUnlocked = null;
	
	/**
	 * Set whether to include iFeel's Research Mode features in this app.
	 *
	 * @param isResearchMode Research Mode setting
	 */
	public static synchronized void setResearchMode(final boolean isResearchMode) {
		// Runs on the first call or when the value changes, so repeated calls with the same value
		// neither rewrite the file nor show the alert.
		if (RESEARCH_MODE != isResearchMode || !researchModeSet) {
			researchModeSet = true;
			RESEARCH_MODE = isResearchMode;

			// Turning the mode off is refused while server_folder.txt holds a non-empty folder, so
			// a device activated into a study stays in Research Mode.
			if (!RESEARCH_MODE) {
				// If a study folder has been set, keep Research Mode enabled
				// as long as that study folder value remains.
				String ftpFolder = OneLineTextFile.ReadTextFromiFeelPrefsFile("server_folder.txt");
				if (!ftpFolder.isEmpty()) {
					RESEARCH_MODE = true;
					DisplayAlert("Study Mode Locked", "Study Mode is locked to stay enabled on this device.", "OK");
					Log.i("StudyMode", "Study mode is locked and stayed set to " + RESEARCH_MODE);
				}
			}

			Log.i("StudyMode", "Set 'research mode' to " + RESEARCH_MODE);
			// Persists "1" or "0", the exact format checkResearchMode reads back.
			OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(researchModeFileName, RESEARCH_MODE ? "1" : "0");
		}
	}

	/**
	 * Check whether this app is configured as a Research version that includes iFeel's
	 * Research Mode features.
	 *
	 * @return Whether this app is configured as a Research version with iFeel's Research Mode features.
	 */
	public static boolean isResearchMode() {
		// The first call loads the mode from storage; later calls return the cached field.
		checkResearchMode();
		return RESEARCH_MODE;
	}

	/**
	 * Only a file holding exactly "1" enables the mode; any other content, including an empty
	 * read, gives false unless a study folder overrides it. The override is kept in memory only
	 * and is not written back.
	 */
	private static synchronized void checkResearchMode() {
		if (!researchModeSet) {
			RESEARCH_MODE = OneLineTextFile.ReadTextFromiFeelPrefsFile(researchModeFileName).equals("1");

			if (!RESEARCH_MODE) {
				// If a study folder has been set, keep Research Mode enabled
				// as long as that study folder value remains.
				String ftpFolder = OneLineTextFile.ReadTextFromiFeelPrefsFile("server_folder.txt");
				if (!ftpFolder.isEmpty()) {
					RESEARCH_MODE = true;
					DisplayAlert("Research Mode Locked", "Research Mode is locked to stay enabled on this device.", "OK");
					Log.i("StudyMode", "Researched mode is locked and stayed set to " + RESEARCH_MODE);
				}
			}

			researchModeSet = true;
			Log.i("StudyMode", "Found 'research mode' is " + RESEARCH_MODE);
		}
	}
	
	/**
	 * Builds a comma-terminated list of every account name, e.g. two accounts give "a@x,b@y,"; any
	 * exception returns whatever was gathered so far, possibly an empty string.
	 */
	public static String GetGoogleAccountInfo(Context theContext) {
		String accountInfo = "";
		try{
			AccountManager manager = AccountManager.get(theContext); 
			Account[] accounts = manager.getAccounts(); 
			for (Account account : accounts) { 
				
					accountInfo += account.name + ",";
				
			}
		}catch(Exception e){
			
		}
		 
		return accountInfo;
	}
	
	/**
	 * Always returns true, so the expiry branch in CheckRegistration is never taken.
	 */
	public static boolean CheckDateAllowedForBeta(){
		return true;
	}
	
	/**
	 * Shows no dialogs; the context is stored first because IsRegistered reads it, and a missing
	 * consent file counts as no consent.
	 */
	public static boolean CheckRegistrationNoAlert(Context theContext){
		context = theContext;
		boolean isResearchMode = isResearchMode();
		return CheckDateAllowedForBeta() && IsRegistered() && (!isResearchMode || IsHrConsentGiven(false));
	}
	
	/**
	 * Compares only the class name, so a service with that class name in any package counts as
	 * running.
	 */
	public static boolean CheckServiceRunning(Context theContext){
		ActivityManager manager = (ActivityManager) theContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (service.service.getClassName().equals(requiredService.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
	
	/**
	 * Returns true when the companion package is installed, and in that case also starts the
	 * service if the running-services scan does not find it.
	 */
	public static boolean CheckServiceInstalled(Context theContext)
	{
		boolean installed = false;
		PackageManager pm = theContext.getPackageManager();
	    try {
	        pm.getPackageInfo(requiredServiceComponent.getPackageName(), PackageManager.GET_ACTIVITIES);
	        installed = true;
	        if (!CheckServiceRunning(theContext)) {
	        	Intent launchIntent = new Intent();
	        	launchIntent.setComponent(requiredService);
	        	theContext.startService(launchIntent);
	        }
	        needLauncherButton = false;
	    } catch (PackageManager.NameNotFoundException e) {
	    	needLauncherButton = true;
	    }
		    return installed;
	}

	/**
	 * Outside Research Mode it always returns true, showing a Die dialog only when the companion
	 * package is missing. In Research Mode a stopped service yields false after a Die dialog,
	 * except when the package is installed and forceDieOnSuccess is false, where the service has
	 * just been started and true is returned. RESEARCH_MODE is read directly, so the mode must
	 * already have been loaded or set; otherwise the field's default of false applies.
	 */
	public static boolean CheckServiceRunningOrDie(Context theContext, boolean autoRestartGame, boolean forceDieOnSuccess){
		context = theContext;
		if (!CheckServiceRunning(theContext)){
			if (RESEARCH_MODE) {
				if (!CheckServiceInstalled(theContext)) {
					Die("iFeel Service Required", "The iFeel Service must be installed to use iFeel Games. Please install the iFeel Service.");
				} else {
					if (forceDieOnSuccess) {
						// autoRestartGame only selects the message text; both branches show the
						// same kind of dialog.
						if (autoRestartGame) {
							Die("iFeel Service Required", "The iFeel Service must be running to use iFeel Games. The iFeel Service is already installed and has now been opened. If you see this message repeatedly, manually launch the iFeel Service from Settings -> Apps.", true);
						} else {
							Die("iFeel Service Required", "The iFeel Service must be running to use iFeel Games. The iFeel Service is already installed and has now been opened. Please restart this app. If you still see this message please manually launch the iFeel Service from Settings -> Apps.");
						}
					} else {
						return true;
					}
				}
				return false;
			} else {
				if (!CheckServiceInstalled(theContext)) {
					Die("iFeel Service Required", "The iFeel Labs Launcher must be installed to use iFeel Games.");
				}
			}
		}
		return true;
	}
	
	/**
	 * Defaults forceDieOnSuccess to true.
	 */
	public static boolean CheckServiceRunningOrDie(Context theContext, boolean autoRestartGame){
		return CheckServiceRunningOrDie(theContext, autoRestartGame, true);
	}

	/**
	 * Defaults autoRestartGame to false.
	 */
	public static boolean CheckServiceRunningOrDie(Context theContext){
		return CheckServiceRunningOrDie(theContext, false);
	}

	public static boolean CheckRegistrationAndHRConsentAlertOnly(Context theContext) {
		return CheckRegistrationAndHRConsentAlertOnly(theContext, false);
	}

	/**
	 * Passing stayAlive lets the next Die dialog close without killing the process. A Research
	 * Mode device without recorded consent gets an activation dialog and false; otherwise the
	 * result comes from CheckRegistration, which here never opens the serial-number prompt.
	 */
	public static boolean CheckRegistrationAndHRConsentAlertOnly(Context theContext, boolean stayAlive) {
		context = theContext;
		if (stayAlive) {
			stayAliveOnce = true;
		}
		boolean isResearchMode = isResearchMode();
		boolean researchModeAndHasNotGivenHRConsent = isResearchMode && !IsHrConsentGiven(false);
		if (researchModeAndHasNotGivenHRConsent) {
			// Whether the companion is installed picks between an activation message and a message
			// that also offers download and purchase buttons.
			if (CheckServiceInstalled(theContext)) {
				Die("iFeel Games Requires Activation", "iFeel Games must be Activated before use. Open the iFeel Launcher to Activate.", true);
			} else {
				needLauncherButton = true;
				needPurchaseLinkButton = true;
				Die("iFeel Games Requires Activation", "iFeel Games have not been activated. To use this App you must first purchase an iFeel package. If you own an iFeel package please run the iFeel Launcher.", true);
			}
			return false;
		}

		return CheckRegistration(theContext, false);
	}

	/**
	 * Show a data collection agreement dialog to the user.
	 *
	 * @param theContext The Context that should be used.
	 * @return true if the dialog was actually shown, false if it was not needed.
	 */
	public static boolean showDataCollectionAgreement(final Context theContext) {
		// Declining in Research Mode ends the app because no alternative action is given.
		return showDataCollectionAgreement(theContext, null, null);
	}

	/**
	 * Show a data collection agreement dialog to the user.  <code>actionToPerformInsteadOfQuitting</code> should be non-null
	 * to allow the user to continue using the app without agreeing to the data collection if the app allows data collection
	 * to be disabled.
	 *
	 * @param theContext The Context that should be used.
	 * @param actionToPerformInsteadOfQuitting An action to perform if the user declines in Research Mode.
	 * If null, the app will close if the user declines in Research Mode.
	 * @return true if the dialog was actually shown, false if it was not needed.
	 */
	public static boolean showDataCollectionAgreement(final Context theContext, Runnable actionToPerformInsteadOfQuitting) {
		// No postAction is run after agreement or after a decline outside Research Mode.
		return showDataCollectionAgreement(theContext, null, actionToPerformInsteadOfQuitting);
	}

	/**
	 * Show a data collection agreement dialog to the user.  <code>actionToPerformInsteadOfQuitting</code> should be non-null
	 * to allow the user to continue using the app without agreeing to the data collection if the app allows data collection
	 * to be disabled.
	 *
	 * @param theContext The Context that should be used.
	 * @param postAction An action to perform when the dialog is not needed, when the user agrees, or when the user
	 * declines outside Research Mode.
	 * @param actionToPerformInsteadOfQuitting An action to perform if the user declines in Research Mode.
	 * If null, the app will close if the user declines in Research Mode.
	 * @return true if the dialog was actually shown, false if it was not needed because this is the DorneLia
	 * version or the user's choice has already been recorded and is sufficient.
	 */
	public static boolean showDataCollectionAgreement(final Context theContext, final Runnable postAction, Runnable actionToPerformInsteadOfQuitting) {
		// The dialog appears when no consent file content exists, or in Research Mode when the
		// recorded answer is "0"; outside Research Mode any recorded answer, yes or no, is enough.
		// The dialog is asynchronous: true is returned at once and postAction runs later from a
		// button handler, whereas when no dialog is needed postAction runs before the return.
		boolean shown;
		// The DorneLia version skips the agreement entirely, without touching the stored consent
		// or the shared context.
		if (isDorneLiaVersion()) {
			shown = false;
			if (postAction != null) {
				postAction.run();
			}
			return shown;
		}

		context = theContext;
		boolean isResearchMode = isResearchMode();
		Boolean hasGivenHRConsent = IsHrConsentGiven();
		if (hasGivenHRConsent == null || (isResearchMode && !hasGivenHRConsent)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(theContext);
			alertDialogBuilder.setTitle("iFeel Labs Data Collection Agreement");
			alertDialogBuilder
					.setMessage(isResearchMode ?
							"iFeel Labs collects your heart rate and iFeel game usage information and sends it to our servers to help us improve your experience with future upgrades. If you do not wish for this information to be sent please click Quit."
							: "iFeel Labs can collect your heart rate and iFeel game usage information and send it to our servers to back up your data, help us improve your experience with future upgrades, and eventually allow you to access your sessions online. Would you like to send your heart rate data to iFeel Labs servers?")
					.setCancelable(false)
					.setPositiveButton(isResearchMode ? "OK, I agree that my heart rate data\nwill be sent to iFeel Labs." : "Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Starts the companion service if it is installed but stopped, before
							// recording the answer.
							CheckServiceInstalled(theContext);
							SetHRConsentGiven(true);
							if (postAction != null) {
								postAction.run();
							}
						}
					});
			// Outside Research Mode a decline is recorded as "0" and the app continues; in
			// Research Mode nothing is recorded, so the dialog returns on the next call.
			alertDialogBuilder.setNegativeButton(isResearchMode ? (actionToPerformInsteadOfQuitting != null ? "Cancel" : "Quit") : "No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (isResearchMode) {
						if (actionToPerformInsteadOfQuitting != null) {
							actionToPerformInsteadOfQuitting.run();
						} else {
							// Brings the home screen forward before killing this process, so the
							// user is not left on a closing activity.
							Intent intent = new Intent( Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							theContext.startActivity(intent);
							Process.killProcess(Process.myPid());
						}
					} else {
						CheckServiceInstalled(theContext);
						SetHRConsentGiven(false);
						if (postAction != null) {
							postAction.run();
						}
					}
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					// The Research Mode label contains a line break, so the positive button is
					// given three lines; this must happen in onShow because the button exists only
					// once the dialog is shown.
					Button button = ((AlertDialog)arg0).getButton(AlertDialog.BUTTON_POSITIVE);
					if(button != null) button.setLines(3);
				}
			});
			alertDialog.show();
			shown = true;
		} else {
			shown = false;
			if (postAction != null) {
				postAction.run();
			}
		}

		return shown;
	}
	
	/**
	 * Returns false whenever a dialog is left for the user: the consent dialog for a registered
	 * device, or the serial-number prompt for an unregistered one. A registered device needing no
	 * consent dialog gets the result of CheckRegistration.
	 */
	public static boolean CheckRegistrationAndHRConsent(Context theContext) {
		context = theContext;
		if (IsRegistered()) {
			if (!showDataCollectionAgreement(theContext)) {
				if(!CheckRegistration(theContext, false)){
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			return CheckRegistration(theContext, true);
		}
	}
	
	/**
	 * Returns true only when the device is already registered. When canRegister is true the serial
	 * prompt is shown and false is returned immediately; activation happens later in the button
	 * handler.
	 */
	private static boolean CheckRegistration(Context theContext, boolean canRegister)
	{
		context = theContext;
		// Resolves registrationPath, which IsRegistered below reads, and loads the Research Mode
		// flag.
		CheckRegistrationDirectory();
		checkResearchMode();
		if(regDebug){
			Log.d(TAG, "CheckRegistration");
		}
		if (!CheckDateAllowedForBeta()) {
			Die("iFeel Games Beta Expired", "This version of iFeel Games has expired. Please get a new version from iFeel.", true);
			return false;
		}
		// Check registration
		if(!IsRegistered()){
			if(!canRegister){
				// Warn the user that this app must be registered before normal use
				Die("iFeel Games Requires Activation", "iFeel Games must be Activated before use. Open the iFeel Launcher to Activate.", true);
				return false;
			}else{
				// Get a serial number
				AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
				inputAlert.setTitle("Activate iFeel Games");
				inputAlert.setMessage("Please enter your serial number. Activation requires you to be online.");
				inputAlert.setCancelable(false);
				final EditText userInput = new EditText(context);
				userInput.setHint("0000-0000-0000-0000-0000");
				// The numeric keyboard offers only digits, so the dashes come from the text
				// watcher below.
				userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				userInput.addTextChangedListener(new TextWatcher() {

				    public void afterTextChanged(Editable s) {}

				    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}

				    // When a character is added (before == 0) past the first position and the
				    // length reaches 4, 9, 14 or 19, a dash is appended, e.g. typing the fourth
				    // digit of "1234" gives "1234-". The setText call re-enters this listener, but
				    // the new length of 5 matches no trigger, so no second dash is added.
				    // Deletions have before > 0, so removing a dash does not put it back.
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    	// Automatically put dashes between each group of 4
				        if(start != 0 && before == 0){
					        if(userInput.getText().length() == 4 || userInput.getText().length() == 9 || userInput.getText().length() == 14 || userInput.getText().length() == 19){
				                String tempString = userInput.getText().toString()+"-";
				                userInput.setText(tempString);
				                userInput.setSelection(tempString.length());
					        }
				        }
				        // Limit to 24 characters
				        if(userInput.getText().length() > 24){
				        	String tempString = userInput.getText().toString();
				        	userInput.setText(tempString.substring(0, Math.min(tempString.length(), 24)));
			                userInput.setSelection(24);
				        }
				    }
				});
				inputAlert.setView(userInput);
				inputAlert.setPositiveButton("Activate",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						RegisterSerialNumber(userInput.getText().toString(), theContext);
					}
				});
				final AlertDialog alertDialog = inputAlert.create();
				alertDialog.show();
				
				// Allow submitting by pressing the 'go' button on the keyboard
				userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
			}
		} else{
			return true;
		}
		return false;
	}
	
	public static String GetRegistrationDirectory(){
		if(CheckRegistrationDirectory()){
			return registrationPath;
		} else {
			return null;
		}
	}
	
	private static void Die(String alertTitle, String alertMessage){
		Die(alertTitle, alertMessage, false);
	}
	
	/**
	 * Shows a non-cancelable dialog whose every button ends the process unless stayAliveOnce is
	 * set, in which case the first press only clears the flag. The optional buttons follow
	 * needLauncherButton and needPurchaseLinkButton as they are at call time. The shared context
	 * must be non-null when this runs.
	 */
	private static void Die(String alertTitle, String alertMessage, boolean quitNamedOK){
		AlertDialog.Builder exitAlert = new AlertDialog.Builder(context);
		exitAlert.setTitle(alertTitle);
		exitAlert.setMessage(alertMessage);
		String quitButtonName = "OK";
		exitAlert.setPositiveButton(quitButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Exit the app
				if (stayAliveOnce) {
					stayAliveOnce = false;
				} else {
					Process.killProcess(Process.myPid());
				}
			}
		});
		if(needLauncherButton){
			exitAlert.setNegativeButton("Get iFeel Launcher", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dornelia.iFeelCoach"));
					context.startActivity(browserIntent);
					if (stayAliveOnce) {
						stayAliveOnce = false;
					} else {
						Process.killProcess(Process.myPid());
					}
				}
			});
		}
		if(needPurchaseLinkButton){
			exitAlert.setNeutralButton("Learn & Buy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/android/"));
					context.startActivity(browserIntent);
					if (stayAliveOnce) {
						stayAliveOnce = false;
					} else {
						Process.killProcess(Process.myPid());
					}
				}
			});
		}
		exitAlert.setCancelable(false);
		AlertDialog alertDialog = exitAlert.create();
		alertDialog.show();
	}
	
	/**
	 * Runs from the Activate handler. The .get() call below waits for the server task to finish,
	 * so the calling thread waits for the whole request.
	 */
	private static boolean RegisterSerialNumber(String serialNumber, Context theContext)
	{
		// Add the dashes back in if they have been removed
		if(!serialNumber.contains("-")){
			// Inserts a dash after every group of four characters except at the end, e.g.
			// "12345678901234567890" becomes "1234-5678-9012-3456-7890"; input that already holds
			// any dash is left as typed.
			serialNumber = serialNumber.replaceAll("(.{4})(?!$)", "$1-");
		}
		Log.d(TAG, "register serial number");
		// The length count includes the dashes, so 19 digits (23 characters) or 21 digits (25
		// characters) are both rejected.
		if(serialNumber.length() != 24){
			Die("Activation Error", "Invalid serial number. Please enter your 20 digit serial number in the format '0000-0000-0000-0000-0000'.", true);
			return false;
		}
		else
		{
			iFeelRegistrationGetAsync task = new iFeelRegistrationGetAsync();
			
			// Send the get request to check the serial number
			String result;
			String userAccountData = GetGoogleAccountInfo(theContext);
			// The account list is cut to at most 255 characters before being sent.
			userAccountData = userAccountData.substring(0, Math.min(userAccountData.length(), 255));
			String imei = "";
			// Any exception while reading the device identifier leaves it as an empty string, and
			// activation continues without it.
			try{
				TelephonyManager tm = (TelephonyManager) theContext.getSystemService(Context.TELEPHONY_SERVICE);
				imei = tm.getDeviceId();
			}catch(Exception e){
				
			}
			String deviceType = Build.MANUFACTURER + " " + Build.MODEL + " " + "Android API "+Build.VERSION.SDK_INT;
			String deviceOSVersion = Build.FINGERPRINT;
			try {
				// deviceID is the value last stored by IsRegistered; account names are left out of
				// the request for serials in the DorneLia range.
				String queryString = "?serial=" + Uri.encode(serialNumber)
						+ "&deviceid=" + Uri.encode(deviceID)
						+ "&email=" 	+ (serialNumberUnlocksDorneLiaVersion(serialNumber) ? "" : Uri.encode(userAccountData))
						+ "&imei="		+ Uri.encode(imei)
						+ "&deviceType="		+ Uri.encode(deviceType)
						+ "&deviceOSVersion="	+ Uri.encode(deviceOSVersion);
				result = task.execute("http://www.registration-server.example/iFeel/register.php", queryString).get();
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException");
				e.printStackTrace();
				Die("Activation Error", "Activation failed. Please make sure you have a stable Internet connection and try again.", true);
				return false;
			} catch (ExecutionException e) {
				Log.e(TAG, "ExecutionException");
				e.printStackTrace();
				Die("Activation Error", "Activation failed. Please make sure you are connected to the Internet and try again.", true);
				return false;
			}
			if(regDebug){
				Log.e(TAG, "comparing result to incorrect_serial");
			}
			// The reply is compared against fixed error tokens; anything else is treated as an
			// unlock code and checked below.
			if(result.equals("already_registered")){
				Die("Activation Error", "The serial number you entered has already been activated on another device.", true);
				return false;
			}else if(result.equals("incorrect_serial")){
				Die("Activation Error", "The serial number you entered is invalid.", true);
				Log.e(TAG, result);
				return false;
			}else if(result.equals("invalid_deviceid")){
				Die("Activation Error", "Your device cannot be activated, please contact iFeel for support.", true);
				return false;
			}
			else if(result.equals("")){
				Die("Activation Error", "Activation failed. No data was received from the Activation Server. Please make sure you are connected to the Internet and try again.", true);
				return false;
			}
			else{
				// The reply is accepted only if it parses as an integer equal to the value
				// CheckUnlockCode derives from this device's ID.
				if(CheckUnlockCode(deviceID, result)){
					// Save the registration as device ID and serial number
					OneLineTextFile.WriteTextToRegistrationDirectoryFile("DeviceID.txt", deviceID);
					OneLineTextFile.WriteTextToRegistrationDirectoryFile("iFeelSerial.txt", serialNumber);
					// Save support patch code
					Integer unlockCode = generateUnlockCodeFromSerialNumber(serialNumber);
					if (unlockCode != null) {
						OneLineTextFile.WriteTextToRegistrationDirectoryFile("support.db", unlockCode.toString());
					}
					// Study setup runs before commit.db is written, so a study activation is set
					// up even if RegisterUnlockCode later fails.
					HandleStudySpecificRegistration(serialNumber, theContext);
					RegisterUnlockCode(result);
					// The success alert is shown only after the consent dialog is answered, or at
					// once if no consent dialog is needed.
					showDataCollectionAgreement(theContext, new Runnable() {
						@Override
						public void run() {
							DisplayAlert("Activation Successful", "iFeel Games are Activated. Please choose an iFeel Game or train using the Overlay with any app on your device.", "Get Started!");
						}
					}, null);
					return true;
				}else{
					Die("Activation Error", "Activation failed with unknown error. Please contact iFeel.", true);
					Log.e(TAG, "invalid unlock code: "+result);
					return false;
				}
			}
		}
	}

	/**
	 * Parses characters 5 to 8, the second group, so "1234-0250-..." gives 250; a non-digit there
	 * throws NumberFormatException.
	 */
	private static int getSerialNumberIndex(String serialNumber) {
		return Integer.parseInt(serialNumber.substring(5,9));
	}

	/**
	 * Maps the serial's second group to a study: 200–229, 230–289 and 290–499 do not overlap, so
	 * at most one applies, e.g. 250 selects StudyB. Other values set no study and only refresh the
	 * cached unlock flags.
	 */
	private static void HandleStudySpecificRegistration(String serialNumber, Context theContext) {
		boolean studyFound = false;
		String studyName = "";
		String ftpFolder = "";
		int serialNumberIndex = getSerialNumberIndex(serialNumber);
		Log.d(TAG, "Serial Number Index: "+ serialNumberIndex);
		// serial number range 200 - 229
		if(serialNumberIndex >= 200 && serialNumberIndex <= 229)
		{
			studyFound = true;
			studyName = "StudyA";
			ftpFolder = "public_ftp/incoming/Counselor_StudyA/upload/";
		}
		// serial number range 230 - 289
		if(serialNumberIndex >= 230 && serialNumberIndex <= 289)
		{
			studyFound = true;
			studyName = "StudyB";
			ftpFolder = "public_ftp/incoming/CF_StudyB/upload/";
			
		}
		// serial number range 290 - 499
		if(serialNumberIndex >= 290 && serialNumberIndex <= 499)
		{
			studyFound = true;
			studyName = "StudyC";
			ftpFolder = "public_ftp/incoming/Asthma_StudyC/upload/";
			
		}
		// Uses the class lock because the synchronized static getters that read these caches hold
		// the same lock.
		synchronized (iFeelRegistration.class) {
			isDorneLiaVersion = serialNumberUnlocksDorneLiaVersion(serialNumber);
			isCameraUnlocked = serialNumberUnlocksCamera(serialNumber);
		}
		if(studyFound)
		{
			// The study name and Research Mode are applied only after the folder file is written;
			// once that file exists, Research Mode cannot be turned off.
			if(OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile("server_folder.txt", ftpFolder)){
				OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile(studyNameFileName, studyName);
				setResearchMode(true);
				RestartFTPService(theContext);
				DisplayAlert("Study Mode Activated", "This device has been set to use the protocol for the "+studyName+" study. Files are stored in the ftp folder "+ftpFolder, "OK");
			} else {
				Die("Activation Error", "Error enabling study mode and setting ftp folder. Please contact iFeel.", true);
			}
			
		}
	}

	public static void RestartFTPService(Context theContext) {
		// A null context sends nothing.
		if (theContext != null) {
			Intent restartServiceIntent = new Intent();
			restartServiceIntent.setAction(requiredServiceRestartAction);
			theContext.sendBroadcast(restartServiceIntent);
		}
	}

	private static boolean RegisterUnlockCode(String unlockCode) {
		if(regDebug){
			Log.d(TAG, "register unlock code");
		}
		// commit.db holds the server's unlock code and is the file IsRegistered reads to decide
		// registration.
		if(!CheckRegistrationDirectory() || !OneLineTextFile.WriteTextToFile(registrationPath, registrationFileName, unlockCode)){
			// Unable to open registration file, deny the user
			Die("Activation Error", "Error saving activation. Please contact iFeel.", true);
			return false;
		}
		return true;
	}
	
	/**
	 * Shows a non-cancelable dialog whose button only dismisses it; a null shared context
	 * suppresses it, which checkFreeSpaceAvailable relies on.
	 */
	public static void DisplayAlert(String title, String message, String okText){
		if (context != null) {
			AlertDialog.Builder successAlert = new AlertDialog.Builder(context);
			successAlert.setTitle(title);
			successAlert.setMessage(message);
			successAlert.setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
				}
			});
			successAlert.setCancelable(false);
			AlertDialog alertDialog = successAlert.create();
			alertDialog.show();
		}
	}
	
	public static boolean IsRegistered(){
		// Refreshes the shared deviceID from ANDROID_ID on every call; RegisterSerialNumber sends
		// this stored value, and a null context here throws.
		deviceID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(regDebug){
			Log.d(TAG, "Device ID: "+deviceID);
		}
		
		if(CheckRegistrationDirectory()){
			String unlockCode = OneLineTextFile.ReadTextFromFile(registrationPath, registrationFileName);
			return CheckUnlockCode(deviceID, unlockCode);
		}
		return false;
	}
	
	/**
	 * True only if every character is a hex digit; an empty string passes because the loop never
	 * runs.
	 */
	private static boolean CheckDeviceID(String deviceID){
		int hexToInt = 0;
		for(int i=0; i<deviceID.length(); i++){
			hexToInt = GetIntFromHexString(deviceID, i);
			if(hexToInt < 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the hex value 0–15 of one character, or -1 when it is not a hex digit.
	 */
	private static int GetIntFromHexString(String string, int character) {
		int hexInt = -1;
		  try{
		    hexInt = Integer.parseInt(Character.toString(string.charAt(character)), 16);
		  }catch(NumberFormatException nfe){
			  // Illegal character detected
		  }
		  return hexInt;
	}

	/**
	 * Recomputes a number from the device ID and compares it with the stored or returned code.
	 * Codes that do not parse as an int fail first, and IDs that are null, empty or longer than 16
	 * characters fail before any arithmetic.
	 */
	private static boolean CheckUnlockCode(String deviceID, String unlockCode){
		int unlockCodeInt = 0;
		try{
			unlockCodeInt = Integer.parseInt(unlockCode);
		}catch(NumberFormatException nfe){
			Log.e(TAG, unlockCode);
			return false;
		}
		// With regDebug true, a non-hex ID falls through to the final return false; with it false,
		// non-hex characters enter the formula as -1.
		if(regDebug && !CheckDeviceID(deviceID)){
			Log.e(TAG, "NON HEX");
		} else {
			if(regDebug){
				Log.d(TAG, "check unlock code");
			}
			if(	deviceID == null || deviceID.length() > 16 || deviceID.length() < 1){
				if(regDebug){
					Log.e(TAG, "invalid_deviceid: "+ deviceID);
				}
				return false;
			}
			if(unlockCode == null)
			{
				if(regDebug){
					Log.e(TAG, "invalid unlock code");
				}
				return false;
			}
			
			int unlock = 0, z=0;
			// IDs shorter than four characters get four more appended, so positions 0, 3 and 4
			// read below always exist.
			if (deviceID.length() < 4) {
				deviceID+="2390";
			}
			unlock = 1384;
			
			z = 4; // if device ID is 0001100101512000  do this using the '1' and multiply by the factor 3
			// First scales the starting constant by the value at position 4 plus 2.
			unlock *= GetIntFromHexString(deviceID, z)+2;

			z = 0;
			// Adds each character's value plus one, weighted by its 1-based position; for an ID
			// "12" this step alone would add (1+1)*1 + (2+1)*2 = 8.
			while(z < deviceID.length()){
				unlock += (GetIntFromHexString(deviceID, z)+1)*(z+1);
				z++;
			}
			z = 0;
			// Scales by factors taken from positions 0 and 3; the int arithmetic wraps on
			// overflow, so the comparison is against the wrapped 32-bit result.
			unlock *= (GetIntFromHexString(deviceID, z)+1)*10-3;
			
			z = 3;
			unlock *= (GetIntFromHexString(deviceID, z)+1)*5-2;
			unlock -= 1384;
			if(regDebug){
				Log.d(TAG, "comparing unlock codes");
			}
			if(unlock == unlockCodeInt){
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The mkdirs result is not used; the second isDirectory test decides, so a folder that already
	 * exists or appears meanwhile also counts as success.
	 */
	public static boolean CreateDirIfNotExists(String thePath) {
		File theDir = new File(thePath);
		if (!theDir.isDirectory()) {
			theDir.mkdirs();
			File testdir = new File(thePath);
			if (testdir.isDirectory())
				Log.i(TAG, "made directory " + thePath);
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Prefers an existing Documents folder, then an existing iFeelDocuments folder, then tries to
	 * create each in that order. It then needs a prefs folder, a user folder, and a
	 * write-and-read-back test in the registration folder; any failure resets the result to "" and
	 * returns it, so the next call searches again.
	 */
	public static String GetDocumentsDirectory() {
		if (foundDocumentsDirectory) {
			return verifiedDocumentsDirectory;
		}

		// Use the shared Documents folder, or fall back to our own documents folder

		String documentsDirectory = Environment.getExternalStorageDirectory() + File.separator + "Documents";
		String testDirectory = Environment.getExternalStorageDirectory() + File.separator + "iFeelDocuments";

		File docsFolder = new File(documentsDirectory);

		if (docsFolder.isDirectory())
		{
			verifiedDocumentsDirectory = documentsDirectory;
		} else {

			File testDocsFolder = new File(testDirectory);
			if (testDocsFolder.isDirectory()) {
				verifiedDocumentsDirectory = testDirectory;
			} else {
				if (CreateDirIfNotExists(documentsDirectory)) {
					verifiedDocumentsDirectory = documentsDirectory;
					Log.i(TAG, "made directory " + verifiedDocumentsDirectory);
				} else if (!CreateDirIfNotExists(testDirectory)) {
					Log.e(TAG, "couldn't find or create any documents folder for file storage");
					return "";
				} else {
					verifiedDocumentsDirectory = testDirectory;
					Log.i(TAG, "made directory " + verifiedDocumentsDirectory);
				}
			}
		}

		String iFeelPrefsMadeDirectory = verifiedDocumentsDirectory + File.separator + iFeelPrefsSubDirectory;
		if (!CreateDirIfNotExists(iFeelPrefsMadeDirectory)) {
			Log.e(TAG, "couldn't make prefs directory " + iFeelPrefsMadeDirectory);
			verifiedDocumentsDirectory = "";
			return verifiedDocumentsDirectory;
		}
		prefsPath = iFeelPrefsMadeDirectory;

		// Creating the user folder with mkdirs also creates its parent registration folder, so the
		// check below usually finds it already present.
		String userDirectory = verifiedDocumentsDirectory + File.separator + registrationSubDirectory + File.separator + userSubDirectory;
		if (!CreateDirIfNotExists(userDirectory)) {
			Log.e(TAG, "couldn't make user directory " + userDirectory);
			verifiedDocumentsDirectory = "";
			return verifiedDocumentsDirectory;
		}

		String madeDirectory = verifiedDocumentsDirectory + File.separator + registrationSubDirectory;
		if (CreateDirIfNotExists(madeDirectory))
		{
			String testFileName = "permissions_verified";
			// Proves the folder is writable and readable; startsWith tolerates any trailing
			// characters after the "1".
			OneLineTextFile.WriteTextToFile(madeDirectory, testFileName, "1");
			String testText = OneLineTextFile.ReadTextFromFile(madeDirectory, testFileName);
			if (testText.startsWith("1")) {
				registrationPath = madeDirectory;

				Log.i(TAG, "verifiedDocumentsDirectory " + verifiedDocumentsDirectory);

				// Only a fully verified folder is cached; both registrationPath and this flag are
				// set on this path alone.
				foundDocumentsDirectory = true;

				return verifiedDocumentsDirectory;
			} else {
				Log.e(TAG, "file write failed to " + madeDirectory + File.separator + testFileName);
				verifiedDocumentsDirectory = "";
				return verifiedDocumentsDirectory;
			}

		} else {
			Log.e(TAG, "couldn't make directory " + madeDirectory);
			verifiedDocumentsDirectory = "";
			return verifiedDocumentsDirectory;
		}
	}

	/**
	 * May create folders and write a test file until one call succeeds and the result is cached.
	 */
	public static boolean CheckRegistrationDirectory(){
		if(GetDocumentsDirectory().isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Stores "1" or "0"; returns false when the registration folder is unavailable or the write
	 * fails.
	 */
	private static boolean SetHRConsentGiven(boolean hrConsentGiven){
		if(CheckRegistrationDirectory()){
			if (hrConsentGiven) {
				return OneLineTextFile.WriteTextToFile(registrationPath, hrConsentFileName, "1");
			} else {
				return OneLineTextFile.WriteTextToFile(registrationPath, hrConsentFileName, "0");
			}
		}
		return false;
	}
	
	/**
	 * Maps the unknown case, no folder or no recorded answer, to defaultResult.
	 */
	public static boolean IsHrConsentGiven(boolean defaultResult){
		Boolean consentObj = IsHrConsentGiven();

		if (consentObj != null) {
			return consentObj;
		} else {
			return defaultResult;
		}
	}

	/**
	 * Three results: null for no folder or an empty or null read, true for exactly "1", false for
	 * any other content.
	 */
	private static Boolean IsHrConsentGiven() {
		if(CheckRegistrationDirectory()){
			String hrConsique = OneLineTextFile.ReadTextFromFile(registrationPath, hrConsentFileName);
			if (hrConsique == null || hrConsique.isEmpty()) {
				return null;
			} else {
				return hrConsique.equals("1");
			}
		}
		else{
			return null;
		}
	}

	/**
	 * Returns the study name saved by HandleStudySpecificRegistration when a study serial was
	 * activated.
	 */
	public static String getUnlockedStudyName() {
		return OneLineTextFile.ReadTextFromiFeelPrefsFile(studyNameFileName);
	}

	public static void checkFreeSpaceAvailable(Context ctx) {
		// Clear the context so no Research Mode alert is shown during the check
		Context enableResearchModeContext = context;
		// Clearing the shared context keeps the "locked" alert in checkResearchMode from showing;
		// the context is restored on both paths.
		context = null;
		if (!isResearchMode()) {
			context = enableResearchModeContext;
			return;
		}
		context = enableResearchModeContext;

		File docsFolder = new File(GetDocumentsDirectory());
		// Integer division rounds down, e.g. 150,000,000 free bytes / 1,048,576 gives 143, which
		// is above the 100 MB threshold.
		long freeSizeMB = docsFolder.getFreeSpace() / (1024 * 1024);
		if (freeSizeMB < 100) {
			new AlertDialog.Builder(ctx).setTitle("Warning")
					.setMessage("Your device is running out of storage space. Your device currently has "+ Long.toString(freeSizeMB)+ " MB free. Please keep at least 500 MB space free in order to participate in the iFeel study.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setCancelable(false).create().show();
		}
	}

	/**
	 * The early false returns are not cached, so later calls retry once the folder or serial file
	 * appears; a computed result, true or false, is cached.
	 */
	public static synchronized boolean isDorneLiaVersion() {
		if (isDorneLiaVersion == null) {
			if (!CheckRegistrationDirectory()) {
				return false;
			}
			String serialNumber = OneLineTextFile.ReadTextFromFile(registrationPath, "iFeelSerial.txt");
			if (serialNumber.isEmpty()) {
				return false;
			}
			// The serial must first match the check value stored in support.db before its range is
			// trusted; the short-circuit also keeps getSerialNumberIndex from parsing an
			// unverified string.
			isDorneLiaVersion = verifySerialNumber(serialNumber) && serialNumberUnlocksDorneLiaVersion(serialNumber);
		}
		return isDorneLiaVersion;
	}

	private static boolean serialNumberUnlocksDorneLiaVersion(String serialNumber) {
		int serialNumberIndex = getSerialNumberIndex(serialNumber);
		// Second-group values 500 to 1043 inclusive.
		return serialNumberIndex >= 500 && serialNumberIndex <= 1043;
	}

	private static boolean serialNumberUnlocksCamera(String serialNumber) {
		int serialNumberIndex = getSerialNumberIndex(serialNumber);
		// Second-group values 1044 to 1143, adjacent to the DorneLia range, so one serial cannot
		// unlock both.
		return serialNumberIndex >= 1044 && serialNumberIndex <= 1143;
	}

	public static synchronized boolean isCameraUnlocked() {
		if (isCameraUnlocked == null) {
			if (!CheckRegistrationDirectory()) {
				return false;
			}
			String serialNumber = OneLineTextFile.ReadTextFromFile(registrationPath, "iFeelSerial.txt");
			if (serialNumber.isEmpty()) {
				return false;
			}
			isCameraUnlocked = verifySerialNumber(serialNumber) && serialNumberUnlocksCamera(serialNumber);
		}
		return isCameraUnlocked;
	}

	/**
	 * Derives a check number from the serial's digits. It counts digit runs (five for
	 * "1234-5678-9012-3456-7890"), rolls the digits by -2 and by 3, parses each digit run of each
	 * rolled string as a number, adds 29 to each roll's sum of runs, and combines the two totals
	 * as 1076 times the first plus 785 times the second. A serial with no digits gives null.
	 */
	private static Integer generateUnlockCodeFromSerialNumber(String serialNumber) {
		boolean inNumber = false;
		int numNumbers = 0;
		for (int pos = 0; pos < serialNumber.length(); pos++) {
			boolean isDigit = Character.isDigit(serialNumber.charAt(pos));
			if (isDigit && !inNumber) {
				inNumber = true;
			} else if (!isDigit && inNumber) {
				inNumber = false;
				numNumbers++;
			}
		}
		if (inNumber) {
			// Resets the flag because the parsing loops below reuse it.
			inNumber = false;
			numNumbers++;
		}
		if (numNumbers == 0) {
			return null;
		}

		int[] rollAmounts = { -2, 3 };
		int[] data = new int[rollAmounts.length*numNumbers];
		for (int rollAmountIndex = 0; rollAmountIndex < rollAmounts.length; rollAmountIndex++) {
			String rolledSerialNumber = roll(serialNumber, rollAmounts[rollAmountIndex]);

			int numberIndex = numNumbers-1;
			int digitMultiplier = 1;
			// Scans right to left so each run's multiplier grows by ten per digit; run "0250"
			// gives 0*1 + 5*10 + 2*100 + 0*1000 = 250.
			for (int pos = rolledSerialNumber.length()-1; pos >= 0; pos--) {
				int digit = Character.digit(rolledSerialNumber.charAt(pos), 10);
				boolean isDigit = digit >= 0;
				if (isDigit && !inNumber) {
					inNumber = true;
				} else if (!isDigit && inNumber) {
					// A non-digit ends the current run: the next digits belong to the run to the
					// left and start again at multiplier 1.
					inNumber = false;
					numberIndex--;
					digitMultiplier = 1;
				}
				if (inNumber)  {
					int dataOffset = rollAmountIndex*numNumbers+numberIndex;
					data[dataOffset] += (digit*digitMultiplier);
					digitMultiplier *= 10;
				}
			}
		}

		int retVal = 0;
		for (int rollAmountIndex = 0; rollAmountIndex < rollAmounts.length; rollAmountIndex++) {
			int rollTotal = 29;
			for (int numNumbersIndex = 0; numNumbersIndex < numNumbers; numNumbersIndex++) {
				int dataOffset = rollAmountIndex*numNumbers+numNumbersIndex;
				rollTotal += data[dataOffset];
			}
			// The first roll total is multiplied by 1076 and the second by 785 and added.
			if (retVal == 0) {
				retVal = 1076*rollTotal;
			} else {
				retVal += 785*rollTotal;
			}
		}

		return retVal;
	}

	/**
	 * Moves each digit to the position of the |rollAmount|-th digit after it (right for positive,
	 * left for negative), wrapping around and leaving non-digits in place. For "12-34" with 3: the
	 * four digits shift three slots right, giving "23-41".
	 */
	private static String roll(String serialNumber, int rollAmount) {
		int numNumbers = 0;
		for (int pos = 0; pos < serialNumber.length(); pos++) {
			if (Character.isDigit(serialNumber.charAt(pos))) {
				numNumbers++;
			}
		}
		// With fewer than two digits no movement is possible, so the string is returned as is.
		if (numNumbers < 2)  {
			return serialNumber;
		}

		// Taking the remainder avoids full cycles; rolling by a multiple of the digit count
		// returns the input unchanged.
		int rollModulo = rollAmount % numNumbers;
		if (rollModulo == 0) {
			return serialNumber;
		}

		char[] data = new char[serialNumber.length()];
		for (int pos = 0; pos < serialNumber.length(); pos++) {
			char digit = serialNumber.charAt(pos);
			if (!Character.isDigit(digit)) {
				data[pos] = digit;
				continue;
			}

			int newPos = pos;
			int numNumbersExcludingCurrent = rollModulo;
			if (rollModulo < 0) {
				numNumbersExcludingCurrent = -numNumbersExcludingCurrent;
			}
			// Steps one position at a time, wrapping at either end, and counts only digit
			// positions until the required number of digits has been passed.
			do {
				if (rollModulo > 0) {
					newPos++;
					if (newPos == serialNumber.length()) {
						newPos = 0;
					}
				} else {
					newPos--;
					if (newPos < 0) {
						newPos = serialNumber.length()-1;
					}
				}
				if (Character.isDigit(serialNumber.charAt(newPos))) {
					numNumbersExcludingCurrent--;
				}
			} while (numNumbersExcludingCurrent != 0);

			data[newPos] = digit;
		}

		return new String(data);
	}

	/**
	 * Recomputes the check value from the serial and compares it with the one stored in support.db
	 * at activation; a missing folder, empty or unparsable file, or mismatch gives false.
	 */
	private static boolean verifySerialNumber(String serialNumber) {
		if (!CheckRegistrationDirectory()) {
			return false;
		}

		String supportPatchString = OneLineTextFile.ReadTextFromFile(registrationPath, "support.db");
		if (supportPatchString.isEmpty()) {
			return false;
		}

		Integer generatedUnlockCode = generateUnlockCodeFromSerialNumber(serialNumber);
		if (generatedUnlockCode == null) {
			Log.e(TAG, "Error generating unlock code from serial number");
			return false;
		}

		boolean supportPatchMatches;
		try {
			supportPatchMatches = Integer.parseInt(supportPatchString) == generatedUnlockCode;
		} catch (NumberFormatException e) {
			supportPatchMatches = false;
		}
		if (!supportPatchMatches) {
			Log.e(TAG, "Unlock code mismatch");
		}

		return supportPatchMatches;
	}
}
