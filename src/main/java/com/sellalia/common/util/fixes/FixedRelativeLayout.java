/*
 * Relative layout that routes background resource ids through DrawableLoader and hands the result
 * to setBackgroundDrawable; its other members pass straight to the superclass.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FixedRelativeLayout extends RelativeLayout {

	public FixedRelativeLayout(Context context) {
		super(context);
	}

	public FixedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// A zero id becomes a null drawable, which removes the background instead of resolving a
		// resource.
		super.setBackgroundDrawable(DrawableLoader.loadDrawable(getContext(), resid));
	}
}
