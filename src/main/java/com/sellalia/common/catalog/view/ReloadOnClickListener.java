/*
 * Hides an error view and reloads a WebView when that error view is clicked. The constructor
 * registers the listener on the error view itself, so creating the object is enough to wire it up.
 */
package com.sellalia.common.catalog.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.sellalia.common.view.image.AnimationImageView;

/**
 * This listener reloads the {@link WebView} when the error view is clicked.
 */

public class ReloadOnClickListener implements View.OnClickListener {

	protected final WebView webView;
	protected final AnimationImageView imageView;
	protected final View errorView;

	public ReloadOnClickListener(@NonNull WebView webView, AnimationImageView imageView, View errorView) {

		this.webView = webView;
		this.imageView = imageView;

		// A null errorView is accepted; the listener is then never registered, so onClick is never
		// called through it.
		if (errorView != null) {
			errorView.setOnClickListener(this);
		}

		this.errorView = errorView;
	}

	@Override
	public void onClick(View view) {

		// The check compares identity, so only clicks on the registered error view trigger a
		// reload.
		if (view == errorView) {
			errorView.setVisibility(View.GONE);
			webView.reload();
		}
	}
}
