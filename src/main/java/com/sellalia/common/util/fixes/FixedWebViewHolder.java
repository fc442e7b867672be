package com.sellalia.common.util.fixes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** A simple layout holding a WebView as its first child that ignores animations started on it */
public class FixedWebViewHolder extends FrameLayout {

	public FixedWebViewHolder(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedWebViewHolder(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Animations started on the holder are dropped, so calling this never animates the holder.
	 */
	@Override
	public void startAnimation(Animation animation) {
	}

	@NonNull
	public WebView getWebView() {
		// The first child must be a WebView. Otherwise the cast throws.
		return (WebView) getChildAt(0);
	}
}
