/*
 * Configures the application at startup. A static block clears the debug flag when the class
 * loads. onCreate seeds default notification feeds, fills and registers a CatalogAppState, and
 * sets up the framework with the splash screen before calling super.onCreate(). It then installs a
 * themed dialog factory and a default uncaught-exception handler. onAppInit maps each list item
 * type to a renderer, onPreCreate turns on two A/B tests, and getAnalyticsTrackerId names the
 * tracker's XML resource.
 */
package com.sellalia.breakapp;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.breakapps.breakdotcom.R;
import com.breakapps.breakdotcom.SplashScreen;
import com.sellalia.breakapp.activity.PushListener;
import com.sellalia.breakapp.prefs.PreferenceMigrator;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.contentlist.renderers.AdRenderer;
import com.sellalia.common.catalog.contentlist.renderers.ArticleBodyRenderer;
import com.sellalia.common.catalog.contentlist.renderers.AudioRenderer;
import com.sellalia.common.catalog.contentlist.renderers.ArticleHeaderRenderer;
import com.sellalia.common.catalog.contentlist.renderers.ArticleImageRenderer;
import com.sellalia.common.catalog.contentlist.renderers.ContentRenderer;
import com.sellalia.common.catalog.contentlist.renderers.GridRenderer;
import com.sellalia.common.catalog.contentlist.renderers.HeroImageRenderer;
import com.sellalia.common.catalog.contentlist.renderers.HeroRenderer;
import com.sellalia.common.catalog.contentlist.renderers.LinkPlugRenderer;
import com.sellalia.common.catalog.contentlist.renderers.MyStuffRenderer;
import com.sellalia.common.catalog.contentlist.renderers.NextContentRenderer;
import com.sellalia.common.catalog.contentlist.renderers.PlaylistContentRenderer;
import com.sellalia.common.catalog.contentlist.renderers.PollRenderer;
import com.sellalia.common.catalog.contentlist.renderers.SubscriptionRenderer;
import com.sellalia.common.catalog.contentlist.renderers.VideoRenderer;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;

public class Application extends BaseApplication {

    static {
        // Runs once when the class loads, so the flag is already false before onCreate or any
        // other instance code runs.
        Utils.debug = false;
    }

    @Override
    public void onCreate() {
        DebugPreferenceFragment.init();

        // Default notification feed subscriptions when none are stored yet
        if (PreferenceMigrator.getNotificationFeeds() == null) {
            Resources res = getResources();
            // Stores the two feed ids joined by a comma, so ids 12 and 34 give "12,34"; a stored
            // empty string is not null, so it is kept and not replaced by these defaults.
            String feeds = res.getString(R.string.notification_feed_id_featured) + "," + res.getString(R.string.notification_feed_id_galleries);
            PreferenceMigrator.setNotificationFeeds(feeds);
        }

        // Every flag is set on this new object before register() hands it on, and nothing in this
        // method changes it after registration.
        CatalogAppState appState = new CatalogAppState();

        appState.favoritesEnabled = true;
        appState.historyEnabled = true;
        appState.searchMenuEnabled = true;

        appState.autoPlaySettingEnabled = true;
        appState.socialLinksEnabled = true;
        appState.launchLocationAdEnabled = true;

        appState.privacyPolicyPageMode = 1;
        appState.termsOfUsePageMode = 1;
        appState.contactUsMode = 1;
        appState.cdpStyle = 1;

        appState.liveEnabled = true;
        appState.moatEnabled = true;
        appState.branchEnabled = true;
        appState.offlineEnabled = true;
        appState.castEnabled = true;
        appState.profileEnabled = true;
        // the app registers push feeds and a push listener; its notification settings need this
        appState.pushEnabled = true;

        appState.register();

        PushListener.class.getName();

        // initFramework and updateAppSkin both run before super.onCreate(), which comes after
        // state registration and the feed defaults.
        initFramework(SplashScreen.class);
        AnalyticsTracker.updateAppSkin();
        super.onCreate();

        // Every dialog from this factory uses the same button drawable for the default and
        // highlighted buttons; only the text colours differ.
        ThemedDialogBuilder.setFactory(new ThemedDialogBuilder.DialogFactory() {
            @Override
            @NonNull
            public final ThemedDialogBuilder create(@NonNull Context context, String title, String message) {
                return new ThemedDialogBuilder(context, title, message,
                        R.color.themed_dialog_btn_text_default, R.drawable.themed_dialog_btn,
                        R.color.themed_dialog_btn_text_highlight, R.drawable.themed_dialog_btn,
                        R.drawable.themed_dialog_background);
            }
        });

        // Log exceptions from ad worker threads instead of crashing; pass the rest on.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before it is replaced, so the new handler delegates to
        // it and not to itself.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(@NonNull Thread thread, Throwable ex) {
                // Matching is by name prefix: an uncaught error on a thread named "AdWorker-2" is
                // only logged and never reaches the previous handler.
                if (thread.getName().startsWith("AdWorker")) {
                    Logger.warn(Application.class, "AdWorker thread thrown an exception.", ex);
                }
                else if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
                else {
                    // With no earlier handler, the throwable is wrapped and thrown from inside the
                    // handler itself.
                    throw new RuntimeException("No default uncaught exception handler.", ex);
                }
            }
        });
    }

    @Override
    public final void onAppInit() {
        // This single instance is shared by the VIDEO, GALLERY, ARTICLE and PLACEHOLDER types,
        // while each other non-subscription type gets a new renderer.
        ContentRenderer defaultRenderer = new ContentRenderer();

        // Register item renderers.
        ContentListAdapter.ListItemType.VIDEO.setRenderer(defaultRenderer, false);
        ContentListAdapter.ListItemType.GALLERY.setRenderer(defaultRenderer, false);
        ContentListAdapter.ListItemType.ARTICLE.setRenderer(defaultRenderer, false);
        ContentListAdapter.ListItemType.PLAYLIST.setRenderer(new PlaylistContentRenderer(), false);
        ContentListAdapter.ListItemType.POLL.setRenderer(new PollRenderer(), false);
        ContentListAdapter.ListItemType.MY_STUFF.setRenderer(new MyStuffRenderer(), false);
        ContentListAdapter.ListItemType.HERO_IMAGE.setRenderer(new HeroImageRenderer(), false);
        ContentListAdapter.ListItemType.FEATURED_MODULE.setRenderer(new HeroRenderer(), false);
        ContentListAdapter.ListItemType.SINGLE_MODULE.setRenderer(new GridRenderer(), false);
        ContentListAdapter.ListItemType.LINK_PLUG.setRenderer(new LinkPlugRenderer(), false);
        ContentListAdapter.ListItemType.ARTICLE_HEADER.setRenderer(new ArticleHeaderRenderer(), false);
        // The second argument is true only for ARTICLE_HTML, ARTICLE_INLINE_AD, VIDEO_VIEW and AUDIO_VIEW.
        ContentListAdapter.ListItemType.ARTICLE_HTML.setRenderer(new ArticleBodyRenderer(), true);
        ContentListAdapter.ListItemType.ARTICLE_INLINE_AD.setRenderer(new AdRenderer(), true);
        ContentListAdapter.ListItemType.IMAGE_VIEW.setRenderer(new ArticleImageRenderer(), false);
        ContentListAdapter.ListItemType.NEXT_CONTENT.setRenderer(new NextContentRenderer(), false);
        ContentListAdapter.ListItemType.VIDEO_VIEW.setRenderer(new VideoRenderer(), true);
        ContentListAdapter.ListItemType.AUDIO_VIEW.setRenderer(new AudioRenderer(), true);
        ContentListAdapter.ListItemType.PLACEHOLDER.setRenderer(defaultRenderer, false);
        // One instance renders every row of the subscription screen.
        SubscriptionRenderer subscriptionRenderer = new SubscriptionRenderer();
        ContentListAdapter.ListItemType.SUBSCRIPTION_HEADER.setRenderer(subscriptionRenderer, false);
        ContentListAdapter.ListItemType.SUBSCRIPTION_OPTION.setRenderer(subscriptionRenderer, false);
        ContentListAdapter.ListItemType.SUBSCRIPTION_PRICE_RETRY.setRenderer(subscriptionRenderer, false);
        ContentListAdapter.ListItemType.SUBSCRIPTION_FOOTER.setRenderer(subscriptionRenderer, false);
    }

    @Override
    public final void onPreCreate() {
        // Both flags are set unconditionally each time this runs.
        TagManagerWorker.ABTest.FIRST_IMPRESSION_PREROLL.enabled = true;
        TagManagerWorker.ABTest.VERTICAL_GALLERY.enabled = true;
    }

    @Override
    public final int getAnalyticsTrackerId() {
        // Returns the resource ID of an XML file, not a tracking identifier string.
        return R.xml.global_tracker;
    }
}
