package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.sellalia.common.util.Logger;

/**
 * A dialog frame whose content is shifted by its translation and, if it's taller than the parent,
 * centered vertically.
 */
public class DialogFrame extends FrameLayout {

	private int translateX;
	private int translateY;
	private int offsetX;
	private int offsetY;
	private ViewGroup parent;

	public DialogFrame(@NonNull Context context) {
		super(context);
	}

	public DialogFrame(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogFrame(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Sets a parent view, to which touch events should be propagated and checked for parent's {@link ViewGroup#onInterceptTouchEvent(MotionEvent)}.
	 * This prevents triggering some events inside the hierarchy of a scrollable parent view when an overlaying view is being clicked.
	 * 
	 * @param parentView view hierarchy from which the overlaying view has been clicked.
	 */
	public void setParentView(ViewGroup parentView) {
		this.parent = parentView;
	}

	@Override
	public float getTranslationX() {
		return translateX;
	}

	@Override
	public void setTranslationX(float translationX) {
		// Kept as whole pixels and applied in drawing, invalidation and touch dispatch rather than
		// through the view's own transform, so the view is redrawn here. Fractions are truncated.
		this.translateX = (int) translationX;
		invalidate();
	}

	@Override
	public float getTranslationY() {
		return translateY;
	}

	@Override
	public void setTranslationY(float translationY) {
		this.translateY = (int) translationY;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {

		int widthMode = MeasureSpec.getMode(widthSpec);
		// Padding is added to the offered size so the content keeps the full offer. For example,
		// 300 px offered with 10 px padding each side becomes 320.
		int widthSize = MeasureSpec.getSize(widthSpec) + getPaddingLeft() + getPaddingRight();
		widthSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);

		int heightMode = MeasureSpec.getMode(heightSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);
		heightSpec = MeasureSpec.makeMeasureSpec(getPaddingTop() + heightSize + getPaddingBottom(), heightMode);

		super.onMeasure(widthSpec, heightSpec);

		offsetX = 0;
		// Never positive. Content taller than the offer is moved up by half the overflow. For
		// example, 800 offered and 1000 measured gives -100.
		offsetY = Math.min((heightSize - getMeasuredHeight()) / 2, 0);
	}

	@Override
	protected void dispatchDraw(@NonNull Canvas canvas) {

		int x = offsetX + translateX;
		int y = offsetY + translateY;

		boolean needTranslation = x != 0 || y != 0;

		if (needTranslation) {
			// Undone after drawing, so later drawing on the same canvas is not shifted.
			canvas.translate(x, y);
		}

		super.dispatchDraw(canvas);

		if (needTranslation) {
			canvas.translate(-x, -y);
		}
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, @NonNull Rect dirty) {

		int x = offsetX + translateX;
		int y = offsetY + translateY;

		if (x != 0 || y != 0) {
			// Shifted by the same amount as drawing, so the invalidated area covers where the
			// child actually appears.
			dirty.offset(x, y);
		}

		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override 
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		boolean handled = false;
		
		int x = offsetX + translateX;
		int y = offsetY + translateY;

		boolean needTranslation = x != 0 || y != 0;

		if (needTranslation) {
			// Moves the coordinates into content space. They are restored before returning, so the
			// caller's event is unchanged.
			ev.offsetLocation(-x, -y);
		}
		
		if (parent != null) {
			// If the parent claims the event, the children never see it.
			handled = parent.onInterceptTouchEvent(ev);
		}
		
		if (!handled) {
			try {
				// Exceptions are logged and swallowed, and the event then counts as unhandled.
				handled = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				Logger.error(getClass(), "Error dispatching touch event", e);
			}
		}

		if (needTranslation) {
			ev.offsetLocation(x, y);
		}

		return handled;
	}
}
