/*
 * Checks the registration class under Robolectric by reading the alert dialogs it opens and the
 * files it writes. Before each test, AndroidHost.setUp resets that class's static state and mounts
 * storage, and a bare activity is built to host the dialogs. Button clicks are followed by
 * AndroidHost.idle so that the follow-up dialog can appear before it is read. The activation test
 * points HTTP at a local server through proxy system properties, and tearDown clears them.
 */
package com.dornelia.common.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.dornelia.common.io.OneLineTextFile;
import com.dornelia.testing.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.licence.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class iFeelRegistrationTest {

	private Activity activity;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		// The activity is only a context that the registration methods attach their dialogs to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The activation test sets these proxy properties, and they are global to the JVM. Without
		// clearing them, later tests would send their HTTP to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AndroidHost.tearDown();
	}

	/**
	 * Only the most recent dialog is inspected, so each assertion has to follow the call that
	 * opened it.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void unregisteredDeviceIsStoppedByTheCheck() {
		// An unregistered device fails both checks; only the alerting variant opens a dialog.
		assertFalse(iFeelRegistration.CheckRegistrationAndHRConsentAlertOnly(activity));
		assertEquals("iFeel Games Requires Activation", title(latest()));
		assertFalse(iFeelRegistration.CheckRegistrationNoAlert(activity));

		// The returned dialog offers the launcher on its negative button.
		iFeelRegistration.CheckServiceRunningOrDie(activity);
		AlertDialog dialog = latest();
		assertEquals("iFeel Service Required", title(dialog));
		assertEquals("Get iFeel Launcher", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	/** Opens the serial-number dialog and types the digits one at a time, as a user would. */
	private AlertDialog typeSerial(String digits) {
		// On an unregistered device this check fails and opens the serial-number dialog, whose
		// custom view is the text field.
		assertFalse(iFeelRegistration.CheckRegistrationAndHRConsent(activity));
		AlertDialog dialog = latest();
		assertEquals("Activate iFeel Games", title(dialog));
		EditText input = (EditText) shadowOf(dialog).getView();
		// Appending one character at a time runs any per-keystroke formatting the field applies.
		for (char digit : digits.toCharArray()) {
			input.append(String.valueOf(digit));
		}
		return dialog;
	}

	@Test
	public void activationSendsWellFormedSerialsToTheLicenceServerWhichRefuses() throws Exception {
		// Port 0 lets the server take any free port, and the proxy properties send the app's
		// requests to it. This is why the recorded request line holds the full URL.
		try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getPort()));

			// Four digits are rejected before any request is sent, so the server log stays empty.
			AlertDialog dialog = typeSerial("1234");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AndroidHost.idle(10);
			assertTrue(message(latest()).startsWith("Invalid serial number."));
			assertTrue(server.requests.isEmpty());

			// Twenty-two digits typed come out as twenty digits grouped by four with dashes. The
			// last two digits are dropped.
			dialog = typeSerial("1234567890123456789012");
			EditText input = (EditText) shadowOf(dialog).getView();
			assertEquals("1234-5678-9012-3456-7890", input.getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AndroidHost.idle(10);
			// The server's refusal leaves the device unregistered and writes no commit.db.
			assertEquals("The serial number you entered is invalid.", message(latest()));
			assertEquals(1, server.requests.size());
			assertTrue(server.requests.get(0).startsWith("GET http://www.registration-server.example/iFeel/register.php?serial=1234-5678-9012-3456-7890&"));
			assertFalse(iFeelRegistration.IsRegistered());
			assertFalse(new File(iFeelRegistration.GetRegistrationDirectory(), "commit.db").exists());
		}

		// With no server to answer, no data comes back.
		System.setProperty("http.proxyPort", "1");
		// The server is closed by now, and twenty digits form a full serial, so the failure comes
		// from the missing reply.
		typeSerial("12345678901234567890").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		assertTrue(message(latest()).startsWith("Activation failed. No data was received"));
	}

	@Test
	public void dataCollectionAgreementShowsUntilAnsweredAndRecordsTheAnswer() {
		// True means the agreement dialog was shown. After a refusal stored as "0", the next call
		// shows nothing.
		assertTrue(iFeelRegistration.showDataCollectionAgreement(activity));
		AlertDialog dialog = latest();
		assertEquals("iFeel Labs Data Collection Agreement", title(dialog));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle(10);
		assertEquals("0", OneLineTextFile.ReadTextFromFile(iFeelRegistration.GetRegistrationDirectory(), "hr_consent_given"));
		assertFalse(iFeelRegistration.showDataCollectionAgreement(activity));

		// Research mode needs consent: a refusal is asked again, and agreeing records it.
		iFeelRegistration.setResearchMode(true);
		// In research mode a stored refusal does not count as an answer, so the dialog returns.
		assertTrue(iFeelRegistration.showDataCollectionAgreement(activity));
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle(10);
		assertTrue(iFeelRegistration.IsHrConsentGiven(false));
		assertFalse(iFeelRegistration.showDataCollectionAgreement(activity));
	}

	@Test
	public void researchModePersistsAndAStudyFolderKeepsItOn() {
		// Research mode starts off because setUp clears the static flags.
		assertFalse(iFeelRegistration.isResearchMode());
		iFeelRegistration.setResearchMode(true);
		assertEquals("1", OneLineTextFile.ReadTextFromiFeelPrefsFile("StudyModeEnable"));
		// Clearing researchModeSet makes the next read come from the prefs file, which proves the
		// setting persisted.
		AndroidHost.setStatic(iFeelRegistration.class, "researchModeSet", false);
		assertTrue(iFeelRegistration.isResearchMode());

		iFeelRegistration.setResearchMode(false);
		assertFalse(iFeelRegistration.isResearchMode());
		// With this folder written and read by the registration check, turning research mode off
		// is refused. The "Study Mode Locked" dialog appears and the stored value stays "1".
		OneLineTextFile.WriteTextToiFeelPrefsDirectoryFile("server_folder.txt", "uploads/study/");
		iFeelRegistration.CheckRegistrationNoAlert(activity);
		iFeelRegistration.setResearchMode(true);
		iFeelRegistration.setResearchMode(false);
		assertTrue(iFeelRegistration.isResearchMode());
		assertEquals("Study Mode Locked", title(latest()));
		assertEquals("1", OneLineTextFile.ReadTextFromiFeelPrefsFile("StudyModeEnable"));
	}

	@Test
	public void documentsFolderIsCreatedAndVerified() {
		// The call creates the Documents tree: the prefs folder, the sessions folder with Default,
		// and the permissions_verified marker.
		String documents = iFeelRegistration.GetDocumentsDirectory();
		assertTrue(documents.endsWith(File.separator + "Documents"));
		assertTrue(new File(documents, "iFeel Prefs").isDirectory());
		assertTrue(new File(documents, "Alive Mobile Sessions" + File.separator + "Default").isDirectory());
		assertEquals(new File(documents, "Alive Mobile Sessions").getPath(), iFeelRegistration.GetRegistrationDirectory());
		assertEquals("1", OneLineTextFile.ReadTextFromFile(iFeelRegistration.registrationPath, "permissions_verified"));
		assertEquals(new File(documents, "iFeel Prefs").getPath(), iFeelRegistration.prefsPath);

		// Research mode with ample free space gives no warning.
		iFeelRegistration.setResearchMode(true);
		// The reset clears the latest dialog, so null shows that the free-space check opened none.
		ShadowAlertDialog.reset();
		iFeelRegistration.checkFreeSpaceAvailable(activity);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
