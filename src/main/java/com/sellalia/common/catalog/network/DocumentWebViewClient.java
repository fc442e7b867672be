/*
 * Routes links tapped inside a document WebView by scheme. Mail links open a customer-service
 * email; PDF, phone and ordinary links go to other apps through intents; file links that name a
 * known legal page load back into the document viewer. It extends the animated client, so loading
 * and error display still behave as they do there. The Activity used to start intents is held
 * weakly and checked for liveness before each launch, and if it is gone the link is silently
 * dropped.
 */
package com.sellalia.common.catalog.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.DocumentHtmlViewer;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

import java.lang.ref.WeakReference;

/**
 * Custom WebViewClient if displaying documents.
 * In particular intercepts links to make them open in the app or native browser.
 */
public final class DocumentWebViewClient extends AnimatedWebViewClient {

    private final DocumentHtmlViewer documentViewer;
    /**
     * Weak so a long-lived WebView client does not keep a finished Activity in memory; get() may
     * return null after that.
     */
    private final WeakReference<Activity> activityRef;

    public DocumentWebViewClient(AnimationImageView animationView, View errorView, @NonNull Activity activity, @NonNull DocumentHtmlViewer documentViewer) {
        super(animationView, errorView);
        this.documentViewer = documentViewer;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final boolean handleUrl(@NonNull WebView view, Uri url) {
        // intercept links
        boolean toOverride = false;
        // A null or empty link returns false, letting the WebView handle it. Every non-empty link
        // ends up returning true even when no action was taken, such as a file link matching no
        // legal page or a dead Activity.
        String link = url != null ? url.toString() : null;
        if (!TextUtils.isEmpty(link)) {
            Logger.debug(getClass(), "Hyperlink inside webview is: " + link);

            DocumentHtmlViewer.Protocol protocol = DocumentHtmlViewer.Protocol.fromUrl(link);
            try {
                Activity activity = activityRef.get();
                switch (protocol) {
                    case MAIL:
                    {
                        if (ContentHelper.isActivityAlive(activity)) {
                            // The link's own address is not used; any mail link opens the same
                            // customer-service email.
                            ContentHelper.sendCustomerServiceEmail(activity);
                        }
                    }
                    break;
                    case PDF:
                    {
                        if (ContentHelper.isActivityAlive(activity)) {
                            // Every occurrence of "file:" in the link becomes "http:", so a
                            // local-looking PDF link is opened as the same path over http by
                            // whichever app handles that URL.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link.replace("file:", "http:"))));
                        }
                    }
                    break;
                    case TEL:
                    {
                        if (ContentHelper.isActivityAlive(activity)) {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            activity.startActivity(new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(link)));
                        }
                    }
                    break;
                    case DEFAULT:
                    {
                        if (ContentHelper.isActivityAlive(activity)) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link)));
                        }
                    }
                    break;
                    case FILE:
                    {
                        /*
                        Parsing through the array-ed path options rather than using Uri.getQueryParameter.
                        This allows extending the options, at the expense of additional checking.
                        */
                        SettingsWorker.LegalPage page = null;
                        String[] legalOptions = null;
                        try {
                            legalOptions = view.getContext().getResources().getStringArray(R.array.document_deep_link_items);
                        } catch (Resources.NotFoundException e) {
                            Logger.error(getClass(), "NotFoundException in getting value from array document_deep_link_items: " + e.getMessage());
                        }
                        if (legalOptions != null) {
                            for (String param : legalOptions) {
                                // Only the link is lowercased, so entries must be lowercase to
                                // match. The first entry found anywhere in the link wins, so array
                                // order decides between overlapping entries.
                                if (link.toLowerCase().contains(param)) {
                                    page = SettingsWorker.LegalPage.fromSlug(param);
                                    break;
                                }
                            }
                        }
                        if (page != null) {
                            // load inside view
                            documentViewer.loadLegalPage(page);
                            toOverride = true;
                        }
                    }
                }
            } catch (ActivityNotFoundException e) {
                // Thrown by startActivity when no installed app accepts the intent; the link is
                // still reported as handled.
                Logger.error(getClass(), "ActivityNotFoundException in processing links inside webview: " + e.getMessage());
            }
            // every non-empty link is handled here
            toOverride = true;
        }
        return toOverride;
    }
}
