package com.dornelia.util;

import android.graphics.Color;

public final class MathUtils
{
	private MathUtils()
	{
		; // Prevent instantiation.
	}
	
	/**
	 * Clamped linear interpolation: start until timeSinceStart is positive, target once it reaches
	 * duration. Example: 10 to 20 over 4, at time 1, gives 12.5.
	 */
	public static float lerp(float start, float target, float duration, float timeSinceStart)
	{
		float value = start;
		
		if (timeSinceStart > 0 && timeSinceStart < duration)
		{
			float range = target - start;
			float percent = timeSinceStart / duration;
			value = start + (range * percent);
		}
		else if (timeSinceStart >= duration)
		{
			value = target;
		}
		
		return value;
	}
	
	public static float lerp(int start, int target, float duration, float timeSinceStart)
	{
		return lerp((float)start, (float)target, duration, timeSinceStart);
	}
	
	/**
	 * percentage runs 0 to 1; channels truncate, so 0 to 255 at 0.5 gives 127.
	 */
	public static int lerpColor(int colorStart, int colorTarget, float percentage)
	{
        int r_s = Color.red(colorStart);
        int g_s = Color.green(colorStart);
        int b_s = Color.blue(colorStart);
        int a_s = Color.alpha(colorStart);

        int r_t = Color.red(colorTarget);
        int g_t = Color.green(colorTarget);
        int b_t = Color.blue(colorTarget);
        int a_t = Color.alpha(colorTarget);

        r_s = (int)lerp(r_s, r_t, 1.0f, percentage);
        g_s = (int)lerp(g_s, g_t, 1.0f, percentage);
        b_s = (int)lerp(b_s, b_t, 1.0f, percentage);
        a_s = (int)lerp(a_s, a_t, 1.0f, percentage);
        
        return Color.argb(a_s, r_s, g_s, b_s);
	}
}
