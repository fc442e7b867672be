/*
 * Shows a dark overlay that counts down the hours, minutes and seconds left until a given start
 * date, with each digit in its own text view from the livestream_countdown layout. startCountdown
 * stores the date and listener and posts a runnable on the main looper. The runnable redraws the
 * digits and posts itself again until the time runs out, then calls the listener once. The shared
 * running flag lets pause, resume and detaching stop or restart the ticks, and onLayout rescales
 * the digit text whenever the view's width changes.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.util.Utils;

import java.util.Date;

public class ContentStartCountdownView extends LinearLayout {

	/**
	 * Reference width in dp at which the digits use the unscaled livestream_number_font_size
	 * dimension.
	 */
	private static final float DEFAULT_WIDTH = 320.0f;

	public interface CountdownFinishedListener {
		void onCountdownFinished();
	}

	/**
	 * Runs on the handler's looper; each run either reschedules itself or finishes the countdown,
	 * so at most one tick chain is expected to be pending.
	 */
	private final Runnable countdown = new Runnable() {
		@Override
		public void run() {

			// A tick still queued after pause or detach does nothing and does not reschedule,
			// which ends the chain.
			if (running) {
				// Example: 3,723,500 ms left gives 3723 whole seconds, split into 1 hour, 2
				// minutes and 3 seconds.
				long msUntilStart = livestreamDate.getTime() - Utils.getCurrentDate().getTime();

				if (msUntilStart > 0) {
					int secondsUntilStart = (int) (msUntilStart / 1000);
					int hours = secondsUntilStart / 3600;
					secondsUntilStart -= hours * 3600;
					int minutes = secondsUntilStart / 60;
					secondsUntilStart -= minutes * 60;
					int seconds = secondsUntilStart;

					setCounter(hours, minutes, seconds);

					// The next run is timed for when the displayed second changes; with 3,723,500
					// ms left it runs 500 ms later, and an exact second boundary gives a delay of
					// 0.
					long msUntilNextSecond = msUntilStart % 1000;
					handler.postDelayed(countdown, msUntilNextSecond);

				} else {
					// Cleared before notifying so a later startCountdown can post a new chain.
					running = false;
					listener.onCountdownFinished();
				}
			}
		}
	};
	private CountdownFinishedListener listener;
	private TextView hoursLeft;
	private TextView hoursRight;
	private TextView minutesLeft;
	private TextView minutesRight;
	private TextView secondsLeft;
	private TextView secondsRight;
	private Date livestreamDate;
	private Handler handler;
	private float currentWidth;
	private boolean running;

	public ContentStartCountdownView(Context context) {
		super(context);
		init(context);
	}

	public ContentStartCountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ContentStartCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.livestream_countdown, this);

		setBackgroundResource(R.color.dark_thumbnail_overlay);
		setGravity(Gravity.CENTER);

		hoursLeft = (TextView) view.findViewById(R.id.hoursLeft);
		hoursRight = (TextView) view.findViewById(R.id.hoursRight);
		minutesLeft = (TextView) view.findViewById(R.id.minutesLeft);
		minutesRight = (TextView) view.findViewById(R.id.minutesRight);
		secondsLeft = (TextView) view.findViewById(R.id.secondsLeft);
		secondsRight = (TextView) view.findViewById(R.id.secondsRight);

		running = false;
	}

	/**
	 * Splits each value into tens and units; 7 minutes shows 0 and 7, while hours above 99 put all
	 * leading digits in the left view, so 123 shows 12 and 3.
	 */
	private void setCounter(int hours, int minutes, int seconds) {
		int hoursLeftValue = hours / 10;
		int hoursRightValue = hours - (hoursLeftValue * 10);
		int minutesLeftValue = minutes / 10;
		int minutesRightValue = minutes - (minutesLeftValue * 10);
		int secondsLeftValue = seconds / 10;
		int secondsRightValue = seconds - (secondsLeftValue * 10);

		hoursLeft.setText(Integer.toString(hoursLeftValue));
		hoursRight.setText(Integer.toString(hoursRightValue));
		minutesLeft.setText(Integer.toString(minutesLeftValue));
		minutesRight.setText(Integer.toString(minutesRightValue));
		secondsLeft.setText(Integer.toString(secondsLeftValue));
		secondsRight.setText(Integer.toString(secondsRightValue));
	}

	/**
	 * Each call replaces the date and listener, but a new tick is posted only when none is
	 * running, so repeated calls never double the update rate.
	 */
	public void startCountdown(Date livestreamDate, CountdownFinishedListener listener) {
		this.livestreamDate = livestreamDate;
		this.listener = listener;
		if (this.handler == null) this.handler = new Handler(Looper.getMainLooper());

		if (!running) {
			running = true;
			handler.post(countdown);
		}
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(countdown);
	}

	/**
	 * Removing pending callbacks first keeps a single tick chain even when resume is called while
	 * already running.
	 */
	public void resume() {
		running = true;
		handler.removeCallbacks(countdown);
		handler.post(countdown);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending callbacks are left queued; the running check makes them return without
		// rescheduling.
		running = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		float width = getWidth();

		// Text sizes are recalculated only when the width actually changes, not on every layout
		// pass.
		if (width != currentWidth) {
			currentWidth = width;
			float screenWidthDp = width / getResources().getDisplayMetrics().density;
			float textSize = getResources().getDimension(R.dimen.livestream_number_font_size);
			// Example: 1080 px at density 3 is 360 dp; a 48 px dimension becomes 48 / 320 × 360 =
			// 54 px, and dividing by a scaled density of 3 gives 18, which setTextSize takes in
			// sp.
			float scaledTextSize = textSize / DEFAULT_WIDTH * screenWidthDp;
			float screenTextSize = scaledTextSize / getResources().getDisplayMetrics().scaledDensity;

			hoursLeft.setTextSize(screenTextSize);
			hoursRight.setTextSize(screenTextSize);
			minutesLeft.setTextSize(screenTextSize);
			minutesRight.setTextSize(screenTextSize);
			secondsLeft.setTextSize(screenTextSize);
			secondsRight.setTextSize(screenTextSize);
		}
	}
}
