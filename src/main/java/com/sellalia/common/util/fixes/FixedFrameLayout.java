/*
 * Frame layout that loads background resource ids through DrawableLoader and acts as a
 * window-insets provider. When insets are dispatched to it, it copies them, runs the normal frame
 * dispatch, then hands the copy to each registered listener. A listener added later is called at
 * once with the latest copy, so registration and dispatch can come in either order. Before the
 * first dispatch that copy is null, and listeners must accept it.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;

public class FixedFrameLayout extends FrameLayout implements SplashSideDrawerActivity.WindowInsetsProvider {

	/**
	 * Created on the first accepted add and may stay null; dispatch and remove both handle null.
	 */
	private ArrayList<SplashSideDrawerActivity.WindowInsetsListener> insetsListeners;
	private WindowInsets windowInsets;

	public FixedFrameLayout(@NonNull Context context) {
		super(context);
	}

	public FixedFrameLayout(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		// A zero id gives a null drawable, so the background is cleared rather than looked up.
		super.setBackgroundDrawable(DrawableLoader.loadDrawable(getContext(), resid));
	}

	/*
	 * Keeps a copy of the last insets and passes them on to the registered listeners
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
		// The stored insets are a separate instance from the one passed down to the children.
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
		// Listeners are accepted only on API 21 and above; null, or a listener already in the
		// list, is ignored, so each listener gets at most one immediate callback per add.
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
