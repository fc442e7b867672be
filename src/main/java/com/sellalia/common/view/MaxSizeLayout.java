/*
 * A FrameLayout that turns a fixed width or height in its layout params into a maximum: the params
 * are rewritten to WRAP_CONTENT and the sizes are kept as caps applied while measuring.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaxSizeLayout extends FrameLayout {

	public MaxSizeLayout(@NonNull Context context) {
		super(context);
	}

	public MaxSizeLayout(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxSizeLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// methods

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if (params != null) {
			// Changes the passed params object, so setting the same object again sees WRAP_CONTENT
			// and keeps the earlier caps.
			if (params.width > 0) {
				maxWidth = params.width;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			if (params.height > 0) {
				maxHeight = params.height;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		super.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(
			getMaxMeasureSpec(widthMeasureSpec, maxWidth),
			getMaxMeasureSpec(heightMeasureSpec, maxHeight)
		);
	}

	private int maxWidth;
	private int maxHeight;

	private int getMaxMeasureSpec(int measureSpec, int max) {
		final int available = MeasureSpec.getSize(measureSpec);

		// Only specs that are not EXACTLY are capped, as AT_MOST; an available size of 0 is also
		// replaced. Example: AT_MOST 900 with max 600 becomes AT_MOST 600, while EXACTLY 900
		// stays.
		return MeasureSpec.getMode(measureSpec) != MeasureSpec.EXACTLY
				&& max > 0 && (available == 0 || available > max)
			? MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
			: measureSpec;
	}

}
