/*
 * Static linear interpolation helpers: lerp maps elapsed time within a duration onto the span from
 * start to target, and lerpColor applies it to each ARGB channel with duration 1, so its
 * percentage acts as elapsed time.
 */
package com.dornelia.util;

import android.graphics.Color;

public final class MathUtils
{
	private MathUtils()
	{
		; // Prevent instantiation.
	}
	
	public static float lerp(float start, float target, float duration, float timeSinceStart)
	{
		float value = start;
		
		// Time at or below zero gives start and time at or past duration gives target; e.g. start
		// 10, target 20, duration 4, time 1 gives 12.5.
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
	
	public static int lerpColor(int colorStart, int colorTarget, float percentage)
	{
        int redStart = Color.red(colorStart);
        int greenStart = Color.green(colorStart);
        int blueStart = Color.blue(colorStart);
        int alphaStart = Color.alpha(colorStart);

        int redTarget = Color.red(colorTarget);
        int greenTarget = Color.green(colorTarget);
        int blueTarget = Color.blue(colorTarget);
        int alphaTarget = Color.alpha(colorTarget);

        // The cast truncates, so red 0 to 255 at 0.5 gives 127.5, then 127.
        redStart = (int)lerp(redStart, redTarget, 1.0f, percentage);
        greenStart = (int)lerp(greenStart, greenTarget, 1.0f, percentage);
        blueStart = (int)lerp(blueStart, blueTarget, 1.0f, percentage);
        alphaStart = (int)lerp(alphaStart, alphaTarget, 1.0f, percentage);
        
        return Color.argb(alphaStart, redStart, greenStart, blueStart);
	}
}
