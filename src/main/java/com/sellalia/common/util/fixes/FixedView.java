/*
 * Plain view that loads background resource ids through DrawableLoader; its constructors and
 * setBackgroundDrawable just forward to View.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class FixedView extends View {

	public FixedView(Context context) {
		super(context);
	}

	public FixedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Goes to the superclass setter directly, skipping this class's override; a zero id yields
		// null and so no background.
		super.setBackgroundDrawable(DrawableLoader.loadDrawable(getContext(), resid));
	}
}
