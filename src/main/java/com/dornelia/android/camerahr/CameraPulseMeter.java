/*
 * Measures pulse through the camera: connecting adds a FrameLayout preview to a ViewManager,
 * starts an HRProcessor on it, and forwards each RR value as a PACKET_TYPE_IBI packet with the
 * latest quality percent. State moves to STATE_CONNECTING, reported at once, then to
 * STATE_CONNECTED when a handler message is handled, and back to STATE_DISCONNECTED on disconnect
 * or close. Shared fields change under the object's lock, and callbacks run outside it. disconnect
 * keeps the context, view manager, layout params and callback so the no-argument connect can
 * restart, while close clears them.
 */
package com.dornelia.android.camerahr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dornelia.bfb.android.PulseMeter;
import com.dornelia.bfb.android.PulseMeterCallback;

import qualavia.com.hrlib.HRCallback;
import qualavia.com.hrlib.HRProcessor;

/**
 * Pulse meter fed by HRProcessor through a camera preview.
 */
public class CameraPulseMeter implements PulseMeter {
	
	private static final String TAG = CameraPulseMeter.class.getSimpleName();

	private final class ConcreteHRCallback implements HRCallback {
		/**
		 * Starts at 0 and holds the last quality reported, so packets sent before any quality
		 * update carry 0.
		 */
		private int signalQualityPercent = 0;
		
		@Override
		public void onRRupdate(long timestamp, double RR) {
			// Drops updates from a processor that is no longer current. Disconnecting clears
			// hrProcessorCallback and reconnecting replaces it, so an old callback object no
			// longer matches.
			if (hrProcessorCallback != this)
				return;
			final PulseMeterCallback callbackLoc = callback;
			if (callbackLoc != null) {
				try {
					callbackLoc.onDataPacketReceived(CameraPulseMeter.this, PACKET_TYPE_IBI, RR, signalQualityPercent);
				} catch (Exception e) {
					Log.e(TAG, "Error invoking callback", e);
				}
			}
		}
		@Override
		public void onQualityUpdate(final int signalQualityPercent) {
			this.signalQualityPercent = signalQualityPercent;
		}
	}

	/**
	 * Volatile because getConnectionState reads it without taking the lock.
	 */
	private volatile int connectionState = STATE_DISCONNECTED;
	private HRProcessor hrProcessor;
	private volatile ConcreteHRCallback hrProcessorCallback;
	private PulseMeterCallback callback;
	private FrameLayout preview;
	private Handler callbackHandler;
	private Context context;
	private ViewManager viewManager;
	private LayoutParams layoutParams;

	public CameraPulseMeter() {
	}
	
	/**
	 * Closes any earlier session first. On success the callback gets STATE_CONNECTING right away,
	 * and STATE_CONNECTED follows later through the handler.
	 */
	public boolean connect(final Context context, final ViewManager viewManager, final LayoutParams layoutParams, final PulseMeterCallback callback) throws IllegalArgumentException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (viewManager == null) {
			throw new IllegalArgumentException("viewManager is null");
		}
		if (layoutParams == null) {
			throw new IllegalArgumentException("layoutParams is null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}
		// Ends any earlier session. If that session was connecting or connected, its callback gets
		// STATE_DISCONNECTED before the new session starts.
		close();
		final Integer connectionResult = doConnect(context, viewManager, layoutParams, callback);
		if (connectionResult == null) {
			return false;
		}
		try {
			callback.onConnectionStateChange(this, connectionResult);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
		return true;
	}
	
	private synchronized Integer doConnect(final Context context, final ViewManager viewManager, final LayoutParams layoutParams,
			final PulseMeterCallback callback) {
		// The no-argument Handler constructor binds to the calling thread's Looper, so connect
		// must run on a thread that has one. The completion message and the preview removal in
		// doDisconnect both run on that thread.
		this.callbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				CameraPulseMeter.this.onConnect();
			}
		};
		this.context = context;
		this.viewManager = viewManager;
		this.layoutParams = layoutParams;
		this.connectionState = STATE_CONNECTING;
		this.callback = callback;
		this.hrProcessorCallback = new ConcreteHRCallback();
		this.hrProcessor = new HRProcessor(this.context, hrProcessorCallback);

		this.preview = new FrameLayout(this.context);		
		this.viewManager.addView(this.preview, this.layoutParams);
		this.hrProcessor.Start(preview);
		// Completes the connection later on the handler's thread instead of blocking the caller.
		this.callbackHandler.sendEmptyMessage(1);
		// Always STATE_CONNECTING here, because every other writer of the state needs this same
		// lock.
		return this.connectionState;
	}

	@Override
	public void close() {
		doDisconnect(true);
	}

	private void onConnect() {
		final PulseMeterCallback callbackLoc;
		final int connectionStateLoc;
		synchronized (this) {
			// Reports STATE_CONNECTED only while the session is still connecting; otherwise the
			// state is left unchanged.
			if (this.connectionState != STATE_CONNECTING) {
				Log.e(TAG, "this.connectionState != STATE_CONNECTING");
				return;
			}
			connectionState = STATE_CONNECTED;
			callbackLoc = this.callback;
			connectionStateLoc = connectionState;
		}
		// Called outside the lock so the callback can call back into this object.
		try {
			callbackLoc.onConnectionStateChange(this, connectionStateLoc);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}
	
	@Override
	public boolean connect() {
		final PulseMeterCallback callbackLoc;
		final ViewManager viewManagerLoc;
		final Context contextLoc;
		final LayoutParams layoutParamsLoc;
		synchronized (this) {
			if (this.viewManager == null
					|| this.context == null 
					|| this.layoutParams == null) {
				return false;
			}
			if (this.connectionState == STATE_CONNECTED
					|| this.connectionState == STATE_CONNECTING) {
				return true;
			}
			callbackLoc = this.callback;
			viewManagerLoc = this.viewManager;
			contextLoc = this.context;
			layoutParamsLoc = this.layoutParams;
		}
		// The settings were copied to locals first because close clears the fields.
		close();
		final Integer connectionResult = doConnect(contextLoc, viewManagerLoc, layoutParamsLoc, callbackLoc);
		if (connectionResult == null) {
			return false;
		}
		try {
			callbackLoc.onConnectionStateChange(this, connectionResult);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
		return true;
	}
	
	@Override
	public void disconnect() {
		doDisconnect(false);
	}
	
	/**
	 * Both paths stop the processor, remove the preview and report STATE_DISCONNECTED. With close
	 * set, the stored settings and callback are also forgotten.
	 */
	private void doDisconnect(final boolean close) {
		final PulseMeterCallback callbackLoc;
		final int connectionStateLoc;
		synchronized (this) {
			if (hrProcessor != null) {
				hrProcessor.Stop();
				hrProcessor = null;
			}
			
			if (viewManager != null && preview != null) {
				final ViewManager viewManagerLoc = this.viewManager;
				final FrameLayout previewLoc = this.preview;
				final Runnable cleanupRoutine = new Runnable() {
					@Override
					public void run() {
						if (viewManagerLoc instanceof WindowManager) {
							((WindowManager) viewManagerLoc).removeViewImmediate(previewLoc);
						} else {
							viewManagerLoc.removeView(previewLoc);
						}
					}
				};
				// Removal is posted to the handler's thread, the one that added the preview. It
				// runs inline only when no handler exists.
				if (callbackHandler != null) {
					callbackHandler.post(cleanupRoutine);
				} else {
					cleanupRoutine.run();
				}
			}
			preview = null;
			
			if (callbackHandler != null) {
				// Drops a pending completion message so a late onConnect cannot report
				// STATE_CONNECTED.
				callbackHandler.removeMessages(1);
				callbackHandler = null;
			}
			
			hrProcessorCallback = null;
			
			// Taken before close clears the field, so the final report still reaches the callback
			// being closed.
			callbackLoc = this.callback;
			if (close) {
				this.context = null;
				this.viewManager = null;
				this.layoutParams = null;
				this.callback = null;
			}
			
			// The cleanup above still runs, but a session that is already disconnected gets no
			// second report, so repeated close or disconnect calls stay silent.
			if (connectionState == STATE_DISCONNECTED) {
				return;
			}
			connectionState = STATE_DISCONNECTED;
			connectionStateLoc = connectionState;
		}
		try {
			callbackLoc.onConnectionStateChange(this, connectionStateLoc);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking callback", e);
		}
	}	

	@Override
	public int getConnectionState() {
		return this.connectionState;
	}

	@Override
	public String getTag() {
		return "Camera";
	}
	
}
