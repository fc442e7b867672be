/*
 * A LinearLayout that reports each translation change to one listener and lets another listener
 * consume touch events before the children see them. Each listener is optional; with neither set
 * it behaves as a plain LinearLayout.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearDialogFrame extends LinearLayout {

	public LinearDialogFrame(final Context context) {
		super(context);
	}

	public LinearDialogFrame(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearDialogFrame(final Context context, final AttributeSet attrs,
							 final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setTouchInterceptListener(final OnTouchInterceptListener listener) {
		touchListener = listener;
	}

	public void setMatrixUpdateListener(final OnMatrixUpdateListener listener) {
		matrixListener = listener;
	}

	@Override
	public void setTranslationX(float translationX) {
		super.setTranslationX(translationX);

		// Only the X and Y translation setters notify the listener.
		if (matrixListener != null) {
			matrixListener.onMatrixUpdated(this);
		}
	}

	@Override
	public void setTranslationY(float translationY) {
		super.setTranslationY(translationY);

		if (matrixListener != null) {
			matrixListener.onMatrixUpdated(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A listener returning true consumes the event, so this layout and its children never
		// receive it.
		return (touchListener != null && touchListener.onInterceptTouchEvent(this, event)) ||
				super.dispatchTouchEvent(event);
	}

	private OnTouchInterceptListener touchListener;
	private OnMatrixUpdateListener matrixListener;

	public interface OnTouchInterceptListener {
		boolean onInterceptTouchEvent(final LinearDialogFrame view, final MotionEvent event);
	}

	public interface OnMatrixUpdateListener {
		void onMatrixUpdated(final View view);
	}
}
