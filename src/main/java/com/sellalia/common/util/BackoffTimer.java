/*
 * Runs a task on the main thread after delays taken from a growing schedule. Each scheduleNext
 * posts the task once with the current attempt's delay and then advances, staying on the last
 * delay once it is reached. cancel removes a pending post and restarts from the first delay. The
 * default constructor builds a schedule from 0 up to 15 seconds, and the constructor with an
 * unused byte builds one from 5 seconds up to 30 minutes.
 */
package com.sellalia.common.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class BackoffTimer {
	
	/**
	 * Multipliers scaled by a base in buildIntervals, not delays used directly.
	 */
	private static final int[] DEFAULT_BACKOFF_MS = new int[] { 1, 2, 4, 6, 10, 15 };
	
	/**
	 * Index into intervals for the next scheduleNext. It is public, so callers can read or change
	 * it.
	 */
	public int attempt = 0;

	private final int[] intervals;
	public final Handler handler;
	private final Runnable task;

	

	// Builds a growing list of delays that ends with max
	@NonNull
	private static int[] buildIntervals(int min, int max) {

		final int[] result;

		if (min <= 0 && max <= 0) {
			result = new int[] { 0 };
		} else {
			int base = 0, start = 0, offset = 1;
			final int length = DEFAULT_BACKOFF_MS.length;

			// Without a minimum, base is max divided by the last multiplier and slot 0 stays 0;
			// for example, max 15000 gives base 1000 and {0, 1000, 2000, 4000, 6000, 10000,
			// 15000}.
			if (min <= 0) {
				base = Math.max(max / DEFAULT_BACKOFF_MS[length - 1], 1);
				start = 2;
			} else {
				// With a minimum, base is min itself; for example, (5000, 1800000) gives 5000 up
				// to 75000, then doublings from 150000 to 1200000, then 1800000.
				base = min;
				start = 1;
				offset = 0;
			}

			for (int i = 0; i < length; i++) if (DEFAULT_BACKOFF_MS[i] * base < max) start++;

			int prev = DEFAULT_BACKOFF_MS[length - 1] * base;

			if (start > length) {
				// When every scaled multiplier is below max, each doubling of the last one that
				// stays below max adds one more slot.
				int diff = prev * 2;

				while (diff < max) {
					diff *= 2;
					start++;
				}
			}

			result = new int[start];
			start -= 1;

			final int l = Math.min(start, length);

			for (int i = 0; i < l; i++) result[i + offset] = DEFAULT_BACKOFF_MS[i] * base;
			for (int i = length; i < start; i++) { result[i + offset] = prev *= 2; }

			// The last slot is always max.
			result[result.length - 1] = max;
		}


		return result;
	}

	

	public BackoffTimer(@NonNull Runnable task) {
		this(task, buildIntervals(0, DEFAULT_BACKOFF_MS[DEFAULT_BACKOFF_MS.length - 1] * 1000));
	}

	public BackoffTimer(@NonNull Runnable task, byte dummy) {
		this(task, buildIntervals(5 * 1000, 30 * 60 * 1000));
	}


	private BackoffTimer(@NonNull Runnable task, @NonNull int... backoffSchedule) {
		if (backoffSchedule.length == 0) Logger.warn(BackoffTimer.class, "No incremental backoff interval specified");

		this.task = task;
		this.intervals = backoffSchedule;

		handler = new Handler(Looper.getMainLooper());
	}


	public final void scheduleNext() {
		// A second call before the task runs queues another post of it.
		handler.postDelayed(task, intervals[attempt]);

		// Stops at the last index, so later calls repeat the longest delay.
		if (attempt < intervals.length - 1) attempt++;
	}

	// Drops a pending run and starts the next schedule from the first delay.
	public final void cancel() {
		handler.removeCallbacks(task);
		attempt = 0;
	}

}
