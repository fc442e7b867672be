/*
 * Lets a caller react to real on-screen draws, and nothing is reported while the view or its
 * window is hidden.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draw view that signals each time `onDraw` is called while it is shown.
 */
public class OnDrawView extends View {

	private OnDrawListener listener;

	public OnDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public OnDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnDrawView(Context context) {
		super(context);
	}

	public void setOnDrawListener(OnDrawListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// isShown covers the view and its ancestors, and getWindowVisibility covers the window
		// itself.
		if (listener != null && isShown() && getWindowVisibility() == VISIBLE) {
			// The listener runs before the default drawing.
			listener.onDrawn();
		}
		super.onDraw(canvas);
	}

	public interface OnDrawListener {

		public void onDrawn();
	}
}
