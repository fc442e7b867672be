/*
 * Drives a two-page screen of watch history and favorites, laid out as ViewPager tabs on phones or
 * as an ExpandableItemList on tablets, and handles loading, empty, error, login-prompt,
 * edit-selection, share, delete and clear states. The setup methods create one PageState per
 * enabled PageType, holding its feed and views, and initHeaders registers the login listener and
 * applies any page requested through the arguments. refreshHeader runs on start and on login
 * changes; it picks the header and calls loadPage for every enabled page. loadPage resets the
 * views and starts a PageBuilder load tagged with the PageType, and the results return through
 * onLoaded or onLoadError. Selection is stored in each item's featured flag, and currentPage, an
 * index into pageTypes, is read by almost every method to find the page being acted on.
 */
package com.sellalia.common.catalog.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.a.MyStuffItem;
import com.sellalia.common.catalog.contentlist.renderers.MyStuffRenderer;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.WatchedHistoryPager;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.network.feed.FavoritesFeedParser;
import com.sellalia.common.catalog.network.feed.MyStuffFeed;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.network.Member;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.view.ExpandableItemList;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.JSONObject;

/**
 * My-stuff page with history and favorites. Phones show the pages in a {@link ViewPager}, tablets
 * in an {@link ExpandableItemList}. The enabled pages are listed in {@link #pageTypes}.
 */
public final class MyStuffFragment
        extends BaseFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener,
                   AdapterView.OnItemSelectedListener, FavoritesFeedParser.Listener,
                   AccountSession.LoginListener, PageBuilder.PageLoadCallback<ContentItem> {

    /**
     * Returns true when the app configuration enables history, favorites or both. In that case the
     * constructor leaves at least one non-null entry in pageTypes.
     */
    public static boolean hasPageEnabled() {
        return (CatalogAppState.catalogInstance.historyEnabled || CatalogAppState.catalogInstance.favoritesEnabled);
    }

    /**
     * The ordinal is stored under "pageType", and initHeaders reads it back and passes it to
     * selectPage, which uses it as an index into pageTypes. This works because the constructor
     * puts HISTORY at position 0 and FAVORITES at position 1, so ordinal and position match.
     */
    @NonNull
    public static Bundle createArguments(@NonNull PageType pageType) {
        final Bundle args = new Bundle();
        args.putInt("pageType", pageType.ordinal());
        return args;
    }

    /**
     * The feed and radio button are fixed when the state is created; radioButton is null on
     * tablets. The view fields start null and are filled in later by setupTabletContent or
     * MyStuffPagerAdapter.instantiateItem. loadPage does nothing until listView is set.
     */
    public static final class PageState {
        public final MyStuffFeed feed;
        public final RadioButton radioButton;

        public ListView listView;
        public TextView titleView;
        public AnimationImageView loadingView;
        public View errorView;
        /**
         * Holds the history clear button. It is only assigned in the phone pager page, so it stays
         * null on tablets, and every use checks for null.
         */
        public View emptyView;

        /**
         * Set by loadPage before any UI work is posted, and cleared by onLoaded, onLoadError or
         * the logged-out favorites branch. While it is true, further loadPage calls for this page
         * return at once.
         */
        public boolean loading;

        /**
         * Created in onLoaded for a non-empty result, and detached and dropped by loadPage before
         * the next load so stale rows are not shown.
         */
        public ContentListController listAdapter;

        public PageState(MyStuffFeed feed, RadioButton radioButton) {
            this.feed = feed;
            this.radioButton = radioButton;
        }
    }

    /**
     * The ordinal order matches the fixed positions in pageTypes and the 0/1 indices used by
     * onClick and deleteSelected. The label is sent to Tracker as the page-view name. emptyTextRes
     * is shown when a load returns no items. loginPromptRes is read only for logged-out favorites,
     * because loadPage always loads history, so HISTORY's 0 is never displayed.
     */
    public enum PageType {
        HISTORY("History", R.id.history_btn, R.string.my_stuff_history_none, 0),
        FAVORITES("Favorites", R.id.favorites_btn, R.string.my_stuff_favorites_none,
                  R.string.my_stuff_favorites_log_in);

        public final String label;
        public final int buttonId;
        public final int emptyTextRes;
        public final int loginPromptRes;

        PageType(String label, @IdRes int buttonId, @StringRes int emptyTextRes,
                 @StringRes int loginPromptRes) {
            this.label = label;
            this.buttonId = buttonId;
            this.emptyTextRes = emptyTextRes;
            this.loginPromptRes = loginPromptRes;
        }
    }

    /**
     * Enabled pages by position; disabled pages are null.
     */
    public final PageType[] pageTypes = new PageType[PageType.values().length];

    /**
     * Number of non-null entries in {@link #pageTypes}.
     */
    private final int pageCount;

    /**
     * Keyed only by enabled pages and emptied in onDestroyView. Lookups for a null or missing type
     * return null, which loadPage, onLoaded and onLoadError check, so load callbacks that arrive
     * after the view is destroyed are dropped.
     */
    protected final EnumMap<PageType, PageState> pageStates = new EnumMap<>(PageType.class);

    /**
     * Tablet-only part of the layout, everything for phone is inside the {@link ViewPager}.
     */
    protected ExpandableItemList expandableList;

    /**
     * Two elements of the header, one is displayed when logged in, the other when logged-out.
     */
    protected View loggedInHeader, loggedOutHeader;

    /**
     * Snapshot of AccountSession.hasAuthToken taken by the last refreshHeader call. onLoadError
     * reads it to decide whether to show the retry view.
     */
    protected boolean loggedIn;

    /**
     * True while items are being selected for editing.
     */
    public boolean editMode;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private View doneButton;
    /**
     * Layout height of the done button. It is both the slide distance of the show and hide
     * animations and the negative top margin that keeps the button from taking space while hidden.
     */
    private int doneButtonHeight;
    private Animation showAnimation, hideAnimation;
    protected ActionMode actionMode;
    private ArrayAdapter<String> editSpinnerAdapter;
    /**
     * Share subject and body built by shareSelected.
     */
    private String selectedTitle, selectedTitles;
    /**
     * Position in pageTypes of the page on screen, starting at 0. Tablet activation,
     * onPageSelected and the constructor set it; deleteSelected and onClick treat 0 as history and
     * 1 as favorites.
     */
    private int currentPage;

    public MyStuffFragment() {
        // Positions are fixed by page kind and are not compacted. With only favorites enabled,
        // pageTypes is [null, FAVORITES].
        pageTypes[0] = CatalogAppState.catalogInstance.historyEnabled ? PageType.HISTORY : null;
        pageTypes[1] = CatalogAppState.catalogInstance.favoritesEnabled ? PageType.FAVORITES : null;

        int enabledPageCount = 0;
        for (PageType pageType : pageTypes) {
            if (pageType != null) {
                enabledPageCount++;
            }
        }
        // In the favorites-only example pageCount is 1. MyStuffPagerAdapter.getCount returns this
        // value, setupPhoneContent hides the tabs when it is at most 1, and countSelected returns
        // 0 when it is 0.
        this.pageCount = enabledPageCount;
        // Start on the first enabled page, since pageTypes may begin with a disabled entry.
        while (currentPage < pageTypes.length - 1 && pageTypes[currentPage] == null) {
            // The loop stops at the last index even if that entry is null. With both pages
            // disabled, currentPage ends at 1 with a null entry, and trackCurrentPage checks for
            // that.
            currentPage++;
        }
    }

    @LayoutRes
    @Override
    protected final int getLayoutId() {
        // Layout shared by both form factors; setupTabletContent and setupPhoneContent each look
        // up only their own part of it.
        return R.layout.my_stuff;
    }

    @Override
    public final int getMenuMode(boolean tablet) {
        // Phone edit mode uses the edit menu (11), and every other case the My Stuff menu (10).
        return !tablet && editMode ? 11 : 10;
    }

    /**
     * Child i of the expandable list is taken as the view for pageTypes[i]. Disabled pages are
     * hidden, each enabled page gets a PageState wired to its child's views, and the first enabled
     * expandable child becomes active. No emptyView or radio button is set here, and loading is
     * left to loadPage, which refreshHeader calls.
     */
    @Override
    protected final void setupTabletContent() {
        expandableList = (ExpandableItemList)rootView.findViewById(R.id.drag_director_vertical);
        boolean selected = false;
        for (int i = 0; i < pageTypes.length; i++) {
            final PageType pageType = pageTypes[i];
            final View pageView = expandableList.getChildAt(i);
            if (pageType == null) {
                if (pageView != null) {
                    pageView.setVisibility(View.GONE);
                }
                continue;
            }
            final MyStuffFeed feed = new MyStuffFeed(pageType);
            if (pageType == PageType.FAVORITES) {
                // Only the favorites feed reports parsed items back, through onContentsLoaded.
                feed.favoritesListener = this;
            }
            pageStates.put(pageType, new PageState(feed, null));
            // Reads back the state just stored so its view fields can be filled in.
            final PageState state = pageStates.get(pageType);
            state.listView = (ListView)pageView.findViewById(R.id.expandable_item_content);
            state.titleView = (TextView)pageView.findViewById(R.id.text);
            state.loadingView = (AnimationImageView)pageView.findViewById(R.id.loading);
            state.errorView = pageView.findViewById(R.id.network_error);
            // The selected flag ensures that only the first enabled child is activated.
            if (!selected && pageView instanceof ExpandableItemList.ExpandableItem) {
                expandableList.setActiveChild((ExpandableItemList.ExpandableItem)pageView);
                selected = true;
            }
        }
        // activePosition is a child index, which is the same indexing as pageTypes. Ending the
        // ActionMode on a switch stops an edit session started on one page from acting on the
        // other page's items.
        expandableList.setOnActiveViewChangeListener(new ExpandableItemList.ActiveViewChangeListener() {
            @Override
            public final void onActiveViewChange(int activePosition) {
                if (currentPage != activePosition) {
                    currentPage = activePosition;
                    trackCurrentPage();
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            }
        });
        initHeaders();
    }

    /**
     * Creates a PageState for each enabled page with its tab radio button. It then wires the done
     * button and its slide animations, installs the pager adapter (which attaches views and starts
     * loads), and configures the tab group.
     */
    @Override
    protected final void setupPhoneContent() {
        for (PageType pageType : pageTypes) {
            if (pageType != null) {
                // Tab clicks reach onClick, which maps history_btn to index 0 and favorites_btn to
                // index 1.
                final RadioButton radioButton = (RadioButton)rootView.findViewById(pageType.buttonId);
                radioButton.setOnClickListener(this);
                final MyStuffFeed feed = new MyStuffFeed(pageType);
                if (pageType == PageType.FAVORITES) {
                    feed.favoritesListener = this;
                }
                pageStates.put(pageType, new PageState(feed, radioButton));
            }
        }

        doneButton = rootView.findViewById(R.id.edit_done_btn);
        doneButton.setOnClickListener(this);

        pager = (ViewPager)rootView.findViewById(R.id.my_stuff_pager);
        pagerAdapter = new MyStuffPagerAdapter();
        // There are at most two pages, so a limit of 2 keeps every page instantiated. The views
        // held in PageState therefore stay attached.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        doneButtonHeight = doneButton.getLayoutParams().height;
        // Show slides the button from doneButtonHeight below its place up to its place. Hide
        // reverses that. Both run for 350 ms with easing.
        showAnimation = new TranslateAnimation(0, 0, doneButtonHeight, 0);
        showAnimation.setAnimationListener(this);
        showAnimation.setDuration(350);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        hideAnimation = new TranslateAnimation(0, 0, 0, doneButtonHeight);
        hideAnimation.setAnimationListener(this);
        hideAnimation.setDuration(350);
        hideAnimation.setInterpolator(new AccelerateInterpolator());

        // Starts hidden. A top margin of minus its own height cancels the space it would occupy,
        // so the content below sits where the button would be.
        doneButton.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)doneButton.getLayoutParams();
        params.topMargin = -doneButtonHeight;
        doneButton.setLayoutParams(params);

        // Radio child i is matched to pageTypes[i], so the group's children are expected to be in
        // pageTypes order and not to outnumber it. The whole group is hidden when at most one page
        // is enabled. Otherwise each disabled tab is hidden and the first enabled tab is checked.
        RadioGroup radios = (RadioGroup)rootView.findViewById(R.id.tabs);
        if (radios != null) {
            boolean anySelected = false;
            if (pageCount <= 1) {
                radios.setVisibility(View.GONE);
            }
            for (int i = 0; i < radios.getChildCount(); i++) {
                final View radio = radios.getChildAt(i);
                if (pageTypes[i] == null) {
                    radio.setVisibility(View.GONE);
                } else if (!anySelected) {
                    radios.check(radio.getId());
                    anySelected = true;
                }
            }
        }

        initHeaders();

        // Reports the initial page view. On tablets this happens only when the active child
        // changes.
        trackCurrentPage();
    }

    /**
     * Finds both headers, subscribes to login changes, and applies a requested page from the
     * arguments once. The arguments are cleared afterwards so a later view re-creation with the
     * same arguments does not jump back to that page.
     */
    private void initHeaders() {
        /* Header for logged in users. */
        loggedInHeader = rootView.findViewById(R.id.header_logged_in);

        // Header for logged out users.
        loggedOutHeader = rootView.findViewById(R.id.header_logged_out);
        // The login button and the social-login frame both reach the same onClick branch, which
        // opens LoginDialog.
        loggedOutHeader.findViewById(R.id.header_login_button).setOnClickListener(this);
        loggedOutHeader.findViewById(R.id.header_facebook_frame).setOnClickListener(this);

        // Paired with removeListener in onDestroyView. Login changes then arrive at
        // onLoginChanged.
        AccountSession.addListener(this);

        final Bundle args = getArguments();
        if (args != null) {
            // -1 means no page was requested; any value from createArguments is 0 or more.
            final int pageTypeOrdinal = args.getInt("pageType", -1);
            if (pageTypeOrdinal >= 0) {
                selectPage(pageTypeOrdinal);
            }
            args.clear();
        }
    }

    /**
     * Drops every view reference and all page states. Load callbacks that finish later find no
     * state and return, and the next setup creates fresh feeds.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        expandableList = null;
        loggedInHeader = loggedOutHeader = null;
        doneButton = null;
        showAnimation = hideAnimation = null;
        pager = null;
        pagerAdapter = null;
        pageStates.clear();
        AccountSession.removeListener(this);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Each start re-reads the login state, updates the header and reloads every enabled page.
        refreshHeader();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (editSpinnerAdapter != null) {
            // Redraws the spinner so its header row, which is built from countSelected on each
            // getView, shows the current count.
            editSpinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the logged-in or logged-out header from the current token, loads the avatar when its
     * URL is not blank, and updates any ActionMode so the login menu item follows the login state.
     * It then reloads every enabled page; loadPage skips pages whose views are not attached yet or
     * that are already loading.
     */
    private void refreshHeader() {
        loggedIn = AccountSession.hasAuthToken();
        if (loggedIn) {
            final Member loginProfile = AppPreferences.getUser();
            final View userThumbnail = loggedInHeader.findViewById(R.id.header_user_thumbnail);
            final DownloadedImageView userThumbnailImage =
                    (DownloadedImageView)userThumbnail.findViewById(R.id.image);
            final AnimationImageView userThumbnailLoading =
                    (AnimationImageView)userThumbnail.findViewById(R.id.loading);
            final TextView userName = (TextView)loggedInHeader.findViewById(R.id.header_user_name);

            if (!ContentHelper.isBlankOrNull(loginProfile.avatarUrl)) {
                userThumbnail.setVisibility(View.VISIBLE);
                final int placeholderColor =
                        ContextCompat.getColor(activity, R.color.mystuff_thumbnail_background);
                userThumbnailImage.download(loginProfile.avatarUrl, placeholderColor,
                                            userThumbnailLoading);
            } else {
                userThumbnail.setVisibility(View.GONE);
            }

            String username = null;
            if (loginProfile.username != null) {
                // A name that is null or only whitespace, such as "  " trimmed to "", falls back
                // to the plain header text instead of the formatted one.
                username = loginProfile.username.trim();
            }
            userName.setText(TextUtils.isEmpty(username) ? getString(R.string.my_stuff_header) :
                             getString(R.string.my_stuff_header_logged_in, username));

            loggedInHeader.setVisibility(View.VISIBLE);
            loggedOutHeader.setVisibility(View.GONE);
        } else {
            loggedOutHeader.setVisibility(View.VISIBLE);
            loggedInHeader.setVisibility(View.GONE);
        }

        if (editMode && actionMode != null) {
            // onPrepareActionMode runs again and shows the login item only while no token is
            // present.
            actionMode.invalidate();
        }

        for (PageType pageType : pageTypes) {
            if (pageType != null) {
                loadPage(pageType);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * position is used directly both as the pageTypes index and as currentPage, and radioButton is
     * non-null here because the pager exists only on phones. Selecting a page whose error view is
     * visible retries its load at once.
     */
    @Override
    public final void onPageSelected(int position) {
        if (position != currentPage) {
            final PageType pageType = pageTypes[position];
            currentPage = position;
            final PageState current = pageStates.get(pageType);
            current.radioButton.setChecked(true);
            trackCurrentPage();
            if (current.errorView != null && current.errorView.getVisibility() == View.VISIBLE) {
                loadPage(pageType);
            }
        }
    }

    public final void trackCurrentPage() {
        if (pageTypes[currentPage] != null) {
            // Guards against currentPage pointing at a disabled entry, which happens when no page
            // is enabled.
            Tracker.trackPageView(activity, pageTypes[currentPage].label);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Tablet: starts a support ActionMode driven by actionModeCallback, which sets editMode
     * itself, or finishes it. Phone: stores the flag, rebuilds the options menu so getMenuMode can
     * switch, and slides the done button in or out. Calls with an unchanged phone flag are
     * ignored.
     */
    public final void setEditMode(boolean editMode) {
        if (isTablet) {
            if (editMode && actionMode == null) {
                final View pageView = expandableList.getChildAt(currentPage);
                final ListView currentList = (ListView)pageView
                        .findViewById(R.id.expandable_item_content);
                // The current list has an adapter only after onLoaded received a non-empty result,
                // so empty, loading or failed pages do not enter edit mode.
                if (currentList.getAdapter() != null) {
                    actionMode = activity.startSupportActionMode(actionModeCallback);

                    // Looks up the platform's action mode close button by resource name. If that
                    // view exists and has at least two children, the text of the second child is
                    // cleared.
                    int resId = Resources.getSystem().getIdentifier(
                            "action_mode_close_button", "id", "android");
                    final View actionModeCloseContView = activity.findViewById(resId);
                    if (actionModeCloseContView != null) {
                        final LinearLayout parentLayout = (LinearLayout)actionModeCloseContView;
                        if (parentLayout.getChildCount() > 1) {
                            final View actionModeCloseButtonContainer = parentLayout.getChildAt(1);
                            if (actionModeCloseButtonContainer != null) {
                                final TextView actionModeCloseButton =
                                        (TextView)actionModeCloseButtonContainer;
                                actionModeCloseButton.setText("");
                            }
                        }
                    }
                }
            } else if (!editMode && actionMode != null) {
                // Finishing calls onDestroyActionMode, which resets editMode and actionMode.
                actionMode.finish();
            }
        } else {
            if (editMode == this.editMode) {
                return;
            }
            this.editMode = editMode;
            activity.supportInvalidateOptionsMenu();
            if (!isTablet) {
                doneButton.startAnimation(this.editMode ? showAnimation : hideAnimation);
            }
        }
    }

    /**
     * Both animations run with the button at a top margin of minus its height, which is the same
     * as its initial hidden layout. onAnimationEnd then sets the margin back to 0.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)doneButton.getLayoutParams();
        params.topMargin = -doneButtonHeight;
        doneButton.setLayoutParams(params);

        if (animation == showAnimation) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            // Restore the clear button when edit mode ends.
            final PageState historyState = pageStates.get(PageType.HISTORY);
            if (historyState != null && historyState.emptyView != null) {
                // Matches the list: the clear button is visible when history has items shown, and
                // gone when the list is hidden for an empty, loading or failed page.
                historyState.emptyView.setVisibility(historyState.listView.getVisibility());
            }
        }
    }

    /**
     * After show, the button keeps a zero margin and the history clear button is hidden. After
     * hide, the done button is set to GONE. Every attached list is then refreshed so its rows are
     * rebuilt under the new editMode.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)doneButton.getLayoutParams();
        params.topMargin = 0;
        doneButton.setLayoutParams(params);

        if (animation == showAnimation) {
            // Hide the clear button while in edit mode.
            final PageState historyState = pageStates.get(PageType.HISTORY);
            if (historyState != null && historyState.emptyView != null) {
                historyState.emptyView.setVisibility(View.GONE);
            }
        } else {
            doneButton.setVisibility(View.GONE);
        }
        // Iterates all pages, not just the current one, because editMode applies to both lists.
        for (PageState cachedState : pageStates.values()) {
            if (cachedState != null && cachedState.listView != null) {
                final ContentListController adapter = (ContentListController)cachedState.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    /**
     * Returns early without an active activity, without attached views, or while a load is in
     * progress. It then resets the page's views on the UI thread and, in the background, resets
     * the feed and requests items. History always loads; favorites load only with an auth token,
     * and otherwise show the login prompt with no request.
     */
    public final void loadPage(@NonNull final PageType pageType) {
        final PageState state = pageStates.get(pageType);
        if (!isActivityActive() || state == null || state.listView == null || state.loading) {
            return;
        }
        // Logged out: HISTORY gives true and FAVORITES gives false. Logged in: both give true.
        final boolean loadItems = (pageType == PageType.HISTORY || AccountSession.hasAuthToken());
        // Set before the UI work is posted, so a second call made before the runnable runs returns
        // early.
        state.loading = true;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    state.listView.setVisibility(View.GONE);
                    if (state.emptyView != null) {
                        state.emptyView.setVisibility(View.GONE);
                    }
                    state.errorView.setVisibility(View.GONE);
                    if (loadItems) {
                        state.titleView.setVisibility(View.GONE);
                        state.loadingView.showAnimation(true);
                    } else {
                        state.loadingView.showAnimation(false);
                        state.titleView.setText(pageType.loginPromptRes);
                        state.titleView.setVisibility(View.VISIBLE);
                        // No request is sent in this branch, so no callback will clear the flag.
                        // Without this line the page would ignore every later loadPage call.
                        state.loading = false;
                    }
                    // Detaches the previous controller so its old items are not shown while the
                    // new load runs.
                    if (state.listAdapter != null) {
                        state.listView.setAdapter(null);
                        state.listAdapter = null;
                    }
                    // The feed reset runs in the background for both branches, so logged-out
                    // favorites also lose their previous items.
                    ContentHelper.runInBackground(new Runnable() {
                        @Override
                        public final void run() {
                            final MyStuffFeed feed = state.feed;
                            feed.replaceItems(null);
                            if (feed.pageType == PageType.FAVORITES && feed.favoritesParser != null) {
                                // Restarts favorites paging from page 1 with the end marker
                                // cleared, so the reload fetches from the start.
                                feed.favoritesParser.endReached = false;
                                /* Reset the favorites paging. */
                                feed.favoritesParser.pageNumber = 1;
                            }
                            if (loadItems) {
                                // The pageType passed here is returned as the data argument of
                                // onLoaded or onLoadError, which cast it back to find the
                                // PageState.
                                PageBuilder.loadItemsWithCallback(state.feed, false, MyStuffFragment.this,
                                                                  pageType);
                            }
                        }
                    }, "ClearFeedItems");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * data is the PageType given by loadPage. The callback is dropped when the activity is
     * inactive or the state was cleared. An empty result shows the page's empty text. A non-empty
     * result shows the list and creates its controller, but only while the fragment is still
     * added.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void onLoaded(PageBuilder.Pageable<ContentItem> loadable, @NonNull ArrayList<ContentItem> items,
                               Object data) {
        if (!isActivityActive()) {
            return;
        }
        final PageType pageType = (PageType)data;
        final PageState state = pageStates.get(pageType);
        if (state == null) {
            return;
        }
        state.loading = false;
        state.loadingView.showAnimation(false);

        if (ContentHelper.isEmptyCollection(items)) {
            state.listView.setVisibility(View.GONE);
            if (state.emptyView != null) {
                state.emptyView.setVisibility(View.GONE);
            }
            state.titleView.setText(pageType.emptyTextRes);
            state.titleView.setVisibility(View.VISIBLE);
        } else {
            state.titleView.setVisibility(View.GONE);
            state.listView.setVisibility(View.VISIBLE);
            // The clear button appears only on phones, only for non-empty history and not during
            // edit mode, matching what onAnimationEnd does.
            if (!isTablet && pageType == PageType.HISTORY && !editMode && state.emptyView != null) {
                state.emptyView.setVisibility(View.VISIBLE);
            }
            if (isAdded()) {
                // The controller wraps this page's feed and the loaded items in the MY_STUFF
                // style. It is kept in state.listAdapter so loadPage can detach it before the next
                // load.
                state.listAdapter = activity.createListController(state.listView, null, state.feed, items,
                                                                    ContentListAdapter.Style.MY_STUFF);
                state.listView.setTag(pageType);
                state.listView.setAdapter(state.listAdapter);
                state.listView.setDividerHeight(0);
            }
        }
    }

    /**
     * Stops the spinner and clears the loading flag so that a retry or page reselection can start
     * a new load.
     */
    @Override
    public final void onLoadError(Object data) {
        if (!isActivityActive()) {
            return;
        }
        final PageType pageType = (PageType)data;
        final PageState state = pageStates.get(pageType);
        if (state == null) {
            return;
        }
        state.loading = false;
        state.loadingView.showAnimation(false);
        // The retry view is shown to logged-in users and for history. Logged-out favorites already
        // show the login prompt instead.
        state.errorView.setVisibility((loggedIn || pageType == PageType.HISTORY ? View.VISIBLE : View.GONE));
    }

    /**
     * Tab buttons map to pageTypes indices 0 and 1, the done button leaves phone edit mode, and
     * the clear button asks for confirmation before clearing history. The header login controls
     * open the login dialog. Any other id is logged as unhandled.
     */
    @Override
    public final void onClick(@NonNull View view) {
        final int viewId = view.getId();
        if (viewId == R.id.history_btn) {
            selectPage(0);
        } else if (viewId == R.id.favorites_btn) {
            selectPage(1);
        } else if (viewId == R.id.edit_done_btn) {
            setEditMode(false);
        } else if (viewId == R.id.clear_btn) {
            // The cancel button is added first and OK second, and the listener treats index 1 as
            // confirmation.
            final ThemedDialogBuilder builder = ThemedDialogBuilder.create(activity, "MyStuff", "history_clear")
                               .setTitle(R.string.my_stuff_history_clear)
                               .setDescription(R.string.my_stuff_history_clear_confirm);
            builder.horizontalButtons = true;
            final ThemedDialogBuilder dialog = builder
                               .addSecondaryButton(android.R.string.cancel, "cancel")
                               .addPrimaryButton(android.R.string.ok, "ok");
            dialog.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                                   @Override
                                   public boolean onButtonClick(int buttonIndex) {
                                       if (buttonIndex == 1) {
                                           // false means a full user-initiated clear, which
                                           // clearHistory also reports to Tracker as remove_all.
                                           clearHistory(false);
                                       }
                                       return true;
                                   }
                               };
            dialog.show((LifecycleActivity)activity);
        } else if (viewId == R.id.header_login_button || viewId == R.id.header_facebook_frame) {
            // Hides the channel fragment state, then opens the login dialog.
            activity.hideChannelFragmentState();

            // The header is not refreshed here; that happens in onLoginChanged and onStart through
            // refreshHeader.
            LoginDialog.create(activity).setListener(new LoginDialog.LoginListener() {
                @Override
                public void onLoggedIn(String accessToken) {
                    // Returns early once the fragment has lost its activity reference.
                    if (MyStuffFragment.this.activity == null) {
                        return;
                    }
                    if (AccountSession.hasAuthToken()) {
                        Logger.info(fragmentClass, "UserAuthToken grabbed");
                    } else {
                        ContentHelper.showToastResource(R.string.login_fail, Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onDismissed(boolean accessTokenSet) {
                }
            });
        } else {
            Logger.error(fragmentClass, "Unhandled onClick(" + view.toString() + ")");
        }
    }

    /**
     * index is a pageTypes position; disabled entries are ignored. On phones the pager moves, and
     * onPageSelected then updates currentPage, the tab and tracking. On tablets the matching child
     * is activated and the ActiveViewChangeListener does the same work.
     */
    public final void selectPage(int index) {
        if (pageTypes[index] != null) {
            if (pager != null) {
                pager.setCurrentItem(index);
            } else if (expandableList != null
                       && expandableList.getChildAt(index) instanceof ExpandableItemList.ExpandableItem) {
                expandableList.setActiveChild((ExpandableItemList.ExpandableItem)expandableList.getChildAt(index));
            }
        }
    }

    /**
     * Tablet-only: it reads the active expandable child and does nothing unless editMode is set.
     * It flips the selection flag of the feed item at itemPos, redraws only the visible row
     * holding that item, and updates the spinner count and ActionMode menu. For example, with the
     * first visible position at 5 and the item at 7, child 2 is rebound.
     */
    public final void toggleSelection(Object item, int itemPos) {
        if (!editMode) {
            return;
        }
        final View pageView = expandableList.getChildAt(expandableList.getActiveViewIndex());
        final ListView list = (ListView)pageView.findViewById(R.id.expandable_item_content);
        final ContentItem contentItem =
                (ContentItem)pageStates.get(pageTypes[currentPage]).feed.getItems().get(itemPos);
        // featured serves as the selection flag; countSelected, selectAll, shareSelected and
        // deleteSelected all read it.
        contentItem.featured = !contentItem.featured;
        editSpinnerAdapter.notifyDataSetChanged();
        final int start = list.getFirstVisiblePosition();
        final int end = list.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            // Compared by identity, so the row must show the same object that the feed holds.
            if (item == list.getItemAtPosition(i)) {
                final View view = list.getChildAt(i - start);
                /* This only updates the view. */
                list.getAdapter().getView(i, view, list);
                break;
            }
        }
        // Lets onPrepareActionMode show share once at least one item is selected.
        actionMode.invalidate();
    }

    /**
     * Sets or clears the flag on every item of the current feed and refreshes the active tablet
     * list. It does nothing if the feed has no items list.
     */
    private void selectAll(boolean selected) {
        final ArrayList<ContentItem> items =
             pageStates.get(pageTypes[currentPage]).feed.getItems();
        if (items != null) {
            int i = 0;
            for (int count = items.size(); i < count; i++) {
                items.get(i).featured = selected;
            }
            final View pageView = expandableList.getChildAt(expandableList.getActiveViewIndex());
            final ListView list = (ListView)pageView.findViewById(R.id.expandable_item_content);
            final ContentListController adapter = (ContentListController)list.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Spinner position 0 is the count header, 1 selects every item, and 2 clears the selection.
     * Resetting to 0 keeps the header displayed and lets the same choice be picked again, since a
     * spinner reports only changes of selection.
     */
    @Override
    public final void onItemSelected(@NonNull AdapterView<?> parent, View view, int position, long id) {
        final int viewId = parent.getId();
        if (viewId == R.id.edit_mode_selection) {
            if (position == 1) {
                selectAll(true);
            } else if (position == 2) {
                selectAll(false);
            }
            parent.setSelection(0);
            editSpinnerAdapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Uses the first selected title as the subject and adds a "title, url" line ending in \r\n for
     * each selected item that has a share URL. For example, with A selected (url u1), B not
     * selected and C selected with no url, the result is "A" and "A, u1\r\n". List positions are
     * matched to feed items at the same index.
     */
    public final void shareSelected() {
        selectedTitle = "";
        selectedTitles = "";
        final View pageView = expandableList.getChildAt(currentPage);
        final ListView list = (ListView)pageView.findViewById(R.id.expandable_item_content);
        int remaining = countSelected();
        if (remaining > 0) {
            ArrayList<ContentItem> items = pageStates.get(pageTypes[currentPage]).feed.getItems();
            int total = list.getCount();
            for (int e = 0; e < total; e++) {
                // Stops as soon as every counted selection has been seen.
                if (remaining == 0) {
                    break;
                }
                ContentItem item = items.get(e);
                if (item.featured) {
                    if (TextUtils.isEmpty(selectedTitle)) {
                        selectedTitle = item.title;
                    }
                    final String shareUrl = item.shareUrl;
                    if (!TextUtils.isEmpty(shareUrl)) {
                        selectedTitles += item.title + ", " + shareUrl.trim() + "\r\n";
                    }
                    remaining--;
                }
            }
        }
        // Called even when nothing is selected, in which case both strings are empty.
        ContentHelper.shareText(selectedTitle, selectedTitles, activity);
    }

    /**
     * Does nothing without a selection. Otherwise it confirms, then deletes from the current page:
     * index 0 removes history entries, and index 1 asks the MY_STUFF renderer to delete each
     * selected favorite. Favorites finish the ActionMode and reload at once; history does so from
     * its delete listener.
     */
    protected final void deleteSelected() {
        if (countSelected() <= 0) {
            return;
        }

        int confirmMessageId = 0;
        // Index 0 is history and 1 is favorites, matching the fixed pageTypes positions.
        switch (currentPage) {
            case 0:
                confirmMessageId = R.string.my_stuff_history_delete_confirm;
                break;
            case 1:
                confirmMessageId = R.string.my_stuff_favorites_delete_confirm;
                break;
        }

        final ThemedDialogBuilder builder = ThemedDialogBuilder.create(activity, "MyStuff", "history_clear")
                           .setTitle(R.string.my_stuff_delete)
                           .setDescription(confirmMessageId);
        builder.horizontalButtons = true;
        final ThemedDialogBuilder dialog = builder
                           .addSecondaryButton(android.R.string.cancel, "cancel")
                           .addPrimaryButton(android.R.string.ok, "ok");
        dialog.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                               @Override
                               public boolean onButtonClick(int buttonIndex) {
                                   if (buttonIndex == 1) {
                                       ArrayList<ContentItem> items;
                                       final View pageView = expandableList.getChildAt(
                                               currentPage);
                                       final ListView list = (ListView)pageView.findViewById(
                                               R.id.expandable_item_content);

                                       int totalListItemCount = list.getCount();
                                       int itemCount = countSelected();
                                       switch (currentPage) {
                                           case 0:
                                               // Clear the whole history when every item is selected.
                                               if (totalListItemCount == itemCount) {
                                                   // true makes clearHistory skip the remove_all
                                                   // tracking; remote clearing still follows the login
                                                   // state.
                                                   clearHistory(true);
                                                   break;
                                               }
                                               // PageType.values()[0] is HISTORY, which is the same
                                               // type as pageTypes[0].
                                               items = pageStates.get(
                                                                  PageType.values()[currentPage]).feed
                                                              .getItems();

                                               final ArrayList<ContentItem> selected =
                                                       new ArrayList<>();
                                               // Sized to the whole list, with the item id at each
                                               // selected position and 0 elsewhere. For example, a
                                               // 4-row list with rows 1 and 3 selected gives [0,
                                               // id1, 0, id3].
                                               int[] deleteMap = new int[totalListItemCount];
                                               for (int e = 0; e < totalListItemCount; e++) {
                                                   if (itemCount == 0) {
                                                       break;
                                                   }
                                                   ContentItem item = items.get(e);
                                                   if (item.featured) {
                                                       deleteMap[e] = item.id;
                                                       selected.add(item);
                                                       itemCount--;
                                                   }
                                               }
                                               final String failMessage =
                                                       activity.getString(R.string.history_content_delete_fail);
                                               // performDelete removes the selected ids from the
                                               // local HistoryDatabase. It then returns to the UI
                                               // thread, because ending the ActionMode and
                                               // reloading touch views.
                                               WatchedHistoryPager.DeleteListener deleteListener =
                                                       new WatchedHistoryPager.DeleteListener(failMessage){
                                                           @Override
                                                           public void performDelete() {
                                                               final HistoryDatabase database = HistoryDatabase.getInstance();
                                                               if (selected != null) {
                                                                   String[] ids = new String[selected.size()];
                                                                   int x = 0;
                                                                   for (Content content : selected) {
                                                                       // HistoryDatabase.deleteByIds takes the ids as
                                                                       // strings.
                                                                       ids[x] = String.valueOf(content.id);
                                                                       x++;
                                                                   }
                                                                   database.deleteByIds(ids);
                                                               }
                                                               activity.runOnUiThread(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       if (actionMode != null) {
                                                                           actionMode.finish();
                                                                       }
                                                                       loadPage(PageType.HISTORY);
                                                                   }
                                                               });
                                                           }
                                                       };
                                               WatchedHistoryPager pager = new WatchedHistoryPager();
                                               // WatchedHistoryPager.deleteHistory receives the
                                               // positional id map together with the listener that
                                               // performs the local delete.
                                               pager.deleteHistory(deleteMap, deleteListener);
                                               break;

                                           case 1:
                                               // Delete the selected favorites.
                                               items = pageStates.get(PageType.values()[currentPage]).feed.getItems();
                                               for (int e = 0; e < totalListItemCount; e++) {
                                                   if (itemCount == 0) {
                                                       break;
                                                   }
                                                   ContentItem item = items.get(e);
                                                   // Only MyStuffItem rows can be passed to the
                                                   // renderer's deleteItem, so other item types are
                                                   // skipped.
                                                   if (item instanceof MyStuffItem) {
                                                       if (item.featured) {
                                                           ((MyStuffRenderer)ContentListAdapter.ListItemType.MY_STUFF.renderer)
                                                                   .deleteItem((MyStuffItem)item);
                                                           itemCount--;
                                                       }
                                                   }
                                               }
                                               break;
                                           default:
                                               // Reached only if currentPage is neither 0 nor 1; it
                                               // logs the index and ends edit mode without
                                               // deleting.
                                               Logger.error(fragmentClass,
                                                            "Invalid/Unsupported page index " +
                                                            currentPage);
                                               if (actionMode != null) {
                                                   actionMode.finish();
                                               }
                                               return true;
                                       }
                                       if (currentPage != 0) { // History reloads after its delete completes.
                                           if (actionMode != null) {
                                               actionMode.finish();
                                           }
                                           loadPage(PageType.values()[currentPage]);
                                       }
                                   }
                                   return true;
                               }
                           };
        dialog.show((LifecycleActivity)activity);
    }

    /**
     * keepFile is copied into localOnly, and in this code it only decides whether the clear is
     * tracked. With a token, the server delete-all request goes first and its callback wraps the
     * listener. Without a token, deleteListener.complete(true) is called directly with no request.
     * In both cases the listener empties the local database and reloads history.
     */
    protected final void clearHistory(boolean keepFile) {
        final boolean localOnly = keepFile;
        final String failMessage = activity.getString(R.string.history_content_delete_fail);
        WatchedHistoryPager.DeleteListener deleteListener =
                new WatchedHistoryPager.DeleteListener(failMessage) {
                    @Override
                    public void performDelete() {
                        // Delete the local history.
                        final HistoryDatabase database = HistoryDatabase.getInstance();
                        database.deleteAll();

                        // localOnly is set when this runs as part of deleting selected items.
                        if (!localOnly) {
                            // Full clears from the clear button are tracked; clears made because
                            // every row was selected for deletion are not.
                            Tracker.trackLabeledAction("MyStuff", "remove_all", getString(R.string.my_stuff_history_tab));
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                loadPage(PageType.HISTORY);
                            }
                        });
                    }
                };
        WatchedHistoryPager pager = new WatchedHistoryPager();
        if (AccountSession.hasAuthToken()) {
            // The delete-all request is sent with an empty JSON body.
            JSONObject data = new JSONObject();
            pager.requestWithParams(R.string.api_watched_delete_all, data, new WatchedHistoryPager.DeleteHistoryCallback(deleteListener));
        } else {
            deleteListener.complete(true);
        }
    }

    /**
     * Counts the items with the selection flag set in the current page's feed. It returns 0 when
     * no page is enabled or the feed has no items list.
     */
    protected final int countSelected() {
        if (pageCount <= 0) {
            return 0;
        }
        int count = 0;
        final ArrayList<ContentItem> items = pageStates.get(pageTypes[currentPage]).feed.getItems();
        if (items != null) {
            int i = 0;
            for (int size = items.size(); i < size; i++) {
                ContentItem item = items.get(i);
                if (item.featured)
                    count += 1;
            }
        }
        return count;
    }

    /**
     * May return null when currentPage points at a disabled entry or after onDestroyView cleared
     * the states.
     */
    public final PageState currentPageState() {
        return pageStates.get(pageTypes[currentPage]);
    }

    /**
     * Compares by reference, not equals, and returns -1 when the item is not in the current feed.
     */
    public final int indexOfItem(MyStuffItem item) {
        final ArrayList<ContentItem> items = pageStates.get(pageTypes[currentPage]).feed.getItems();
        for (int i = 0, size = items.size(); i < size; i++) {
            if (item == items.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final void onLoginChanged(boolean loggedIn) {
        // Ignores the parameter; refreshHeader reads the token itself and reloads the pages.
        refreshHeader();
    }

    /**
     * Called by the favorites parser through feed.favoritesListener. It marks each parsed item as
     * a favorite in the activity.
     */
    @Override
    public final void onContentsLoaded(@NonNull List<ContentItem> items) {
        for (ContentItem item : items) {
            activity.setFavoriteStateNotify(item.id, true, false);
        }
    }

    /**
     * Builds one page view per enabled PageType, wires its views into the existing PageState, and
     * starts its load.
     */
    private final class MyStuffPagerAdapter extends PagerAdapter {
        @NonNull
        @Override
        public final Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Maps a pager position to a pageTypes index by counting non-null entries. With [null,
            // FAVORITES], position 0 skips i=0 and stops at i=1, giving realIndex 1. With both
            // pages enabled, position 1 gives realIndex 1.
            int pageIndex = -1, realIndex = -1;
            for (int i = 0; pageIndex < position && i < pageTypes.length; i++) {
                if (pageTypes[i] != null) {
                    pageIndex++;
                    realIndex = i;
                }
            }
            final PageType pageType = pageTypes[realIndex];
            final LayoutInflater inflater =
                    (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View contentView = inflater.inflate(R.layout.my_stuff_list_page, null);
            final ListView list = (ListView)contentView.findViewById(R.id.list);
            final TextView title = (TextView)contentView.findViewById(R.id.text);
            final AnimationImageView loading = (AnimationImageView)contentView.findViewById(R.id.loading);
            final View networkError = contentView.findViewById(R.id.network_error);
            // The clear button goes to the fragment's onClick and is stored as emptyView, which
            // the history state logic shows and hides.
            final View clearButton = contentView.findViewById(R.id.clear_btn);
            clearButton.setOnClickListener(MyStuffFragment.this);
            // The retry button reloads only this page.
            networkError.findViewById(R.id.network_error_retry_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPage(pageType);
                }
            });

            // The state was created in setupPhoneContent. Once listView is set here, the following
            // loadPage call is no longer skipped.
            final PageState state = pageStates.get(pageType);
            state.listView = list;
            state.titleView = title;
            state.loadingView = loading;
            state.errorView = networkError;
            state.emptyView = clearButton;

            loadPage(pageType);

            list.setDividerHeight(0);
            container.addView(contentView, 0);
            return contentView;
        }

        @Override
        @SuppressWarnings("RefusedBequest")
        public final int getCount() {
            // Counts only enabled pages; instantiateItem translates positions back to pageTypes
            // indices.
            return pageCount;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // The inflated content view is itself the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
            // Detaches the page view that instantiateItem added.
            container.removeView((View)object);
        }
    }

    /**
     * Drives tablet edit mode. Creating it sets editMode, inflates the edit menu and installs the
     * selection spinner; preparing it shows share only when something is selected and login only
     * when logged out. Delete is handled here and other items go to the action bar controller.
     * Destroying it clears editMode and actionMode and refreshes the active list.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            editMode = true;
            activity.actionBarController.inflateMenu(R.menu.my_stuff_edit_mode, menu);
            View v = activity.getLayoutInflater().inflate(R.layout.my_stuff_edit_mode_actionbar, null);
            mode.setCustomView(v);
            // Created once and reused across edit sessions; onResume and the selection methods
            // notify it.
            if (editSpinnerAdapter == null) {
                String[] modes = activity.getResources().getStringArray(R.array.my_stuff_edit_selection);
                editSpinnerAdapter = new EditModeSpinnerAdapter(activity, modes);
            }
            Spinner sp = (Spinner)v.findViewById(R.id.edit_mode_selection);
            editSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(editSpinnerAdapter);
            sp.setOnItemSelectedListener(MyStuffFragment.this);

            // Refreshes the active tablet list so its rows are rebuilt with editMode set.
            final View pageView = expandableList.getChildAt(expandableList.getActiveViewIndex());
            final ListView list = (ListView)pageView.findViewById(R.id.expandable_item_content);
            ((ContentListController)list.getAdapter()).notifyDataSetChanged();
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            editMode = true;
            // Re-evaluated on each invalidate from toggleSelection, onItemSelected and
            // refreshHeader.
            menu.findItem(R.id.menu_share).setVisible(countSelected() > 0);
            final MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
            if (loginMenuItem != null) {
                loginMenuItem.setVisible(!AccountSession.hasAuthToken());
            }
            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;
            if (item.getItemId() == R.id.menu_delete) {
                deleteSelected();
                handled = true;
            } else {
                handled = activity.actionBarController.handleMenuItem(item);
            }
            return handled;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            MyStuffFragment.this.editMode = false;
            // Clearing this lets the next setEditMode(true) start a new ActionMode.
            MyStuffFragment.this.actionMode = null;
            final View pageView = expandableList.getChildAt(expandableList.getActiveViewIndex());
            final ListView list = (ListView)pageView.findViewById(R.id.expandable_item_content);
            final ContentListController adapter = (ContentListController)list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Position 0 is a count header rebuilt on every getView, and the later positions are the
     * selection choices. For example, with 3 items selected the header reads "3 " followed by the
     * my_stuff_select string.
     */
    private final class EditModeSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
        public EditModeSpinnerAdapter(@NonNull Context ctx, @NonNull String[] modes) {
            super(ctx, android.R.layout.simple_spinner_item, modes);
        }

        @NonNull
        @Override
        public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view;
            if (position == 0) { // This is the header/selection header, not available dropdowns.
                TextView header = new TextView(activity);
                int selectedCount = countSelected();
                StringBuilder sb = new StringBuilder();
                sb.append(selectedCount).append(" ").append(getResources().getString(R.string.my_stuff_select));
                header.setText(sb.toString());
                view = header;
            } else {
                // Passes null instead of convertView, so a new row view is built each time.
                view = super.getView(position, null, parent);
            }
            return view;
        }

        @Nullable
        @Override
        public final View getDropDownView(int position, View view, @NonNull ViewGroup parent) {
            final View result;
            // The header row is zero-height and GONE so it takes no space in the dropdown.
            if (position == 0) { // Zero height for the selection header, it already displays in edit bar.
                TextView header = new TextView(activity);
                header.setHeight(0);
                header.setVisibility(View.GONE);
                result = header;
            } else {
                result = super.getDropDownView(position, null, parent);
            }
            // Hide the scrollbar.
            parent.setVerticalScrollBarEnabled(false);
            return result;
        }
    }
}
