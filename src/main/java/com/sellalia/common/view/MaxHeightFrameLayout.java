package com.sellalia.common.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An extension of {@link android.widget.FrameLayout FrameLayout} meant to restrict the maximum
 * available height of its measurements.
 */
public class MaxHeightFrameLayout extends FrameLayout {

	public MaxHeightFrameLayout(@NonNull Context context) {
		super(context);
	}

	public MaxHeightFrameLayout(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxHeightFrameLayout(@NonNull Context context, AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public MaxHeightFrameLayout(@NonNull Context context, AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	// methods

	public void setMaxHeight(final int maxHeight) {
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A positive maxHeight below the offered size replaces the height spec with an EXACTLY
		// spec, so the frame then takes exactly maxHeight. Example: offered 800 with maxHeight 500
		// measures at 500; a maxHeight of 0, or one at least the offered size, leaves the spec
		// unchanged.
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		super.onMeasure(
				widthMeasureSpec,
				maxHeight > 0 && maxHeight < height
						? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
						: heightMeasureSpec);
	}

	/**
	 * 0 by default, meaning no cap.
	 */
	int maxHeight;

}
