/*
 * Ties a WebView's page lifecycle to an optional loading animation and an optional error view.
 * Page start shows the animation, page finish hides it, and a load error hides it and reveals the
 * error view. Both link-interception callbacks funnel into handleUrl, which subclasses override;
 * returning false here lets the WebView load every link itself.
 */
package com.sellalia.common.catalog.network;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellalia.common.view.image.AnimationImageView;

public class AnimatedWebViewClient extends WebViewClient {

    /**
     * Either view may be null; every use below checks first, so the client also works with no
     * animation or no error view.
     */
    private final AnimationImageView animationView;
    private final View errorView;

    public AnimatedWebViewClient(AnimationImageView animationView, View errorView) {
        this.animationView = animationView;
        this.errorView = errorView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // animate
        if (animationView != null) {
            animationView.showAnimation(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // stop animation
        if (animationView != null) {
            animationView.showAnimation(false);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // error state
        showErrorState();
    }

    @TargetApi(24)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // error state
        if (request.isForMainFrame()) {
            showErrorState();
        }
    }

    /**
     * Nothing in this class hides the error view again, so once shown it stays visible across
     * later page loads unless other code resets it.
     */
    private void showErrorState() {
        if (animationView != null) {
            animationView.showAnimation(false);
        }

        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, Uri.parse(url));
    }


    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, @NonNull WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
    }

    /**
     * Shared hook for both shouldOverrideUrlLoading variants: true stops the WebView from loading
     * the URL, false lets it proceed.
     */
    protected boolean handleUrl(WebView view, Uri url) {
        return false;
    }
}
