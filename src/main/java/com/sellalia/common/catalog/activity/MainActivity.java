/*
 * Runs the catalog's main screen around the splash lifecycle. When the splash shows, it starts a
 * tracked session and can hold content back behind a launch location ad. When the splash hides, it
 * loads channels, binds the in-app billing service and shows any fragments queued while the splash
 * was up. Content items are routed by type to video, playlist, gallery or article fragments
 * through pushContentView. While the ad flow runs, pushContentView parks the view in
 * deferredContentView until restoreOrientation releases it. The options menu is rebuilt from the
 * menu mode of the drawer's fragment or the top fragment, and onActivityResult routes billing,
 * YouTube, Facebook and Twitter results. Flags shared across callbacks (touchInProgress,
 * deferFragmentSwitch, waitingForLocationPermission, loadingOverlayShown) connect input,
 * permission and splash events to tracking and to the ad flow.
 */
package com.sellalia.common.catalog.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.sidedrawer.FragmentRefresher;
import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.analytics.EasyTrackerWorker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.CatalogListAdapter;
import com.sellalia.common.catalog.contentlist.ContentListItemHandler;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.fragments.AdFragment;
import com.sellalia.common.catalog.fragments.BaseFragment;
import com.sellalia.common.catalog.fragments.BaseSettingsFragment;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.fragments.ContentListFragment;
import com.sellalia.common.catalog.fragments.DebugSettingsFragment;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.fragments.FeedFragment2;
import com.sellalia.common.catalog.fragments.GalleryFragment;
import com.sellalia.common.catalog.fragments.HtmlPageFragment;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.fragments.PlaylistFragment;
import com.sellalia.common.catalog.fragments.SearchFragment;
import com.sellalia.common.catalog.fragments.SettingsFragment;
import com.sellalia.common.catalog.fragments.SubscriptionFragment;
import com.sellalia.common.catalog.fragments.VerticalGalleryFragment;
import com.sellalia.common.catalog.fragments.VideoFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.models.ItemMetadata;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.network.feed.MenuButtonItem;
import com.sellalia.common.catalog.network.feed.NavigationItem;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.util.InAppBillingHelper;
import com.sellalia.common.catalog.view.NotificationHandler;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.media.cast.CastNotificationService;
import com.sellalia.common.media.cast.RemoteMediaPlayer;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.AdFrequencyLimiter;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.location.LocationManager;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.social.twitter.TwitterManager;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.tagmanager.TagTracker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.PermissionWorker;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.sellalia.common.view.DynamicContentViewWorker;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.image.AnimationImageView;
import com.doubleverify.dvsdk.DVSDK;
import com.doubleverify.dvsdk.LoggerMode;
import com.doubleverify.dvsdk.utils.LogsDispatcherImpl;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.twitter.sdk.android.core.m;

import io.branch.referral.Branch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity of the catalog: hosts the channel navigation, the content fragments, search, settings and the splash
 * handling, and dispatches activity results for billing and social logins.
 */
public abstract class MainActivity extends SplashSideDrawerActivity implements DialogInterface.OnDismissListener, LeanAdCallback, PageBuilder.ItemParser,
        PermissionWorker.PermissionResultListener, DynamicContentViewWorker.ContentViewListener, GlobalKeyDispatchDialog.GlobalKeyEventListener,
        ContainerHolder.ContainerAvailableListener {

    /** Set once the first session has started; tells cold launches from resumes. */
    private static boolean sStarted;
    /** Child controller that handles the navigation for main feed channels (top items). */
    public ChannelNavigator channelsController;
    /**
     * Built during field initialization through the overridable createDeepLinkController, so an
     * override of that method runs before the subclass constructor body. onNewIntent resets its
     * handled flag, onSplashShown hands it the intent, and the Branch callback hands it URIs.
     */
    @NonNull
    public final DeepLinkHandler deepLinkController = createDeepLinkController();
    /**
     * Holds the custom action bar views wired in onSplashFinished, plus the menu mode, search
     * item, search view and query that onPrepareOptionsMenu and showSearch read and write.
     */
    @NonNull
    public final ToolbarController actionBarController = new ToolbarController(this);
    /** Integer IDs of the user's favorites. */
    protected final HashSet<Integer> favoriteIds = new HashSet<>();
    /** Layout returned by {@link #getContentLayoutId()}. */
    protected int contentLayoutId;
    /** Whether the content loading overlay is shown. */
    boolean loadingOverlayShown;
    /**
     * Called by onDismiss only when the dismissed dialog is currentDialog, and cleared by
     * onDismiss afterwards in every case, so it serves a single dismissal.
     */
    @Nullable
    DialogInterface.OnDismissListener dismissListener;
    /**
     * Dismissed in onStop; onDismiss sets it back to null.
     */
    Dialog currentDialog;

    /**
     * True only while dispatchTouchEvent is running, so onPanelOpened and onPanelClosed can record
     * a drawer change made during a touch as a swipe; home-icon and back-key drawer changes are
     * tracked in their own handlers.
     */
    private boolean touchInProgress;
    /**
     * Set when the splash becomes visible with the launch location ad enabled; while true,
     * pushContentView stores its view in deferredContentView instead of showing it, until
     * restoreOrientation clears the flag.
     */
    private boolean deferFragmentSwitch;
    /**
     * True only between a location permission prompt that actually started and the first onGranted
     * or onDenied for that permission, so showLocationAdOrSkip runs once per prompt.
     */
    private boolean waitingForLocationPermission;
    /** Space reserved for the full width banner. */
    private View fullWidthBannerSpace;

    /**
     * Kept across calls so tablets reuse one SearchFragment; on phones showSearch drops it and
     * creates a new fragment each time.
     */
    private SearchFragment searchFragment;
    /** Content view pushed while fragment switches are deferred; pushed in {@link #restoreOrientation()}. */
    private ActivityContent deferredContentView;
    /** Fragments to be added to main view post splash. */
    private ActivityContent[] pendingFragments;

    @NonNull
    private final EasyTrackerWorker easyTracker;
    /**
     * When null, onSplashContentViewSet forwards nothing and onConfigurationChanged skips its
     * splash step.
     */
    @Nullable
    private final SplashContentListener splashListener;

    /**
     * @param splashListener may be null
     */
    public MainActivity(@NonNull EasyTrackerWorker easyTracker, @Nullable SplashContentListener splashListener) {
        super(false, R.layout.activity_main, false);
        this.easyTracker = easyTracker;
        this.splashListener = splashListener;
        // The tracker worker is added as a lifecycle listener of this activity; nothing else in
        // this class calls it.
        addLifecycleListener(easyTracker);
    }

    /** Create instance of {@link ChannelNavigator} to be used as child controller. */
    public ChannelListWorker createChannelsController() {
        // Only the tablet branch of onSplashFinished calls this; phones always get a
        // ChannelPagerController.
        return new ChannelListWorker(this);
    }

    /**
     * @return new {@link DeepLinkHandler} to be used in deep linking
     */
    @NonNull
    public DeepLinkHandler createDeepLinkController() {
        return new DeepLinkHandler(this);
    }

    /**
     * @return new {@link LoginDialog} to be used in login workflow
     */
    @NonNull
    public LoginDialog createLoginDialog(@NonNull MainActivity activity) {
        return new LoginDialog(activity);
    }

    /**
     * Create a list controller for the given list view, filled with the initial items and loading from the content source if any.
     */
    @NonNull
    public final ContentListItemHandler createListController(AdapterView<?> view, FeedSection feedSource,
            PageBuilder.Pageable<? extends Content> contentSource, List<? extends ContentListAdapter.ContentItem> initialItems,
            ContentListAdapter.Style style) {
        // The page size comes from the content source when it reports a positive value; a null
        // source or a size of 0 or less falls back to PageBuilder.getPageSize(). A source
        // reporting 25 pages by 25, one reporting 0 uses the global default.
        int sourcePageSize;
        if (contentSource != null) {
            sourcePageSize = contentSource.getPageSize();
        } else {
            sourcePageSize = 0;
        }
        int pageSize = sourcePageSize <= 0 ? PageBuilder.getPageSize() : sourcePageSize;
        ContentListItemHandler listController = new ContentListItemHandler(this, view, style, pageSize);
        // The feed section is stored on the adapter, where onContentItemClicked later reads it
        // back as listAdapter.feedSource.
        listController.getAdapter().feedSource = feedSource;
        if (initialItems != null) {
            // The adapter receives a new ArrayList built from the initial items, not the caller's
            // list itself.
            listController.getAdapter().setItems(new ArrayList(initialItems), true);
        }
        // A source is attached for paging; without one, loadData is called directly instead.
        if (contentSource != null) {
            listController.setSource(contentSource);
        } else {
            listController.loadData();
        }
        return listController;
    }

    public final void setRightOverlayVisible(boolean visible) {
        // The flag is stored even while the splash is up and the view is left untouched then;
        // onSplashVisibilityChanged(false) reapplies it once the splash hides, and onBackPressed
        // checks it before anything else.
        loadingOverlayShown = visible;
        if (!SplashActivityWorker.isSplashActive()) {
            View loadingOverlay = findViewById(R.id.content_loading_overlay);
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
                AnimationImageView loadingSpinner = (AnimationImageView) loadingOverlay.findViewById(R.id.loading);
                if (loadingSpinner != null) {
                    // The spinner animation starts and stops together with the overlay's
                    // visibility.
                    loadingSpinner.showAnimation(visible);
                }
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search action view expands only once onPrepareOptionsMenu has found a search item;
        // super is never called and true is returned either way, so the default search dialog is
        // not started.
        if (actionBarController.searchItem != null) {
            actionBarController.searchItem.expandActionView();
        }
        return true;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Cleared so the deep link controller treats the new intent as unhandled; setIntent makes
        // later getIntent calls, such as the Branch session start in onSplashReady, see the new
        // intent.
        deepLinkController.handled = false;
        setIntent(intent);
        // A search intent opens the search fragment at once with its query extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showSearch(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /** Push a content view; deferred while the launch location ad is pending. */
    @Override
    public final void pushContentView(@NonNull ActivityContent contentView) {
        // Only the latest deferred view is kept: a second push while deferring replaces the first,
        // and restoreOrientation pushes whichever view is left.
        if (deferFragmentSwitch) {
            deferredContentView = contentView;
        } else {
            Fragment fragment = getTopFragment();
            // With no fragment on top and the main drawer closed, setBillboardObscured(false) is
            // called before the push; with a VideoFragment on top its video frame is detached, and
            // onContentViewDismissed reattaches it.
            if (fragment == null) {
                if (!isMainDrawerOpen() && channelsController != null) {
                    channelsController.setBillboardObscured(false);
                }
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).detachVideoFrame();
            }
            super.pushContentView(contentView);
            // Nav icon and options menu are refreshed after the push because both depend on which
            // fragment is now on top.
            actionBarController.updateNavIcon();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public final void onSplashFinished() {
        // The custom action bar layout is inflated here and its icon, title, subtitle and badge
        // views are handed to actionBarController; the whole custom view sends its clicks to that
        // controller.
        ActionBar supportActionBar = actionBarController.activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ViewGroup customView = (ViewGroup) LayoutInflater.from(actionBarController.activity).inflate(R.layout.actionbar_title, null, false);
            customView.setOnClickListener(actionBarController);
            actionBarController.navIcon = (ImageView) customView.findViewById(R.id.icon);
            actionBarController.titleView = (TextView) customView.findViewById(R.id.title);
            actionBarController.subtitleView = (TextView) customView.findViewById(R.id.title_playlist);
            actionBarController.badgeView = (TextView) customView.findViewById(R.id.title_count);
            supportActionBar.setCustomView(customView);
        }
        getWindowManager().getDefaultDisplay();
        // Tablets set the drawer lock mode on side 5 from whether My Stuff has a page, set up the
        // right drawer and use the overridable channel controller. When drawerLockedClosed is true
        // the mode is set unconditionally; otherwise it changes only while that drawer is not
        // open.
        if (isTablet) {
            drawerLockedClosed = MyStuffFragment.hasPageEnabled();
            if (mainDrawer != null) {
                if (drawerLockedClosed) {
                    mainDrawer.setDrawerLockMode(5, 3);
                } else if (!mainDrawer.isDrawerOpen(5)) {
                    mainDrawer.setDrawerLockMode(5, 1);
                }
            }
            setupRightDrawer();
            channelsController = createChannelsController();
        } else {
            // phone uses pager style
            channelsController = new ChannelPagerController(this);
        }
        // Tracker holds this activity from here until onDestroy sets the reference back to null.
        Tracker.setActivityRef(this);
        fullWidthBannerSpace = findViewById(R.id.full_width_banner_space);
        // The cast manager keeps only a weak reference to this activity, so it does not keep the
        // activity alive, and gets a route callback that onStop later removes from the media
        // router.
        if (CastManager.isCastAvailable()) {
            CastManager castManager = CastManager.getInstance();
            castManager.activityRef = new WeakReference<>(this);
            castManager.mediaRouterCallback = new CastManager.RouteCallback(castManager);
        } else if (Logger.debug) {
            Logger.info(logTag, "Cast doesn't work either it is disabled by app or google service isn't installed");
        }
        TagManagerWorker.getInstance().addListener(this);
        // Double Verify starts only when downloads are enabled and the API key string resource is
        // non-empty; with ContentHelper.debug set, its logger is switched to debug mode first.
        if (AppFeatures.instance.downloadsEnabled) {
            final String doubleVerifyApiKey = getString(R.string.double_verify_api_key);
            if (!TextUtils.isEmpty(doubleVerifyApiKey)) {
                if (ContentHelper.debug) {
                    LogsDispatcherImpl.setLoggerMode(LoggerMode.DEBUG);
                }
                DVSDK.init(this, doubleVerifyApiKey);
                Logger.info(logTag, "Initializing Double Verify");
            } else {
                Logger.error(logTag, "Double verify feature enabled but missing API key");
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (splashListener != null) {
            splashWorker.getSplashView();
        }
        // A rotation while a video is on top is tracked as landscape or portrait; the drawer
        // offset is recomputed last because updateDrawerOffset depends on the orientation.
        if (getTopFragment() instanceof VideoFragment) {
            String orientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
            Tracker.trackLabeledAction("CDP", "rotate", orientation);
        }
        if (CastManager.isCastAvailable()) {
            CastManager castManager = CastManager.getInstance();
            if (castManager.miniController != null) {
                castManager.miniController.updateBackgroundForOrientation(newConfig);
            }
        }
        updateDrawerOffset();
    }

    @Override
    public void onStop() {
        // The open dialog is dismissed before the activity stops; onDismiss then clears
        // currentDialog and dismissListener.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        super.onStop();
        if (CastManager.isCastAvailable()) {
            CastManager castManager = CastManager.getInstance();
            // Below API 21 with a connected cast session, the cast notification service is started
            // and given the class name of the activity the cast manager refers to, if that
            // activity still exists.
            if (castManager.isConnected() && Build.VERSION.SDK_INT < 21) {
                Activity activity = castManager.activityRef.get();
                if (activity != null) {
                    Context context = BaseApplication.getInstance();
                    Intent serviceIntent = new Intent(context, CastNotificationService.class);
                    serviceIntent.putExtra("activityClassName", activity.getClass().getName());
                    context.startService(serviceIntent);
                }
            }
            // The route callback set up in onSplashFinished is removed from the media router here.
            if (castManager.mediaRouter != null && castManager.mediaRouterCallback != null) {
                castManager.mediaRouter.removeCallback(castManager.mediaRouterCallback);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only when the activity is finishing, and not merely being recreated, is the pending
        // channel refresh cleared, on a background thread.
        if (isFinishing()) {
            ContentHelper.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    ChannelNavigator.clearRefreshPending();
                }
            }, "ClearItemsCache");
        }
        super.onDestroy();
        // The channel controller may still be null if the splash never finished.
        if (channelsController != null) {
            channelsController.clearViews();
        }
        InAppBillingHelper iabHelper = InAppBillingHelper.getInstance();
        // Unbinds the billing service that was bound when the splash hid. connected is set to
        // false before the unbind, so a failing unbind still leaves the helper marked unbound, and
        // the next hidden splash binds it again.
        if (iabHelper.connected) {
            iabHelper.connected = false;
            try {
                iabHelper.context.unbindService(iabHelper.serviceConnection);
            } catch (Exception ex) {
                Logger.error(iabHelper.logTag, "Exception in unbindService" + ex.getMessage());
            }
            iabHelper.service = null;
        }
        // Undoes the TagManagerWorker listener and the Tracker activity reference set in
        // onSplashFinished.
        TagManagerWorker.getInstance().removeListener(this);
        Tracker.setActivityRef(null);
    }

    @Override
    public final void refreshContent() {
        super.refreshContent();
        // The nav icon update is handed to ContentHelper.post instead of running inline after
        // super.refreshContent.
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                actionBarController.updateNavIcon();
            }
        });
    }

    @Override
    public void onPanelOpened(View panel) {
        super.onPanelOpened(panel);
        if (channelsController != null) {
            // Opening the channel panel scrolls the channel list to the selected channel.
            channelsController.scrollToSelected();
        }
        // Recorded as a swipe only while a touch is being dispatched; the label comes from
        // AppPreferences.getFirstChannelsOpened().
        if (touchInProgress) {
            Tracker.trackLabeledAction("Channels", "OpenDrawer_Swipe", AppPreferences.getFirstChannelsOpened());
        }
        actionBarController.updateNavIcon();
    }

    @Override
    public void onPanelClosed(View panel) {
        super.onPanelClosed(panel);
        if (touchInProgress) {
            Tracker.trackLabeledAction("Channels", "CloseDrawer_Swipe", AppPreferences.getFirstChannelsOpened());
        }
        actionBarController.updateNavIcon();
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        super.onDrawerOpened(drawerView);
        // With no fragment on top the billboard is set as not obscured; an AdFragment on top has
        // its overlay paused while the drawer is open, and onDrawerClosed unpauses it.
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            if (channelsController != null) {
                channelsController.setBillboardObscured(false);
            }
        } else if (topFragment instanceof AdFragment) {
            ((AdFragment) topFragment).setOverlayPaused(true);
        }
        // When the drawer holds My Stuff, opening it tracks the current page, reloads each
        // non-null page type and tells the current page's adapter its data changed, so changes
        // made while the drawer was hidden appear.
        if (currentFragment instanceof MyStuffFragment) {
            MyStuffFragment myStuffFragment = (MyStuffFragment) currentFragment;
            myStuffFragment.trackCurrentPage();
            for (MyStuffFragment.PageType pageType : myStuffFragment.pageTypes) {
                if (pageType != null) {
                    myStuffFragment.loadPage(pageType);
                }
            }
            ContentListController listController = myStuffFragment.currentPageState().listAdapter;
            if (listController != null) {
                listController.getContentAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        // Read before super.onDrawerClosed; the billboard is obscured again only when nothing is
        // on top and no pendingFragment is waiting to be shown.
        Fragment topFragment = getTopFragment();
        if (topFragment == null
                && channelsController != null
                && pendingFragment == null) {
            channelsController.setBillboardObscured(true);
        }
        super.onDrawerClosed(drawerView);
        if (topFragment instanceof AdFragment) {
            ((AdFragment) topFragment).setOverlayPaused(false);
        }
    }

    @Override
    protected final void setupRightDrawer() {
        // Without a right drawer nothing is set up. With one, and with a My Stuff page enabled, an
        // existing My Stuff fragment just leaves edit mode; otherwise a new one is shown.
        if (hasRightDrawer()) {
            super.setupRightDrawer();
            if (MyStuffFragment.hasPageEnabled()) {
                if (currentFragment instanceof MyStuffFragment) {
                    ((MyStuffFragment) currentFragment).setEditMode(false);
                } else {
                    showFragment(new MyStuffFragment(), false, false);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // Titles come from the selected channel only on the channel screen, that is, with no
        // content views or a FeedFragment2 on top; a null channel gives an empty title.
        if (channelsController != null && (!hasContentViews() || getTopFragment() instanceof FeedFragment2)) {
            FeedSection section = channelsController.selectedChannel;
            setTitles(section != null ? section.title : "", null);
        }
        ToolbarController toolbar = actionBarController;
        Fragment menuFragment;
        boolean inDrawer;
        // The menu follows the drawer's fragment while the main drawer is open and the top content
        // fragment otherwise; a fragment that is not a BaseFragment gets mode 0, the main menu.
        if (toolbar.activity.isMainDrawerOpen()) {
            menuFragment = toolbar.activity.currentFragment;
            inDrawer = true;
        } else {
            menuFragment = toolbar.activity.getTopFragment();
            inDrawer = false;
        }
        toolbar.menuMode = menuFragment instanceof BaseFragment ? ((BaseFragment) menuFragment).getMenuMode(inDrawer) : 0;
        // menu.clear() runs first so each call rebuilds the menu from scratch; a mode missing from
        // the switch leaves it empty and skips every step that needs inflated items.
        menu.clear();
        boolean inflated = true;
        switch (toolbar.menuMode) {
            case 0:
                toolbar.inflateMenu(R.menu.main, menu);
                break;
            case 1:
                toolbar.inflateMenu(R.menu.settings, menu);
                break;
            case 2:
                toolbar.inflateMenu(R.menu.main, menu);
                break;
            case 3: {
                toolbar.inflateMenu(R.menu.gallery, menu);
                Fragment fragment = toolbar.activity.getTopFragment();
                if (fragment instanceof GalleryFragment) {
                    GalleryFragment galleryFragment = (GalleryFragment) fragment;
                    // The download item is hidden on the page after the last content item, where
                    // the current index equals the content count (10 items, index 10). It is also
                    // hidden on ads, on flagged items and when downloads are disabled.
                    if (galleryFragment.pager != null && galleryFragment.adapter != null
                            && (galleryFragment.pager.getCurrentItem() == galleryFragment.adapter.getContentCount()
                            || galleryFragment.isAd || galleryFragment.flagged || ContentHelper.isDownloadDisabled())) {
                        MenuItem downloadItem = menu.findItem(R.id.menu_download_image);
                        if (downloadItem != null) {
                            downloadItem.setVisible(false);
                        }
                    }
                }
                break;
            }
            case 4: {
                toolbar.inflateMenu(R.menu.cdp, menu);
                Fragment fragment = toolbar.activity.getTopFragment();
                if (fragment instanceof VideoFragment) {
                    ((VideoFragment) fragment).hideFavoriteMenu(menu);
                }
                break;
            }
            case 5:
                toolbar.inflateMenu(R.menu.article, menu);
                break;
            case 10:
                toolbar.inflateMenu(R.menu.my_stuff, menu);
                break;
            case 11:
                toolbar.inflateMenu(R.menu.my_stuff_edit_mode, menu);
                break;
            case 12:
                toolbar.inflateMenu(R.menu.premium_badge, menu);
                break;
            case 13:
                toolbar.inflateMenu(R.menu.gallery_vertical, menu);
                break;
            default:
                inflated = false;
                break;
        }
        if (inflated) {
            // Share is shown only when getCurrentShareUrl gives a non-empty URL; that URL and the
            // share title are kept on the toolbar for the share action.
            MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (shareItem != null) {
                toolbar.pendingText = toolbar.activity.getCurrentShareUrl();
                toolbar.pendingTitle = toolbar.activity.getCurrentShareTitle();
                shareItem.setVisible(!TextUtils.isEmpty(toolbar.pendingText));
            }
            toolbar.searchItem = menu.findItem(R.id.menu_search);
            if (toolbar.searchItem != null) {
                toolbar.searchView = (SearchView) MenuItemCompat.getActionView(toolbar.searchItem);
                if (toolbar.searchView != null) {
                    // With a stored query and the drawer open, only a tablet in mode 2 expands the
                    // view with that query and without focus; other modes leave it as it is. With
                    // no query or a closed drawer, the view is collapsed to an icon.
                    if (!TextUtils.isEmpty(toolbar.query) && toolbar.activity.isMainDrawerOpen()) {
                        if (toolbar.menuMode == 2 && toolbar.activity.isTablet) {
                            toolbar.searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            toolbar.searchView.setIconified(false);
                            toolbar.searchView.setQuery(toolbar.query, false);
                            toolbar.searchView.clearFocus();
                        }
                    } else {
                        toolbar.searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        toolbar.searchView.setIconified(true);
                    }
                    // The search view is bound to this activity's searchable info and to the
                    // toolbar's query and close listeners; a search item without an action view is
                    // hidden instead.
                    SearchManager searchManager = (SearchManager) toolbar.activity.getSystemService(Context.SEARCH_SERVICE);
                    toolbar.searchView.setSearchableInfo(searchManager.getSearchableInfo(toolbar.activity.getComponentName()));
                    toolbar.searchView.setOnQueryTextListener(toolbar.queryListener);
                    toolbar.searchView.setOnCloseListener(toolbar.searchCloseListener);
                } else {
                    toolbar.searchItem.setVisible(false);
                }
            }
            // The media route button gets the cast manager's route selector only when the button,
            // its action provider and the selector all exist.
            if (CastManager.isCastAvailable()) {
                CastManager castManager = CastManager.getInstance();
                MenuItem routeItem = menu.findItem(com.sellalia.common.R.id.media_route_menu_item);
                if (routeItem != null && castManager.routeSelector != null) {
                    MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(routeItem);
                    if (actionProvider != null) {
                        actionProvider.setRouteSelector(castManager.routeSelector);
                    }
                }
            }
            toolbar.updateNavIcon();
            // With ContentHelper.debug set, the test-flag item is forced visible.
            if (ContentHelper.debug) {
                MenuItem testItem = menu.findItem(R.id.menu_test_new_flag);
                if (testItem != null && !testItem.isVisible()) {
                    testItem.setVisible(true);
                }
            }
            // action views are scaled in one after another
            int size = menu.size();
            // Only items with action views count toward the delay, so the third animated view
            // starts at 2 × 70 = 140 ms, and each view grows over 100 ms.
            int animatedCount = 0;
            for (int i = 0; i < size; i++) {
                View actionView = menu.getItem(i).getActionView();
                if (actionView != null) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(actionView, "scaleY", 0.0F, 1.0F);
                    animator.setDuration(100L);
                    animator.setStartDelay(animatedCount * 70);
                    animator.start();
                    animatedCount++;
                }
            }
        }
        // Login visibility is applied after the switch for every mode: the item shows only without
        // an auth token, and a menu that lacks the item is left as it is.
        MenuItem loginItem = menu.findItem(R.id.menu_login);
        if (loginItem != null) {
            loginItem.setVisible(!LoginSession.hasAuthToken());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home taps are tracked from the side pane state before the toolbar handles the tap, so
        // the label tells whether the tap opens or closes the pane.
        if (item.getItemId() == android.R.id.home) {
            if (isSidePaneOpen()) {
                Tracker.trackLabeledAction("Channels", "CloseDrawer_HomeIcon", AppPreferences.getFirstChannelsOpened());
            } else {
                Tracker.trackLabeledAction("Channels", "OpenDrawer_HomeIcon", AppPreferences.getFirstChannelsOpened());
            }
        }
        return actionBarController.handleMenuItem(item);
    }

    /**
     * @return child layout to provide master layout with
     */
    @Override
    protected final int getContentLayoutId() {
        // This class only reads contentLayoutId and never assigns it.
        return contentLayoutId;
    }

    @Override
    public final void onSplashDismissed() {
        // The login dialog gets this activity as its callback, so a login calls onFinished, which
        // dismisses the splash, while dismissals reach the empty onResult.
        loginWithAuth(this);
    }

    /**
     * Show the login dialog and report the outcome to the callback.
     */
    public final void loginWithAuth(@NonNull final LeanAdCallback callback) {
        try {
            // Any countdown in a details fragment on top is cancelled before the dialog opens.
            hideChannelFragmentState();
            LoginDialog.createWithTitle(this, this, getString(R.string.login_title)).setListener(new LoginDialog.LoginListener() {
                @Override
                public final void onLoggedIn(String token) {
                    Logger.info(logTag, "UserAuthToken grabbed");
                    callback.onFinished();
                }

                @Override
                public final void onDismissed(boolean error) {
                    // The dialog passes false after a failed login and true when it closed
                    // without a result, as on a cancel.
                    if (!error) {
                        ContentHelper.showToast("Unable to login", Toast.LENGTH_LONG);
                    }
                    callback.onResult(true);
                }
            });
        } catch (Exception ex) {
            // Any exception while creating or showing the dialog ends in a toast and
            // onResult(false), unlike the true passed after a dismissal.
            ContentHelper.showToast("Unable to login", Toast.LENGTH_LONG);
            callback.onResult(false);
        }
    }

    @Override
    public final void onFinished() {
        dismissSplash();
    }

    @Override
    public final void onResult(boolean supported) {
        // not used
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 1337 carries the in-app billing purchase result and request code 0 rechecks
        // the YouTube API. Every other code goes to the Facebook and Twitter handlers and then to
        // super.
        if (requestCode == 1337) {
            if (resultCode == Activity.RESULT_OK) {
                InAppBillingHelper helper = InAppBillingHelper.getInstance();
                // A missing RESPONSE_CODE extra counts as INTERNAL_ERROR.
                InAppBillingHelper.ResponseCode code = InAppBillingHelper.ResponseCode.fromCode(data.getIntExtra("RESPONSE_CODE",
                        InAppBillingHelper.ResponseCode.INTERNAL_ERROR.code));
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (purchaseData == null) {
                    Logger.error(helper.logTag, "purchaseData is null. Code: " + code);
                    // An OK code with no purchase data is reported as INTERNAL_ERROR, so listeners
                    // never receive OK as an error code.
                    helper.notifyPurchaseError(code == InAppBillingHelper.ResponseCode.OK ? InAppBillingHelper.ResponseCode.INTERNAL_ERROR
                            : code);
                } else {
                    ItemMetadata purchase;
                    try {
                        purchase = helper.parsePurchase(purchaseData, helper.pendingOption);
                    } catch (JSONException ex) {
                        // A parse failure turns an OK code into INTERNAL_ERROR; a code that was
                        // already non-OK is kept and reported below.
                        if (code == InAppBillingHelper.ResponseCode.OK) {
                            code = InAppBillingHelper.ResponseCode.INTERNAL_ERROR;
                        }
                        Logger.error(helper.logTag, "Failed to parse purchase data. ", ex);
                        purchase = null;
                    }
                    if (code == InAppBillingHelper.ResponseCode.OK) {
                        // The purchase listener is called once and then cleared, so a later result
                        // cannot reach it again; a Facebook registration event is logged for every
                        // OK result.
                        if (helper.purchaseListener != null) {
                            helper.purchaseListener.onPurchased(purchase);
                            helper.purchaseListener = null;
                        }
                        AppEventsLogger.newLogger(BaseApplication.getInstance()).logEvent("fb_mobile_complete_registration");
                    } else {
                        helper.getErrorMessage("onPurchaseSubSuccess", code);
                        helper.notifyPurchaseError(code);
                    }
                }
            } else {
                InAppBillingHelper helper = InAppBillingHelper.getInstance();
                // For a non-OK result, missing intent data is reported as ACTIVITY_RESULT_ERROR. A
                // CANCELED code goes to onPurchaseCanceled on the one-shot listener, and any other
                // code is reported as a purchase error.
                if (data == null) {
                    Logger.error(InAppBillingHelper.class, "onActivityResult returned null Intent data");
                    helper.notifyPurchaseError(InAppBillingHelper.ResponseCode.ACTIVITY_RESULT_ERROR);
                } else {
                    InAppBillingHelper.ResponseCode code = InAppBillingHelper.ResponseCode.fromCode(data.getIntExtra("RESPONSE_CODE",
                            InAppBillingHelper.ResponseCode.INTERNAL_ERROR.code));
                    if (code == InAppBillingHelper.ResponseCode.CANCELED) {
                        if (helper.purchaseListener != null) {
                            helper.purchaseListener.onPurchaseCanceled();
                            helper.purchaseListener = null;
                        }
                    } else {
                        helper.getErrorMessage("onPurchaseSubFail", code);
                        helper.notifyPurchaseError(code);
                    }
                }
            }
        } else if (requestCode == 0) {
            PlaybackSupport.checkYouTubeApi(this, true);
        } else {
            // With Logger.debug set, a failed result is logged together with each of its extras,
            // one key per line.
            if (Logger.debug && resultCode != Activity.RESULT_OK) {
                StringBuilder sb = new StringBuilder();
                sb.append("Activity result error for request ");
                sb.append(requestCode);
                sb.append(':');
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            sb.append("\n   ").append(key).append(": ").append(extras.get(key));
                        }
                    }
                }
                Logger.warn(logTag, sb.toString());
            }
            // The Facebook callback manager receives every result outside the billing and YouTube
            // codes.
            FacebookSession.getInstance().callbackManager.onActivityResult(requestCode, resultCode, data);
            TwitterManager twitterManager = TwitterManager.getInstance();
            // When the Twitter manager has an identity manager, the call is logged. If
            // authClient.b.a() returns true, the result is passed to the object held in
            // authClient.b.a, and a true return from that call sets the held reference to null.
            if (twitterManager.identityManager != null) {
                com.twitter.sdk.android.core.identity.h authClient = twitterManager.identityManager;
                m.c().a("Twitter", "onActivityResult called with " + requestCode + " " + resultCode);
                if (!authClient.b.a()) {
                    m.c().c("Twitter", "Authorize not in progress", null);
                } else {
                    com.twitter.sdk.android.core.identity.a_2 authHandler = authClient.b.a.get();
                    if (authHandler != null && authHandler.a(requestCode, resultCode, data)) {
                        authClient.b.a.set(null);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onSplashReady() {
        // Channels are selected here only when the splash is no longer active and no fragment is
        // on top; cast connects whenever it is available.
        if (!SplashActivityWorker.isSplashActive() && getTopFragment() == null) {
            updateChannels();
        }
        if (CastManager.isCastAvailable()) {
            CastManager.getInstance().connect();
        }
        // With Branch enabled, the session starts with the current intent's data URI. The callback
        // acts only when there is no error, the result has a non-empty deep_link and
        // +match_guaranteed is true.
        if (AppFeatures.instance.branchEnabled) {
            final Branch branch = Branch.a(BaseApplication.getInstance());
            Branch.e callback = new Branch.e() {
                @Override
                public final void a(io.branch.referral.e error) {
                    if (error == null) {
                        JSONObject result = branch.e();
                        String link = result.optString("deep_link");
                        if (!TextUtils.isEmpty(link) && result.optBoolean("+match_guaranteed")) {
                            String prefix = getString(R.string.deep_link_protocol) + "://";
                            if (!link.startsWith(prefix)) {
                                link = prefix + link;
                            }
                            final String deepLinkUrl = link;
                            ContentHelper.post(new Runnable() {
                                @Override
                                public final void run() {
                                    deepLinkController.handleUri(Uri.parse(deepLinkUrl));
                                }
                            });
                        }
                    } else {
                        Logger.error(logTag, "Branch io error: " + error.a);
                    }
                }
            };
            branch.a(getIntent().getData(), this);
            branch.a(callback, this);
        }
    }

    private void updateChannels() {
        if (channelsController != null) {
            channelsController.selectCurrentChannel();
        }
    }

    @Override
    public final void onSplashShown() {
        // Channels are reset on a background thread, then the splash is dismissed and the current
        // intent goes to the deep link controller.
        if (this.channelsController != null) {
            ChannelNavigator navigator = this.channelsController;
            ContentHelper.runInBackground(new ResetChannelsRunnable(navigator), "RefreshChannelsIfNeeded");
        }
        dismissSplash();
        deepLinkController.handleIntent();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle instanceState) {
        // The login dialog is restored from the saved state, with this activity as both host and
        // callback, before super restores the rest.
        LoginDialog.restoreFromBundle(instanceState, this, this);
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Runs the session start-up work when the splash becomes visible, and restores the main UI when it is hidden.
     */
    @Override
    public final void onSplashVisibilityChanged(boolean visible) {
        super.onSplashVisibilityChanged(visible);
        if (visible) {
            // sStarted is static and false only until the first visible splash in the process, so
            // the first launch is tracked as Cold and every later one as Resume.
            ChannelNavigator.setRefreshPending();
            Tracker.trackDailyUsage();
            Tracker.trackPageView(this, "Splash");
            Tracker.trackAction("AppLaunch", sStarted ? "Resume" : "Cold");
            ContentHelper.getDeviceId((Context) this);
            StatsPixel.Builder pixelBuilder = new StatsPixel.Builder();
            // The stats pixel's user id is the account id when an account exists, otherwise the
            // device id.
            String uid = AccountSession.hasAccount()
                    ? String.valueOf(AccountSession.getAccountId())
                    : ContentHelper.getDeviceId((Context) this);
            pixelBuilder.params.adnxsUid = uid;
            // The session is the one trackDailyUsage just stamped.
            pixelBuilder.params.sessionId = String.valueOf(AppPreferences.getTrackSession());
            pixelBuilder.setLoginRequired().setIncludeViewport().setPixelType(StatsPixel.PixelType.SESSION).send();
            sStarted = true;
            PlaybackTracker.clearCache();
            NotificationHandler notificationHandler = NotificationHandler.getInstance();
            if (NetworkUtils.isConnected()) {
                TagTracker.trackNotificationDownload(notificationHandler);
            }
            // Per-session counters and cached A/B groups are reset and all content views cleared,
            // and channel selection goes back to index 0.
            VideoView.resetSessionCount();
            TagManagerWorker.ABTest.resetCachedGroups();
            clearContentViews();
            if (this.channelsController != null) {
                this.channelsController.setSelectedIndex(0);
                ChannelNavigator navigator = this.channelsController;
                // With the launch location ad enabled, billboard views are removed and channel 0
                // is selected explicitly.
                if (CatalogAppState.catalogInstance.launchLocationAdEnabled) {
                    navigator.removeBillboardViews();
                    navigator.selectChannelAt(0);
                }
            }
            // Content pushes are deferred until the ad flow ends. The permission prompt needs the
            // snackbar wrapper; if that view is not laid out yet, a global layout listener waits
            // for it and removes itself on the first layout where it exists.
            if (CatalogAppState.catalogInstance.launchLocationAdEnabled) {
                deferFragmentSwitch = true;
                if (findViewById(R.id.snackbar_wrapper) != null) {
                    requestLocationPermission();
                } else {
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public final void onGlobalLayout() {
                            if (findViewById(R.id.snackbar_wrapper) != null) {
                                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                requestLocationPermission();
                            }
                        }
                    });
                }
            }
            // Preroll settings are recomputed for the new session.
            updateAds();
        } else {
            InAppBillingHelper helper = InAppBillingHelper.getInstance();
            // The billing service is bound only when not already connected and when some service
            // resolves for the vending bind intent; otherwise an error is logged and billing stays
            // unbound.
            if (!helper.connected) {
                helper.context = getApplicationContext();
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> intentServices = helper.context.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (intentServices != null && !intentServices.isEmpty()) {
                    // service available to handle that Intent
                    helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // no service available to handle that Intent
                    Logger.error(helper.logTag, "No service available to handle subscription service intent");
                }
            }
            // With the splash hidden, the main UI is restored: channel selection, the overlay
            // state saved by setRightOverlayVisible, a forced channel load and the notification
            // state.
            updateChannels();
            setRightOverlayVisible(loadingOverlayShown);
            if (this.channelsController != null) {
                this.channelsController.loadChannels(true);
            }
            NotificationHandler.getInstance().sendNotificationState();
            if (!CatalogAppState.catalogInstance.launchLocationAdEnabled) {    // otherwise shown after the location ad
                NotificationHandler.getInstance().showReleaseNotes(this);
            }
            PlaybackSupport.init(this);
            // The location manager's listener is cleared when the splash hides.
            LocationManager.getInstance().listener = null;
            // Debug settings access is removed unless ContentHelper.debug is set or debug settings
            // were switched on.
            if (!ContentHelper.debug && !DebugPreferenceFragment.isDebugSettingsEnabled()) {
                DebugPreferenceFragment.removeAccess();
            }
        }
        // Fragments queued while the splash was active are flushed on every visibility change;
        // queueFragments stores them again if the splash is still active and there is a right
        // drawer.
        if (pendingFragments != null) {
            queueFragments(pendingFragments);
            pendingFragments = null;
        }
    }

    /** Ask for location permission; results will be delivered to {@link #onGranted(List)}. */
    private void requestLocationPermission() {
        // The flag becomes true only when a prompt actually starts; when the permission is already
        // held or no prompt starts, the ad flow runs at once.
        waitingForLocationPermission = false;
        if (ActivityCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            waitingForLocationPermission = PermissionWorker.requestPermissions(this, findViewById(R.id.snackbar_wrapper),
                    getResources().getString(R.string.permission_location), 200, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!waitingForLocationPermission) {
            showLocationAdOrSkip();
        }
    }

    /** Show launch location ad, otherwise restore orientation. */
    private void showLocationAdOrSkip() {
        // Orientation is locked to portrait for the ad; restoreOrientation unlocks it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                LeanAdLoader loader = LeanAdLoader.getInstance();
                MainActivity activity = MainActivity.this;
                // A debug preference value of "none" skips the ad and restores the UI at once.
                if ("none".equalsIgnoreCase(DebugPreferenceFragment.MultipleChoicePreference.LEAN_AD.get())) {
                    activity.restoreOrientation();
                } else {
                    // The loader keeps a weak reference to this activity, and its timedOut and
                    // responded flags are reset for this attempt; the splash is disabled before
                    // the ad is bound.
                    loader.activityRef = new WeakReference<>(activity);
                    SplashActivityWorker.setSplashEnabled(false);
                    AdFrame adFrame = new AdFrame(activity);
                    loader.timedOut = false;
                    loader.responded = false;
                    // canShowLeanAd sets the third argument (its negation) and the size list
                    // passed to bindAdWithOptions; a LeanAdTimeoutRunnable is scheduled for 5000
                    // ms later.
                    boolean leanAd = LeanAdLoader.canShowLeanAd(activity);
                    adFrame.bindAdWithOptions(activity, DfpAdWorker.AdTag.HOME_CHANNEL, !leanAd, LeanAdLoader.getLeanAdSizes(leanAd), true, false, loader, adFrame);
                    ContentHelper.postDelayed(new LeanAdTimeoutRunnable(loader, activity), 5000L);
                }
            }
        });
    }

    /** Push the deferred content view, unlock orientation and show the release notes. */
    final void restoreOrientation() {
        // The flag is cleared before pushing; otherwise pushContentView would just store the view
        // again.
        deferFragmentSwitch = false;
        if (deferredContentView != null) {
            pushContentView(deferredContentView);
            deferredContentView = null;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        NotificationHandler.getInstance().showReleaseNotes(this);
    }

    private static void updateAds() {
        // When tag manager marks the first impression as preroll, a preroll is forced; otherwise
        // preroll suppression is set to 1. This runs again in onContainerAvailable once a
        // container loads.
        if (TagManagerWorker.isFirstImpressionPreroll()) {
            AdFrequencyLimiter.forcePrerollVideo();
        } else {
            AdFrequencyLimiter.setPrerollSuppression(1);
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Global key handling goes first; only an event it does not consume reaches the normal
        // dispatch.
        return globalKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /** Volume keys change the cast volume while a cast session is connected. */
    @Override
    public boolean globalKeyEvent(@NonNull KeyEvent event) {
        // Only key-down events are considered, and only while cast is available. Volume up adds
        // player.volumeStep and volume down subtracts it; the key is consumed only when a remote
        // player, an API client and a connection all exist, and otherwise false passes it on.
        if (event.getAction() == KeyEvent.ACTION_DOWN && CastManager.isCastAvailable()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    CastManager castManager = CastManager.getInstance();
                    if (castManager.remotePlayer != null && castManager.apiClient != null && castManager.isConnected()) {
                        RemoteMediaPlayer player = castManager.remotePlayer;
                        player.adjustVolume(castManager.apiClient, player.volumeStep);
                        return true;
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    CastManager castManager = CastManager.getInstance();
                    if (castManager.remotePlayer != null && castManager.apiClient != null && castManager.isConnected()) {
                        RemoteMediaPlayer player = castManager.remotePlayer;
                        player.adjustVolume(castManager.apiClient, -player.volumeStep);
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onSplashContentViewSet(View view) {
        if (this.splashListener != null) {
            SplashContentListener listener = this.splashListener;
            getResources().getConfiguration();
            // The splash view is forwarded unchanged to the listener given to the constructor.
            listener.onSplashContentSet(view);
        }
    }

    /**
     * Open a Fragment for the provided {@link Content} item, using its own source if it has one, otherwise the current feed.
     */
    public final void openContent(@NonNull Content content, int currentItem) {
        // Content with its own source opens with that source and its sourcePosition, and
        // currentItem is ignored. Otherwise the feed comes from a FeedFragment2 on top or, failing
        // that, from the selected channel.
        if (content.source != null) {
            openContentWithLayout(content, null, content.source, null, content.sourcePosition);
        } else {
            FeedSection feedSource = null;
            Fragment topFragment = getTopFragment();
            if (topFragment instanceof FeedFragment2) {
                FeedFragment2 feedFragment2 = (FeedFragment2) topFragment;
                feedSource = feedFragment2.feedData;
            }
            if (feedSource == null) {
                feedSource = channelsController.selectedChannel;
            }
            openContentWithLayout(content, feedSource, null, null, currentItem);
        }
    }

    /**
     * Open a Fragment for the provided {@link Content} item, chosen by its type.
     *
     * @param contentSource a failover content list to display if the content object's source URL is not provided
     */
    public final void openContentWithLayout(@NonNull Content content, FeedSection feedSource, PageBuilder.Pageable<? extends Content> contentSource, ArrayList<? extends Content> initialItems, int currentItem) {
        // Content without a type, or with a type not listed, opens nothing. IMAGE opens a gallery
        // at item 1 whatever currentItem is, and AUDIO and ARTICLE share the article path.
        if (content.type != null) {
            switch (content.type) {
                case VIDEO:
                    openCdpContent(content, feedSource, contentSource, initialItems, currentItem);
                    break;
                case PLAYLIST:
                    Tracker.trackLabeledAction("video", "playlist", content.title);
                    setMainDrawerOpen(false);
                    PlaylistFragment playlistFragment = new PlaylistFragment();
                    playlistFragment.setArguments(PlaylistFragment.createArguments(content, feedSource, contentSource, initialItems, currentItem));
                    pushContentView(playlistFragment);
                    break;
                case GALLERY:
                    openGalleryContent(content, feedSource, contentSource, initialItems, currentItem, 0);
                    break;
                case IMAGE:
                    openGalleryContent(content, feedSource, contentSource, initialItems, 1, 0);
                    break;
                case AUDIO:
                case ARTICLE:
                    openArticleContent(content, feedSource, contentSource, initialItems, currentItem);
                    break;
                default:
                    break;
            }
        }
    }

    private void openArticleContent(@NonNull Content content, FeedSection feedSource, PageBuilder.Pageable<? extends Content> contentSource, ArrayList<? extends Content> initialItems, int currentItem) {
        setMainDrawerOpen(false);
        // Articles and audio open in a FeedFragment. The page view is tracked under the type
        // label, article reads are also tracked by id, and the owner URL is tracked as an action
        // when present.
        ContentListFragment listFragment = new FeedFragment();
        listFragment.setArguments(ContentListFragment.createArguments(content, feedSource, contentSource, initialItems, currentItem));
        Tracker.trackPageView(this, content.type.label);
        if (content.type == Content.Type.ARTICLE) {
            Tracker.trackLabeledAction("Article", "article_read", String.valueOf(content.id));
        }
        if (content.getOwnerUrl() != null) {
            Tracker.trackAction(content.getOwnerUrl(), content.type.label);
        }
        pushContentView(listFragment);
    }

    /** Show the subscription sign-up fragment unless it is already on top. */
    public final void openSubscription(@Nullable SubscriptionWorker.SubscriptionSource source) {
        setMainDrawerOpen(false);
        Fragment fragment = getTopFragment();
        // Compares exact classes, so a subclass of SubscriptionFragment on top does not stop a new
        // one from opening.
        if (fragment == null || !fragment.getClass().equals(SubscriptionFragment.class)) {
            SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
            subscriptionFragment.setArguments(SubscriptionFragment.createArguments(source));
            pushContentView(subscriptionFragment);
        }
    }

    /**
     * Open a Fragment for the provided CDP {@link Content} item in the configured CDP style.
     *
     * @param contentSource a failover content list to display if the content object's source URL is not provided
     */
    public final void openCdpContent(@NonNull Content content, FeedSection feedSource, PageBuilder.Pageable<? extends Content> contentSource, ArrayList<? extends Content> initialItems, int currentItem) {
        // The configured CDP style picks the fragment: 1 opens a VideoFragment and 2 the article
        // path. Any other value logs an error and falls through to the VideoFragment case.
        switch (CatalogAppState.catalogInstance.cdpStyle) {
            default:
                Logger.error(logTag, "CDP style undefined for cdp segment");
            case 1:
                setMainDrawerOpen(false);
                VideoFragment videoFragment = new VideoFragment();
                videoFragment.setArguments(VideoFragment.createArguments(content, feedSource, contentSource, initialItems, currentItem));
                pushContentView(videoFragment);
                break;
            case 2:
                openArticleContent(content, feedSource, contentSource, initialItems, currentItem);
                break;
        }
    }

    /**
     * Open a gallery Fragment for the provided {@link Content} item.
     */
    public final void openGalleryContent(Content content, FeedSection feedSource, PageBuilder.Pageable<? extends Content> contentSource, ArrayList<? extends Content> initialItems, int currentItem, int extraFlags) {
        setMainDrawerOpen(false);
        ActivityContent contentFragment;
        Bundle arguments;
        // Tag manager picks the vertical or the horizontal gallery; extraFlags reaches only the
        // horizontal one.
        if (TagManagerWorker.isVerticalGallery()) {
            contentFragment = new VerticalGalleryFragment();
            arguments = VerticalGalleryFragment.createArguments(content, feedSource, contentSource, initialItems, currentItem);
        } else {
            contentFragment = new GalleryFragment();
            arguments = GalleryFragment.createArguments(content, feedSource, contentSource, initialItems, currentItem, extraFlags);
        }
        contentFragment.setArguments(arguments);
        pushContentView(contentFragment);
    }

    /**
     * Set fragment to be displayed after splash is dismissed.
     */
    final void queueFragment(@NonNull ActivityContent contentView) {
        // With a right drawer and an active splash, the view waits in pendingFragments, replacing
        // anything queued earlier, until onSplashVisibilityChanged flushes it; otherwise it is
        // shown now without a back stack entry.
        if (hasRightDrawer() && SplashActivityWorker.isSplashActive()) {
            pendingFragments = new ActivityContent[]{contentView};
        } else {
            showFragmentWithLock(contentView, false);
        }
    }

    /**
     * Display the given fragment as content view.
     *
     * @param newContentView current fragment to be pushed
     */
    public final void replaceFragment(@NonNull ActivityContent newContentView) {
        if (hasRightDrawer() && SplashActivityWorker.isSplashActive()) {
            pendingFragments = new ActivityContent[]{newContentView};
        } else {
            // With the main drawer open, the new fragment goes onto the back stack, so
            // onBackPressed pops it there; the menu is then rebuilt for it.
            showFragmentWithLock(newContentView, isMainDrawerOpen());
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Queue a full stack of top-level fragments. All but the first are pushed to the back stack.
     */
    private void queueFragments(@NonNull ActivityContent... contentViews) {
        if (hasRightDrawer() && SplashActivityWorker.isSplashActive()) {
            pendingFragments = contentViews;
        } else {
            // The first view replaces and later ones are pushed: for three views, only the second
            // and third add back stack entries.
            for (int i = 0; i < contentViews.length; i++) {
                showFragmentWithLock(contentViews[i], i > 0);
            }
        }
    }

    /**
     * @param pushed tracks whether to add latest fragment onto back stack
     */
    private void showFragmentWithLock(@NonNull ActivityContent contentView, boolean pushed) {
        // With a right drawer the view is shown through showFragment; without one it becomes a
        // content view through pushContentView.
        if (hasRightDrawer()) {
            showFragment(contentView, true, pushed);
        } else {
            pushContentView(contentView);
        }
    }

    @Override
    public final void openSettings() {
        showSettings(false, null);
    }

    /**
     * @param backState if true, a "back" action is desired
     */
    public final void showSettings(boolean backState, HashMap<String, String> privacyData) {
        // backState gives a new SettingsFragment carrying the privacy data. Otherwise a settings
        // fragment already in the drawer is just revealed, and a plain SettingsFragment is queued
        // if none is there.
        if (backState) {
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.setArguments(SettingsFragment.createArguments(privacyData));
            queueFragment(settingsFragment);
        } else if (currentFragment instanceof BaseSettingsFragment) {
            setMainDrawerOpen(true);
        } else {
            queueFragment(new SettingsFragment());
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Display search fragment, passing in optional query string.
     */
    public final void showSearch(String query) {
        // The query is stored on the toolbar first so onPrepareOptionsMenu can put it into the
        // search view.
        actionBarController.query = query;
        Fragment topFragment = currentFragment;
        // An existing SearchFragment in the drawer is revealed and runs a non-empty query
        // directly. Otherwise phones get a new fragment and tablets reuse searchFragment.
        // Arguments are set only for a non-empty query, so with an empty query a reused fragment
        // keeps the arguments it had before.
        if (!SplashActivityWorker.isSplashActive() && topFragment instanceof SearchFragment) {
            setMainDrawerOpen(true);
            if (!TextUtils.isEmpty(query)) {
                ((SearchFragment) topFragment).search(query);
            }
        } else {
            if (!isTablet && searchFragment != null) {
                searchFragment = null;
            }
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
            }
            if (!TextUtils.isEmpty(query)) {
                Bundle arguments = new Bundle();
                arguments.putString(SearchManager.QUERY, query);
                searchFragment.setArguments(arguments);
            }
            queueFragment(searchFragment);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Display debug settings fragment.
     */
    public final void showDebugSettings() {
        Fragment topFragment = currentFragment;
        // A debug settings fragment already in the drawer is revealed; otherwise a new one
        // replaces the drawer's fragment.
        if (topFragment instanceof DebugSettingsFragment) {
            setMainDrawerOpen(true);
        } else {
            replaceFragment(new DebugSettingsFragment());
        }
        supportInvalidateOptionsMenu();
    }

    /** Applies the top offset of the current details fragment to the right drawer. */
    private void updateDrawerOffset() {
        if (hasRightDrawer()) {
            // In portrait the right drawer starts below the details header: a 300 px header gives
            // a 300 px top margin and a 300 px touch offset. Landscape, or any other fragment on
            // top, sets both back to 0.
            int yOffset = 0;
            Fragment topFragment = getTopFragment();
            if (topFragment instanceof ContentDetailsFragment && !ContentHelper.isLandscape()) {
                yOffset = ((ContentDetailsFragment) topFragment).getHeaderHeight();
            }
            if (mainDrawer != null && rightDrawer != null) {
                ViewGroup.MarginLayoutParams rightParams = (ViewGroup.MarginLayoutParams) rightDrawer.getLayoutParams();
                rightParams.setMargins(0, yOffset, 0, 0);
                rightDrawer.setLayoutParams(rightParams);
                mainDrawer.setTopTouchOffset(yOffset);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag covers the whole dispatch so drawer callbacks fired during it count as swipes.
        // IndexOutOfBoundsException and IllegalArgumentException thrown by the dispatch are
        // swallowed, and the event is reported as not handled.
        touchInProgress = true;
        boolean handled;
        try {
            handled = super.dispatchTouchEvent(event);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
            handled = false;
        }
        touchInProgress = false;
        return handled;
    }

    /**
     * Hide loading overlay (if any), then pop or close the main drawer, then the current content view, then the side pane,
     * then let the channels go back.
     *
     * @see #setRightOverlayVisible(boolean)
     */
    @Override
    public void onBackPressed() {
        // Only when no step applies is super called. With the drawer open, a non-empty back stack
        // pops one entry and posts a FragmentRefresher, and only an empty stack closes the drawer.
        // A content view that consumes back also clears the fullscreen flag.
        boolean handled = true;
        if (loadingOverlayShown) {
            setRightOverlayVisible(false);
        } else if (isMainDrawerOpen()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            boolean popped;
            if (fragmentManager.getBackStackEntryCount() <= 0) {
                popped = false;
            } else {
                fragmentManager.popBackStack();
                Utils.post(new FragmentRefresher(this, fragmentManager));
                popped = true;
            }
            if (!popped) {
                Tracker.trackLabeledAction("Channels", "CloseDrawer_Back", AppPreferences.getFirstChannelsOpened());
                setMainDrawerOpen(false);
            }
        } else if (contentViewWorker != null && contentViewWorker.onBackPressed()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (isSidePaneOpen()) {
            setSidePaneOpen(false);
        } else if (channelsController == null || !channelsController.goBack()) {
            handled = false;
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    public final void setTitle(String title) {
        setTitles(title, null);
    }

    /**
     * Set action bar header title and count text (tablet only).
     *
     * @param count text for the count view; the view is hidden when empty
     */
    public final void setTitles(String title, String count) {
        if (isTablet) {
            // With prefix "Playlist:", the title "Playlist: Top" is shown as "Top" with the
            // playlist flag set; other titles pass through unchanged. Phones skip all of this.
            String prefix = BaseApplication.getAppResources().getString(R.string.actionbar_playlist_text);
            if (title != null && title.startsWith(prefix)) {
                actionBarController.setTitle(title.substring(prefix.length()).trim(), true);
            } else {
                actionBarController.setTitle(title, false);
            }
            // The badge shows the count text and is hidden when that text is null or empty.
            if (actionBarController.badgeView != null) {
                actionBarController.badgeView.setText(count);
                actionBarController.badgeView.setVisibility(TextUtils.isEmpty(count) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Like {@link #setTitle} but with text colors.
     *
     * @see #setTitle(String)
     */
    public final void setTitleWithColor(String title, ColorStateList colors) {
        setTitles(title, null);
        // Text colors apply only when colors is non-null; the plain title is set first either way.
        if (colors != null) {
            FeedSection.applyTextColor(actionBarController.titleView, colors);
        }
    }

    /**
     * @return true if the ID is among {@link #favoriteIds}
     */
    public final boolean isTabSelected(int favoriteId) {
        return favoriteIds.contains(favoriteId);
    }

    /**
     * @param mode 0 refreshes the menu and drawer offset, 1 closes the main drawer
     */
    public final void onChannelStateChanged(int mode) {
        // Any mode other than 0 or 1 is ignored.
        if (mode == 0) {
            supportInvalidateOptionsMenu();
            updateDrawerOffset();
        } else if (mode == 1) {
            setMainDrawerOpen(false);
        }
    }

    @Override
    public void onContentViewDismissed() {
        supportInvalidateOptionsMenu();
        // Counterpart to pushContentView. With nothing left on top, the billboard is obscured
        // again unless the main drawer is open; a video on top gets its frame back. Tablets
        // recompute the drawer offset and phones show the action bar again.
        Fragment topFragment = getTopFragment();
        if (topFragment == null) {
            if (!isMainDrawerOpen() && channelsController != null) {
                channelsController.setBillboardObscured(true);
            }
        } else if (topFragment instanceof VideoFragment) {
            ((VideoFragment) topFragment).reattachVideoFrame();
        }
        if (isTablet) {
            updateDrawerOffset();
        } else {
            setActionBarVisible(true);
        }
    }

    public final boolean isDrawerEnabled() {
        // The drawer counts as enabled only on tablets.
        return isTablet;
    }

    /**
     * Adds the favorite ID of the current video to {@link #favoriteIds}.
     */
    public final void registerTabState() {
        Fragment fragment = getTopFragment();
        if (fragment instanceof VideoFragment) {
            VideoFragment videoFragment = (VideoFragment) fragment;
            // A content id of 0 is not added and the menu is left unchanged.
            int favoriteId = videoFragment.getContentId();
            if (favoriteId != 0) {
                favoriteIds.add(favoriteId);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Cancels the countdown of the current details fragment, if any.
     */
    public final void hideChannelFragmentState() {
        Fragment fragment = getTopFragment();
        if (fragment instanceof ContentDetailsFragment) {
            ContentDetailsFragment itemsFragment = (ContentDetailsFragment) fragment;
            itemsFragment.cancelCountdown();
        }
    }

    /** The main drawer's lock mode from before setSwipeEnabled(false), -1 while swipes are on. */
    private int swipeLockMode = -1;

    /**
     * Locks the main drawer closed while a page needs horizontal drags for itself, and gives it
     * back its earlier lock mode afterwards.
     */
    public final void setSwipeEnabled(boolean enabled) {
        if (mainDrawer != null) {
            // The earlier mode is saved only on the first disable, so repeated disables keep it.
            // Disabling twice and then enabling once restores the mode saved first and sets the
            // field back to -1.
            if (!enabled && swipeLockMode < 0) {
                swipeLockMode = mainDrawer.getDrawerLockMode(android.view.Gravity.RIGHT);
                mainDrawer.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else if (enabled && swipeLockMode >= 0) {
                mainDrawer.setDrawerLockMode(swipeLockMode);
                swipeLockMode = -1;
            }
        }
    }

    /**
     * Sharing URL of the top fragment, if it provides one.
     */
    @Override
    public final String getCurrentShareUrl() {
        Fragment topFragment = getTopFragment();
        // Used by onPrepareOptionsMenu to decide whether the share item shows.
        return topFragment instanceof Content.Sourced ? ((Content.Sourced) topFragment).getUrl() : super.getCurrentShareUrl();
    }

    @Override
    public final String getCurrentShareTitle() {
        Fragment topFragment = getTopFragment();
        return topFragment instanceof Content.Sourced ? ((Content.Sourced) topFragment).getTitle() : super.getCurrentShareTitle();
    }

    /**
     * @param editEnabled if true, show edit menu icons
     */
    public final void setMyStuffEditMode(boolean editEnabled) {
        // Tablets change the drawer's fragment and phones change the top fragment; a fragment that
        // is not My Stuff is left alone.
        if (isTablet) {
            if (currentFragment instanceof MyStuffFragment) {
                ((MyStuffFragment) currentFragment).setEditMode(editEnabled);
            }
        } else {
            Fragment topFragment = getTopFragment();
            if (topFragment instanceof MyStuffFragment) {
                ((MyStuffFragment) topFragment).setEditMode(editEnabled);
            }
        }
    }

    /**
     * @param favoriteState track the new state of favorite ID
     */
    public final void setFavoriteState(int favoriteId, boolean favoriteState) {
        setFavoriteStateNotify(favoriteId, favoriteState, true);
    }

    public final void setFavoriteStateNotify(int favoriteId, boolean favoriteState, boolean dirty) {
        boolean modified;
        // HashSet add and remove report whether the set changed, so adding an id already present
        // gives false. The favorites page is reloaded only when dirty is true, the set changed and
        // the drawer holds My Stuff; setFavoriteState always passes true.
        if (favoriteState) {
            modified = favoriteIds.add(favoriteId);
        } else {
            modified = favoriteIds.remove(favoriteId);
        }
        Fragment fragment = this.currentFragment;
        if (dirty && modified && fragment instanceof MyStuffFragment) {
            MyStuffFragment myStuffFragment = (MyStuffFragment) fragment;
            myStuffFragment.loadPage(MyStuffFragment.PageType.FAVORITES);
        }
    }

    /**
     * Open an item clicked on in a My Stuff list, or toggle its selection in edit mode (tablet only).
     */
    public final void onContentItemClicked(@NonNull CatalogListAdapter listAdapter, @NonNull ContentItem contentItem, int position) {
        // The drawer's fragment is used while the drawer is open and the top fragment otherwise.
        // Outside edit mode the item opens with the adapter's feed, source and current items. In
        // edit mode only tablets toggle the selection, and clicks in other fragments are ignored.
        Fragment fragment = isMainDrawerOpen() ? currentFragment : getTopFragment();
        if (fragment instanceof MyStuffFragment) {
            MyStuffFragment myStuffFragment = (MyStuffFragment) fragment;
            if (!myStuffFragment.editMode) {
                openContentWithLayout(contentItem, listAdapter.feedSource, listAdapter.contentSource, listAdapter.getCurrentItems(), position);
            } else if (isTablet) {
                myStuffFragment.toggleSelection(listAdapter.getItem(position), position);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionWorker splits the results into onGranted and onDenied on this activity.
        PermissionWorker.dispatchResult(permissions, grantResults, this);
    }

    @Override
    public final void onGranted(@NonNull List<String> permissions) {
        // A grant and a denial both continue to showLocationAdOrSkip; the waiting flag is cleared
        // first so a repeated result for the same prompt cannot start the ad flow again.
        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionWorker.trackEvent(PermissionWorker.PermissionEvent.LOCATION_ACCEPT);
            if (waitingForLocationPermission) {
                waitingForLocationPermission = false;
                showLocationAdOrSkip();
            }
        }
    }

    @Override
    public final void onDenied(@NonNull List<String> permissions) {
        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionWorker.trackEvent(PermissionWorker.PermissionEvent.LOCATION_DENY);
            if (waitingForLocationPermission) {
                waitingForLocationPermission = false;
                showLocationAdOrSkip();
            }
        }
    }

    @Override
    public void onContainerAvailable(ContainerHolder containerHolder, String containerId) {
        // Pending tag manager data is flushed and the preroll settings are recomputed from the
        // container that just loaded.
        Tracker.flushTagManager();
        updateAds();
    }

    /**
     * Display HTML page in a new Fragment.
     */
    public final void showInfoFragment(String url) {
        HtmlPageFragment infoFragment = new HtmlPageFragment();
        // The URL is set on the fragment before it is pushed.
        infoFragment.loadUrl(url);
        pushContentView(infoFragment);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (currentDialog == dialog) {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
        // Both fields are cleared after any dismissal, including one of a different dialog.
        currentDialog = null;
        dismissListener = null;
    }

    /**
     * Update billboard obscuring and the overlay of the current ad fragment.
     *
     * @param enabled whether the overlay is visible
     */
    public final void setDrawerFragmentEnabled(boolean enabled) {
        // The billboard is obscured when the overlay is disabled, but only on the bare channel
        // screen with the drawer closed; an AdFragment on top gets the same overlay visibility.
        if (channelsController != null && !hasContentViews() && !isMainDrawerOpen()) {
            channelsController.setBillboardObscured(!enabled);
        }
        Fragment fragment = getTopFragment();
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).setOverlayVisible(enabled);
        }
    }

    /**
     * Set height of the full width banner space; hidden when not positive.
     */
    public final void setBannerHeight(int bannerHeight) {
        if (fullWidthBannerSpace != null) {
            // A height of 0 or less hides the space; 50 sets its height to 50 and shows it.
            if (bannerHeight <= 0) {
                fullWidthBannerSpace.setVisibility(View.GONE);
            } else {
                ContentHelper.setHeight(fullWidthBannerSpace, bannerHeight);
                fullWidthBannerSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    @Nullable
    public final NavigationItem parse(@NonNull JSONObject json) {
        NavigationItem item = null;
        // Only entries with a non-empty NavigationUrl become items: MenuButtonItem gets the first
        // try, and a FeedSection is built when it returns null. Any other entry yields null.
        String url = json.optString("NavigationUrl");
        if (!TextUtils.isEmpty(url)) {
            item = MenuButtonItem.create(url, json, this);
            if (item == null) {
                item = new FeedSection(json, this);
            }
        }
        return item;
    }

    /**
     * Receives the splash content view each time onSplashContentViewSet fires; supplied as the
     * optional constructor argument.
     */
    public interface SplashContentListener {
        void onSplashContentSet(View view);
    }
}
