/*
 * Ties a WebView to its host's lifecycle: it pauses when it stops being top content or on a
 * configuration change, resumes when it becomes top content, and on detach marks itself dead and
 * unloads its page. The other activity callbacks do nothing.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;

public class WebViewLifecycleListener extends WebView implements ActivityContent.LifecycleCallbacks, ActivityLifecycleListener2 {
	/**
	 * Starts true and is set false only by release; isAlive lets callers tell whether the view has
	 * been released.
	 */
	private boolean alive = true;

	public WebViewLifecycleListener(Context aContext) {
		super(aContext);
	}

	public WebViewLifecycleListener(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	public WebViewLifecycleListener(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
		super(aContext, aAttrs, aDefStyleAttr);
	}

	public void release() {
		alive = false;
		// Below API level 18 clearView blanks the view; from 18 on, loading about:blank empties it
		// instead.
		if (Build.VERSION.SDK_INT < 18) {
			clearView();
		} else {
			loadUrl("about:blank");
		}
	}

	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setTopContent(boolean aTopContent) {
		if (aTopContent == false) {
			// These are the WebView's own onPause and onResume, which pause or resume the page's
			// processing.
			onPause();
		} else {
			onResume();
		}
	}

	@Override
	public void onDetach() {
		release();
	}

	@Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
		// A paused view is resumed only by a later setTopContent(true).
		onPause();
	}

	@Override
	@Nullable
	public Object onRetainNonConfigurationInstance(Activity activity, Object aConfigInstance) {
		// Returning null retains nothing across the configuration change.
		return null;
	}

	@Override
	public void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {
	}

	@Override
	public void onCreate(Activity aActivity, Fragment aFragment, Bundle aSavedInstanceState) {

	}

	@Override
	public void onRestart(Activity aActivity, Fragment aFragment) {

	}

	@Override
	public void onStart(Activity aActivity, Fragment aFragment) {
	}

	@Override
	public void onResume(Activity aActivity, Fragment aFragment) {

	}

	@Override
	public void onPause(Activity aActivity, Fragment aFragment) {

	}

	@Override
	public void onStop(Activity aActivity, Fragment aFragment) {

	}

	@Override
	public void onDestroy(Activity aActivity, Fragment aFragment) {
	}
}
