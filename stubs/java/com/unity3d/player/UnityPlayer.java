/*
 * Stand-in for the Unity player (Unity, the host engine, is not rebuilt here).
 * UnitySendMessage logs and prints each message that a plug-in sends to a game object, so a run
 * shows e.g. "Client Connect <handle>".
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {

	private static final String TAG = "Unity";

	private UnityPlayer() {
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		Log.i(TAG, line);
		System.out.println("UnitySendMessage: " + line);
	}
}
