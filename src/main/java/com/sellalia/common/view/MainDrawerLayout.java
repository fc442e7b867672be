/*
 * A DrawerLayout that intercepts touches only below a set top offset and gives up a gesture once
 * it moves vertically beyond the touch slop, leaving those gestures to its children.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MainDrawerLayout extends DrawerLayout {

	public MainDrawerLayout(Context context) {
		super(context);

		init(context);
	}

	public MainDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public MainDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	// method(s)

	private void init(final Context context) {
		final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);

		touchSlop = viewConfiguration.getScaledTouchSlop();
	}

	public void setTopTouchOffset(int topOffset) {
		topTouchOffset = topOffset;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				currentGestureIgnored = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// Once the vertical distance from the down point exceeds the slop, the gesture
				// stays ignored until the next ACTION_DOWN resets the flag.
				if (!currentGestureIgnored &&
						Math.abs(event.getY() - downY) > touchSlop) {
					currentGestureIgnored = true;
				}
				break;
		}

		// The super call comes last, so the drawer only sees events that passed both checks.
		// Example: with offset 100, a touch at y 80 is never intercepted.
		return event.getY() >= topTouchOffset
				&& !currentGestureIgnored
				&& super.onInterceptTouchEvent(event);
	}

	private float downY;
	private int touchSlop, topTouchOffset;
	private boolean currentGestureIgnored;

}
