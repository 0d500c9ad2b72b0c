package com.dornelia.bfb.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Helper class to communicate with the BFBLibControllerService instance.
 */
public class BFBLibControllerServiceClient implements ServiceConnection {
	private static final String	TAG	= BFBLibControllerServiceClient.class.getSimpleName();

	private BFBLibControllerService service;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if(service == null) {
			Log.w(TAG, "Service binder is null.");
		}
		else {
			// The cast assumes the binder comes from BFBLibControllerService's LocalBinder in this
			// process. Any other binder type throws ClassCastException here.
			this.service = ((BFBLibControllerService.LocalBinder)service).getService();

			if(this.service == null) {
				Log.w(TAG, "Service binder doesn't provide a service.");
			}
			else {
				Log.i(TAG, "Connected to service.");
			}
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.i(TAG, "Disconnected from service.");
		// Cleared so that getService returns null until the service connects again.
		this.service = null;
	}

	/**
	 * Retrieves the connected instance of the local service provider.
	 *
	 * @return Instance of the connected service or null if the service is not connected.
	 */
	protected BFBLibControllerService getService() {
		return this.service;
	}

	/**
	 * Creates a BFBLibControllerServiceClient and binds it to a local instance of BFBLibControllerService.
	 * @param context a Context that will allow the connected service to remain connected.
	 */
	public BFBLibControllerServiceClient(Context context) {
		Intent intent = new Intent(context, BFBLibControllerService.class);
		// Binding is asynchronous. getService stays null until onServiceConnected runs, even when
		// bindService returns true.
		if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
			Log.w(TAG, "Unable to connect to service.");
		}
	}
}
