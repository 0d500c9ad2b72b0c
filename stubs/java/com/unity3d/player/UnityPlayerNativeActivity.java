/*
 * Stand-in for the Unity player's native activity (Unity, the host engine, is not rebuilt here).
 * A plain Activity with the ordinary lifecycle, so that the plug-in activities that extend it run.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
