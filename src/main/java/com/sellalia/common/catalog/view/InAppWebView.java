package com.sellalia.common.catalog.view;

import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.sellalia.common.catalog.network.AnimatedWebViewClient;
import com.sellalia.common.view.image.AnimationImageView;

/**
 * Adds functionality on top of the base web view class for including built-in loading animations and an error view.
 */
public final class InAppWebView extends ReloadOnClickListener {
    /**
     * @param webView WebView instance
     * @param animationView View for loading animation
     * @param errorView View displayed in place of web contents on error
     */
    public InAppWebView(@NonNull WebView webView, AnimationImageView animationView, View errorView) {
        super(webView, animationView, errorView);
        // The client gets the same animation and error views as the superclass, so both follow
        // page loading.
        webView.setWebViewClient(new AnimatedWebViewClient(animationView, errorView));
    }

    /** Loads the specified URL in the web view.
     * @param url Target URL to load.
     */
    public final void loadUrl(String url) {
        // webView is the field inherited from ReloadOnClickListener.
        webView.loadUrl(url);
    }
}
