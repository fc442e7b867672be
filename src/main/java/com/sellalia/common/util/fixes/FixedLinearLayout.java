/*
 * Linear layout that resolves background resource ids through DrawableLoader and provides window
 * insets to listeners. Each dispatch stores a copy of the incoming insets, runs the normal
 * linear-layout dispatch and returns its result, then passes the stored copy to the listeners. A
 * newly added listener is called straight away with the stored copy, which is null until insets
 * have arrived once.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;

public class FixedLinearLayout extends LinearLayout implements SplashSideDrawerActivity.WindowInsetsProvider {

	/**
	 * Allocated on the first accepted add; null means no listeners, which dispatch and remove
	 * handle.
	 */
	private ArrayList<SplashSideDrawerActivity.WindowInsetsListener> insetsListeners;
	private WindowInsets windowInsets;

	public FixedLinearLayout(Context context) {
		super(context);
	}

	public FixedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// With id zero, DrawableLoader returns null and the background is removed.
		super.setBackgroundDrawable(DrawableLoader.loadDrawable(getContext(), resid));
	}

	/*
	 * Keeps a copy of the last insets and passes them on to the registered listeners
	 */
	@Override
	@TargetApi(20)
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
		// The copy is taken before the children see the insets.
		windowInsets = new WindowInsets(insets);
		WindowInsets returnInsets = super.dispatchApplyWindowInsets(insets);
		if (!Utils.isEmptyCollection(insetsListeners)) {
			for (SplashSideDrawerActivity.WindowInsetsListener insetsListener : insetsListeners) {
				insetsListener.onApplyInsets(windowInsets);
			}
		}
		return returnInsets;
	}

	@Override
	public final void addInsetsListener(SplashSideDrawerActivity.WindowInsetsListener insetsListener) {
		// Only API 21 and above register listeners; null or a duplicate is skipped, so no listener
		// gets a second immediate call.
		if (insetsListener != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			if (insetsListeners == null) {
				insetsListeners = new ArrayList<>();
			}
			if (!insetsListeners.contains(insetsListener)) {
				insetsListeners.add(insetsListener);
				insetsListener.onApplyInsets(windowInsets);
			}
		}
	}

	@Override
	public final void removeInsetsListener(SplashSideDrawerActivity.WindowInsetsListener insetsListener) {
		if (insetsListener != null && insetsListeners != null) {
			insetsListeners.remove(insetsListener);
		}
	}
}
