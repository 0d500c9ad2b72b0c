package com.dornelia.common.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Calls of newer API levels, each with its behaviour on older ones.
 */
public final class Compat {

	private Compat() {
	}

	/**
	 * @return Whether the app may draw over other apps; always true below API 23.
	 */
	public static boolean canDrawOverlays(Context context) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	/**
	 * Requests runtime permissions; does nothing below API 23, where they are granted at install.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	/**
	 * Opens the system screen that lets the user allow this app to draw over other apps.
	 */
	public static void requestOverlayPermission(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
		activity.startActivityForResult(intent, requestCode);
	}
}
