/*
 * Image view that sizes its wrap_content side from the drawable's aspect ratio. This applies only
 * when adjust-view-bounds is on and the scale type is FIT_CENTER, FIT_START or FIT_END, unless
 * that check is switched off. Each setter that affects the choice recomputes a cached state: the
 * scale type and skip flag give fitScaleType, which, together with adjustViewBounds and the layout
 * params, picks width-driven, height-driven or no fitting. onMeasure reads only that cached state.
 */
package com.sellalia.common.util.fixes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class FixedImageView extends AppCompatImageView {

	private static final int FIT_NONE = 0;
	private static final int FIT_WIDTH = 1;
	private static final int FIT_HEIGHT = 2;

	private boolean adjustViewBounds;
	private boolean fitScaleType;
	/**
	 * One of the FIT_ constants; FIT_WIDTH means the width is fixed and the height follows,
	 * FIT_HEIGHT the reverse.
	 */
	private int state;
	private boolean skipFitScaleTypeRequirement;

	public FixedImageView(@NonNull Context context) {
		super(context);
		// Re-derives the cached flags after construction, so they match the scale type in effect.
		updateScaleType(getScaleType());
	}

	public FixedImageView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		updateScaleType(getScaleType());
	}

	public FixedImageView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		updateScaleType(getScaleType());
	}

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		super.setAdjustViewBounds(adjustViewBounds);
		this.adjustViewBounds = adjustViewBounds;
		updateState();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		updateState();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
		updateScaleType(scaleType);
	}

	private void updateScaleType(ScaleType scaleType) {
		fitScaleType = skipFitScaleTypeRequirement || scaleType == ScaleType.FIT_CENTER || scaleType == ScaleType.FIT_END || scaleType == ScaleType.FIT_START;
		updateState();
	}

	private void updateState() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Layout params can be null before they are set; setLayoutParams re-runs this check once
		// they are.
		if (!adjustViewBounds || !fitScaleType || params == null) {
			state = FIT_NONE;
		} else if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			state = FIT_WIDTH;
		} else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			state = FIT_HEIGHT;
		} else {
			state = FIT_NONE;
		}
	}

	/*
	 * Sizes the wrap_content side from the drawable's aspect ratio, capped by the max width/height
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		boolean choose = state != FIT_NONE && drawable != null;
		if (!choose) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		// Drawables such as colours report -1 here, so no ratio exists and normal measuring is
		// used.
		if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (state == FIT_WIDTH) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// The ratio applies to the content area: width 300 with 10 px side padding and a
			// 200x100 drawable gives 280*100/200 = 140, plus the top and bottom padding. The spec
			// size is used whatever its mode.
			int height = (((width - getPaddingLeft() - getPaddingRight()) * intrinsicHeight) / intrinsicWidth)
					+ getPaddingTop() + getPaddingBottom();

			int maxHeight = getMaxHeight();
			// A max height of zero or less means no cap.
			if (maxHeight > 0 && height > maxHeight) {
				height = maxHeight;
			}
			setMeasuredDimension(width, height);
		} else if (state == FIT_HEIGHT) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int width = (((height - getPaddingTop() - getPaddingBottom()) * intrinsicWidth) / intrinsicHeight)
					+ getPaddingLeft() + getPaddingRight();

			int maxWidth = getMaxWidth();
			if (maxWidth > 0 && width > maxWidth) {
				width = maxWidth;
			}
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Lets any scale type qualify for fitting; the current scale type is re-checked at once.
	 */
	public void ignoreFitScaleTypeRequirement(boolean ignore) {
		skipFitScaleTypeRequirement = ignore;
		updateScaleType(getScaleType());
	}
}
