package com.sellalia.common.catalog.view;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.contentlist.renderers.ArticleBodyRenderer;
import com.sellalia.common.catalog.network.DocumentWebViewClient;
import com.sellalia.common.catalog.network.api.LegalPageApi;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

/**
 * Helper for displaying legal HTML documents in a web view.
 */
public final class DocumentHtmlViewer extends ReloadOnClickListener implements View.OnClickListener,
        LegalPageApi.LegalTextListener {
    private int textColorRes = android.R.color.black;
    private int backgroundColorRes = android.R.color.white;

    /* The current legal document to display. */
    public SettingsWorker.LegalPage legalPage;

    /**
     * These are URL schemes recognised in links inside legal documents.
     */
    public enum Protocol {
        MAIL("mailto"),
        TEL("tel"),
        FILE("file"),
        PDF("pdf"),
        DEFAULT("default");

        public final String scheme;

        private Protocol(String scheme) {
            this.scheme = scheme;
        }

        @NonNull
        public static Protocol fromUrl(String url) {
            Protocol protocol = DEFAULT;

            if (!TextUtils.isEmpty(url)) {
                url = url.toLowerCase();

                for (Protocol p : values()) {
                    if (url.startsWith(p.scheme)) {
                        protocol = url.endsWith(PDF.scheme) ? PDF : p;
                        break;
                    }
                }
            }
            return protocol;
        }
    }

    /**
     * Creates a new legal document viewer.
     * @param webView to use for the document
     * @param imageView to use for showing a loading animation
     * @param errorView to enable reloading on click
     * @param activity passed to the web view client
     * @param legalPage specifying which document to show initially
     */
    public DocumentHtmlViewer(@NonNull WebView webView, AnimationImageView imageView,
            View errorView, @NonNull Activity activity, @NonNull SettingsWorker.LegalPage legalPage) {
        super(webView, imageView, errorView);
        this.legalPage = legalPage;

        // The client gets the loading and error views so it can switch them as pages load or fail.
        webView.setWebViewClient(new DocumentWebViewClient(imageView, errorView, activity, this));
    }

    /**
     * Loads contents for given legal document page to the owned view.
     * @param legalPage specifying which document to load
     */
    public final void loadLegalPage(SettingsWorker.LegalPage legalPage) {
        // The image view is optional, so each use is null-checked.
        if (imageView != null) {
            imageView.showAnimation(true);
        }

        // The page is stored before fetching so that a retry from the error view reloads the same
        // page.
        this.legalPage = legalPage;
        new LegalPageApi(this).fetchLegalText(legalPage);
    }

    @Override
    public final void onText(final String text) {
        // An empty body is handled as a load error, not shown as a blank page.
        if (!TextUtils.isEmpty(text)) {
            // WebView calls are posted rather than made directly inside the listener callback.
            ContentHelper.post(new Runnable() {
                @Override
                public final void run() {
                    // The text color is baked into the HTML here, so setColors only affects text
                    // on the next load.
                    String content = ArticleBodyRenderer.wrapInHtml(text, textColorRes, backgroundColorRes);
                    webView.getSettings().setDefaultFontSize(24);
                    // The asset base URL lets relative references in the HTML resolve to bundled
                    // assets.
                    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
                }
            });
        }
        else {
            onError("Empty response");
        }
    }

    @Override
    public final void onError(String cause) {
        Logger.error(getClass(), "Legal document loading error: " + cause);

        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                // On API 18 and above, clearView is deprecated, so about:blank is loaded to empty
                // the view instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.loadUrl("about:blank");
                }
                else {
                    webView.clearView();
                }
                if (imageView != null) {
                    imageView.showAnimation(false);
                }
                if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Handles click events. If the error view is clicked, retries loading content.
     * @param v view that was clicked
     */
    @Override
    public final void onClick(View v) {
        // Only clicks on the error view retry; any other view is ignored.
        if (v == errorView) {
            errorView.setVisibility(View.GONE);
            loadLegalPage(legalPage);
        }
    }

    public final void setColors(@ColorRes int textColor, @ColorRes int backgroundColor) {
        this.textColorRes = textColor;
        this.backgroundColorRes = backgroundColor;
        // Only the background is applied immediately; the text color waits for the next loaded
        // document.
        webView.setBackgroundColor(ContextCompat.getColor(BaseApplication.getInstance(), backgroundColor));
    }
}
