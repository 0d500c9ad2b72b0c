/*
 * Stand-in for the Unity player (Unity, the host engine, is not rebuilt here).
 * UnitySendMessage logs each message that a plug-in sends to a game object and keeps the list,
 * so a run shows e.g. "Client Connect <handle>".
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {

	private static final String TAG = "Unity";

	/** Every message sent so far, as "gameObject method message". */
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	private UnityPlayer() {
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + " " + methodName + " " + message;
		sentMessages.add(line);
		Log.i(TAG, line);
		System.out.println("UnitySendMessage: " + line);
	}
}
