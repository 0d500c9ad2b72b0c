/*
 * Shows an alert dialog each time the activity starts, with two choices: open
 * OverlayManagerServiceConfigurationActivity, or hide the alert. Hiding the alert or cancelling
 * the dialog calls dismiss, which broadcasts ACTION_DISMISSED within this app and finishes the
 * activity. The configure button does neither of these things. The dialog is rebuilt in onStart
 * and dismissed in onStop, so each visible period has exactly one dialog.
 */
package com.dornelia.android.bfb.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dornelia.MobileOverlays.R;

public final class HRVAlertActivity extends Activity {

	/**
	 * Action of the broadcast sent when the user hides or cancels the alert.
	 */
	public static final String ACTION_DISMISSED = "com.dornelia.android.bfb.overlay.HRVAlertActivity.ACTION_DISMISSED";
	
	private static final String TAG = HRVAlertActivity.class.getSimpleName();
	
	private AlertDialog dialog;
	
	public HRVAlertActivity() {
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		this.dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.overlay_app_dialog_title)
        .setMessage(R.string.overlay_app_dialog_text)
        .setPositiveButton(R.string.overlay_app_dialog_configure_button_title, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton) {
        		Intent intent = new Intent(HRVAlertActivity.this, OverlayManagerServiceConfigurationActivity.class);
        		// If the configuration activity is already in the task, the activities above it
        		// are cleared and it is brought to the front instead of being stacked again.
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		HRVAlertActivity.this.startActivity(intent);
        	}
        })
        .setNegativeButton(R.string.overlay_app_dialog_hide_button_title, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton) {
        		HRVAlertActivity.this.dismiss();
        	}
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel( DialogInterface dialog ) {
        		HRVAlertActivity.this.dismiss();
        	}
        })
        .create();
		
		// A touch outside the dialog does not cancel it. The back key still cancels it, which
		// reaches onCancel and therefore dismiss.
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.show();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Dismissing here keeps the dialog from outliving the visible activity, and onStart
		// creates a fresh dialog next time.
		this.dialog.dismiss();
	}
	
	private void dismiss()
	{
        final Intent intent = new Intent(ACTION_DISMISSED);
        // Restricting the broadcast to this app's package means only its own receivers get
        // ACTION_DISMISSED.
        intent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(intent);
		// Finishing comes after the broadcast, so the alert disappears once the app has been
		// notified.
		finish();
	}
}
