/*
 * Routes settings-screen requests for legal pages and for contact-us to whatever display mode the
 * theme values in CatalogAppState.catalogInstance select. LegalPage resolves its tracker name and
 * title text from application resources once, when the enum is first used, and fromSlug maps a
 * slug string back to a constant. openLegalPage reads the page's mode and then opens a browser, an
 * embedded LegalPageFragment or a native HtmlPageFragment, dropping to the next option when one
 * fails. contactUs shows ContactUsFragment when Zendesk is configured and otherwise composes a
 * feedback email. Both entry points do nothing when the activity is not alive.
 */
package com.sellalia.common.catalog.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.fragments.ContactUsFragment;
import com.sellalia.common.catalog.fragments.HtmlPageFragment;
import com.sellalia.common.catalog.fragments.LegalPageFragment;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;
import com.sellalia.common.util.ZendeskFeedback;

public class SettingsWorker {

    private static final Class<?> logTag = SettingsWorker.class;

    /**
     * Each constant carries a slug, a URL string resource, tracker and title string resources and
     * a raw content resource; AD_CHOICES passes 0 for all four ids, which the constructor treats
     * as absent.
     */
    public enum LegalPage {
        FAQ("faq", R.string.settings_faq_url, R.string.tracker_name_faq, R.string.settings_item_faq_title, R.raw.faq),
        TERMS_OF_USE("terms", R.string.settings_terms_of_use_url, R.string.tracker_name_terms, R.string.settings_item_terms_title, R.raw.terms_of_use),
        PRIVACY_POLICY("privacy", R.string.settings_privacy_policy_url, R.string.tracker_name_privacy, R.string.settings_item_privacy_title, R.raw.privacy_policy),
        AD_CHOICES("ad-choices", 0, 0, 0, 0),
        SUBSCRIPTION_TERMS("plus-terms", R.string.settings_subscription_terms_url, R.string.tracker_name_subscription_terms, R.string.settings_item_subscription_terms_title, R.raw.subscription_terms);

        public final String slug;
        public final int urlResId;
        public final String trackerName;
        public final String title;
        public final int rawResId;

        LegalPage(String slug, @StringRes int urlResId, @StringRes int trackerResId, @StringRes int titleResId, @RawRes int rawResId) {
            Resources res = BaseApplication.getAppResources();
            this.slug = slug;
            this.urlResId = urlResId;
            // Ids of 0 or less leave trackerName and title null, so AD_CHOICES has neither. The
            // strings are read once, when the enum is initialized, so application resources must
            // already be available the first time LegalPage is touched.
            this.trackerName = (trackerResId > 0) ? res.getString(trackerResId) : null;
            this.title = (titleResId > 0) ? res.getString(titleResId) : null;
            this.rawResId = rawResId;
        }

        @Nullable
        public static LegalPage fromSlug(String slug) {
            // Null or empty input returns null rather than matching a constant.
            if (TextUtils.isEmpty(slug)) {
                return null;
            }
            for (LegalPage pageType : values()) {
                // Matching ignores case, so "FAQ" or "Faq" both resolve to FAQ; a slug that
                // matches nothing falls through and returns null.
                if (pageType.slug.equalsIgnoreCase(slug)) {
                    return pageType;
                }
            }
            return null;
        }
    }

    /**
     * Displays the specified legal page in the way the theme configures for it.
     * @param page The {@link com.sellalia.common.catalog.activity.SettingsWorker.LegalPage} to display
     * @param mainActivity the main activity
     */
    public static void openLegalPage(LegalPage page, @NonNull MainActivity mainActivity) {
        // A null page or a dead activity returns silently, with no logging or tracking.
        if ((page == null) || !Utils.isActivityAlive(mainActivity)) {
            return;
        }

        // AD_CHOICES and the default branch leave this at 0, so they always reach the disabled
        // case below and return.
        int planViewMode = 0; // 0 means the page is disabled
        switch (page) {
            case FAQ:
                planViewMode = CatalogAppState.catalogInstance.faqPageMode;
                break;
            case PRIVACY_POLICY:
                planViewMode = CatalogAppState.catalogInstance.privacyPolicyPageMode;
                break;
            case TERMS_OF_USE:
                planViewMode = CatalogAppState.catalogInstance.termsOfUsePageMode;
                break;
            case SUBSCRIPTION_TERMS:
                planViewMode = CatalogAppState.catalogInstance.subscriptionTermsPageMode;
                break;
            case AD_CHOICES:
                Logger.error(logTag, "Ad choices requested but not implemented");
                break;
            default:
                Logger.error(logTag, "Cannot display unrecognized legal page: " + page.name());
                break;
        }

        // Mode 1 breaks to the native fragment at the end; modes outside 0 to 3 return without
        // showing anything.
        switch (planViewMode) {
            case 0: // feature disabled
                Logger.error(logTag, "Legal page " + page.name() + " cannot be shown - disabled by theme");
                return;
            case 1: // native content, shown below
                break;
            case 2: // open via system default browser
                // An empty URL string skips the browser and falls through into case 3, so the page
                // is tried in the embedded fragment instead.
                if (!TextUtils.isEmpty(BaseApplication.getAppResources().getString(page.urlResId))) {
                    try {
                        Uri webpage = Uri.parse(Utils.getApiUrl(page.urlResId));
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        mainActivity.startActivity(intent);
                        AnalyticsTracker.sendEvent("Settings", page.trackerName);
                        return;
                    } catch (Exception ex) {
                        ThemedDialogBuilder.create(mainActivity)
                                .setDescription(R.string.settings_dialog_terms_fail)
                                .addSecondaryButton(android.R.string.ok, "ok").show((LifecycleActivity) mainActivity);
                        Logger.error(logTag, BaseApplication.getAppResources().getString(R.string.settings_dialog_terms_fail));
                        AnalyticsTracker.sendEvent("Settings", "Terms_services_error", "unable to link " + page.trackerName + ": " + ex.getMessage());
                        return;
                    }
                }
                Logger.error(logTag, "Unable to open legal page " + page.name() + " via browser, URL not defined");
                // falls through to the embedded fragment
            case 3: { // embedded web page via our own fragment
                LegalPageFragment webFragment = new LegalPageFragment();
                // When loading fails, the break leads to the native HtmlPageFragment below. For
                // example, a mode 2 page with an empty URL whose embedded load also fails ends up
                // as native content.
                if (webFragment.loadLegalPage(page)) {
                    mainActivity.replaceFragment(webFragment);
                    AnalyticsTracker.sendEvent("Settings", page.trackerName);
                    return;
                }
                Logger.error(logTag, "Unable to open legal page " + page.name() + " in embedded fragment");
                break;
            }
            default:
                return;
        }

        // native content via our own fragment
        HtmlPageFragment htmlFragment = new HtmlPageFragment();
        // The two color resources set the page's text and background colors.
        htmlFragment.loadLegalPage(page, R.color.settings_item_title_text, R.color.settings_background);
        mainActivity.replaceFragment(htmlFragment);
        // Unlike the browser and embedded paths, which send the trackerName, this path sends a
        // "legal" event carrying the slug.
        AnalyticsTracker.sendEvent("Settings", "legal", page.slug);
    }

    /**
     * Opens the contact us functionality as defined in the theme file
     *
     * @param activity the main activity
     */
    public static void contactUs(@NonNull MainActivity activity) {
        // Delegates with tracking enabled.
        contactUs(activity, false);
    }

    /**
     * skipTracking only suppresses the event on the ContactUsFragment path; the email path always
     * sends its Contact_us event.
     */
    public static void contactUs(@NonNull MainActivity activity, boolean skipTracking) {
        if (Utils.isActivityAlive(activity)) {
            // Mode 1 without Zendesk configured breaks out to the email path, as does mode 2; mode
            // 0 and unrecognized values return without contacting anyone.
            switch (CatalogAppState.catalogInstance.contactUsMode) {
                case 0: // feature disabled
                    Logger.error(logTag, "Contact us failed - app feature disabled");
                    return;
                case 1: // native contact form via our own fragment, falls back to email
                    if (ZendeskFeedback.isConfigured()) {
                        activity.replaceFragment(new ContactUsFragment());
                        if (!skipTracking) {
                            AnalyticsTracker.sendEvent("Settings", "Contact_us");
                        }
                        return;
                    }
                    Logger.error(logTag, "Zendesk not configured for this app");
                    break;
                case 2: // open device email client targeted at customer service
                    break;
                default:
                    Logger.error(logTag, "Unrecognized theme value for contact us");
                    return;
            }
            String subject = BaseApplication.getAppResources().getString(R.string.customer_service_email_subject);
            String appVersion = Utils.getAppVersion(activity);
            // The body resource is formatted with three arguments in this order: device model,
            // Android release and app version, so its placeholders must match that order.
            String emailBody = String.format(BaseApplication.getAppResources().getString(R.string.customer_service_email_body), Build.MODEL, Build.VERSION.RELEASE, appVersion);
            Utils.sendFeedbackEmail(activity, BaseApplication.getAppResources().getString(R.string.customer_service_email), subject, emailBody);
            AnalyticsTracker.sendEvent("Settings", "Contact_us");
        }
    }

}
