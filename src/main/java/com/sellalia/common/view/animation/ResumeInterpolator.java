/*
 * Remaps a wrapped interpolator so that a shortened replay covers only the remaining part of the
 * original timeline.
 */
package com.sellalia.common.view.animation;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class ResumeInterpolator implements Interpolator {

	private final TimeInterpolator wrappedInterpolator;
	public float offset;
	public float scale;
	public final long duration;

	public ResumeInterpolator(long duration, TimeInterpolator interpolator) {
		this.duration = duration;
		this.wrappedInterpolator = interpolator != null ? interpolator : new LinearInterpolator();
	}
	
	/**
	 * Example: duration 400, position 100 gives offset 0.25 and scale 0.75 and returns 300, so
	 * input 0..1 maps to 0.25..1. A position at or past the duration returns 0 and pins the output
	 * at the value for 1.
	 */
	public long setPosition(long position) {
		long newDuration = 0;
		if (position >= duration) {
			offset = 1.0f;
			scale = 0.0f;
		}
		else {
			offset = (float)position / (float)duration;
			scale = 1.0f - offset;
			newDuration = duration - position;
		}
		return newDuration;
	}

	@Override
	public float getInterpolation(float input) {
		return wrappedInterpolator.getInterpolation(offset + (scale * input));
	}
	
}
