/*
 * Drives a content details page: it loads a content's page modules, then fills comment and related
 * drawers, an up-next strip, header text and an ad slot, and runs the end-of-playback countdown
 * and rate or share prompts. A tablet or phone ContentFragmentWorker, picked once when the
 * instance is built, owns the drawer views, and this class feeds it labels, counts and open or
 * closed state. A PlaybackQueue holds the feed, item list and paging restored from the fragment
 * arguments. The usual path is onActivityCreated, then playContent and loadContent, then
 * onModulesLoaded or onModulesError, which hand results to applyContent, showComments,
 * setRelatedContent, refreshDrawers and refreshUpNext. View fields are set by setupTabletContent
 * or setupPhoneContent and cleared in onDestroyView, so most UI methods first check rootView.
 */
package com.sellalia.common.catalog.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.DimenRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.catalog.activity.DrawerToggleWorker;
import com.sellalia.common.catalog.activity.PlaybackQueue;
import com.sellalia.common.catalog.activity.TabletContentFragmentWorker;
import com.sellalia.common.catalog.activity.adapters.CommentPagingAdapter;
import com.sellalia.common.catalog.activity.adapters.PagedContentLoader;
import com.sellalia.common.catalog.activity.adapters.ThumbnailAdapter;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.CurrentContentItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.network.feed.NextContentListItem;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.Countdown;
import com.sellalia.common.catalog.view.ScrollingTextView;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.view.ExpandableItemList;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.MaxHeightFrameLayout;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.AnimationImageView;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.tagmanager.Container;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the up-next adapter, the related-item click, the reaction to a selected
 * content and the end of playback. Everything else is driven by the lifecycle callbacks and
 * listeners this class registers on itself.
 */
public abstract class ContentDetailsFragment extends AdFragment implements View.OnClickListener,
        Animation.AnimationListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, CommentPagingAdapter.PagingCallback,
        PlaybackQueue.FeedNextListener, PageBuilderItemBase.PageModulesCallback,
        ThemedDialogBuilder.DialogCustomizer, WindowToggleView.FullscreenEventListener,
        ShareableFragment {

    /**
     * End screens before the rate (tabletSpan) and share (phoneSpan) prompts, read by
     * AppPreferences: 2 with debug logging on, 10 otherwise.
     */
    public static final int tabletSpan = Logger.debug ? 2 : 10;
    /**
     * Same values as tabletSpan, with the test written the other way round.
     */
    public static final int phoneSpan = !Logger.debug ? 10 : 2;
    /**
     * Copied from ContentItem.sequence in applyContent and passed as the second argument of
     * updateProgress by postComment.
     */
    protected int episodeNumber;
    /**
     * Set when a rate or share dialog is shown. While true, startCountdown refuses to start, and
     * onReplayClick clears it.
     */
    protected boolean promptShown;
    /**
     * Latest up-next page from onModulesLoaded. It feeds the up-next adapter, up-next clicks and
     * the first choice in getCurrentContent.
     */
    protected NextContentListItem feedPage;
    protected LinearDialogFrame dialogFrame;
    protected CommentPagingAdapter commentsAdapter;
    /**
     * Related list last passed to setRelatedContent. It is also the last fallback in
     * getCurrentContent and is handed to onRelatedItemClick.
     */
    protected ArrayList<ContentItem> relatedItems;
    /**
     * The single ad frame moved between tablet panel footers by setLandscapeLayout. On phones it
     * is the page's only ad layout.
     */
    AdFrame landscapeAdFrame;
    protected View retryButton;
    TextView descriptionView;
    protected ThumbnailAdapter.ThumbStyle thumbStyle;
    protected TextView viewCountView;
    protected ExpandableItemList drawersList;
    /**
     * Frame whose visibility, obscured state and refresh this class controls. Replacing it through
     * setAdFrame destroys the previous frame.
     */
    AdFrame activeAdFrame;
    /**
     * Null when the subclass returns none or when refreshUpNext finds no items, and in both cases
     * the up-next layout is hidden.
     */
    protected PagedContentLoader upNextAdapter;
    protected HorizontalListView upNextList;
    protected View upNextLayout;
    protected View upNextOverlay;
    protected AnimationImageView upNextLoading;
    protected TextView upNextText;
    protected ThumbnailAdapter.ThumbStyle relatedThumbStyle;
    protected ViewGroup contentWindow;
    protected View contentDetailsFrame;
    ScrollingTextView headerText;
    /**
     * Becomes true after the first non-empty onModulesLoaded and never goes back to false. It
     * gates ad visibility and drawer refresh on configuration change.
     */
    boolean contentLoaded;
    /**
     * Despite its name this holds milliseconds: the next whole-second threshold at which the
     * countdown text changes.
     */
    private int countdownSeconds;
    boolean fullscreenActive;
    /**
     * Tracks the int visibility callback. refreshAd does nothing while it is false.
     */
    boolean visibleToUser;
    public boolean postingComment;
    protected int commentCount;
    /**
     * Volatile because it and countdownTask are read by the repeating countdown runnable. Set by
     * cancelCountdown and cleared by onReplayClick or when the page becomes visible.
     */
    volatile boolean countdownCancelled;
    private AdapterView<ListAdapter> relatedListView;
    private ThumbnailAdapter relatedAdapter;
    View commentsRetryButton;
    private View relatedRetryButton;
    AnimationImageView commentsLoading;
    private AnimationImageView relatedLoading;
    /**
     * Gallery entry whose comments are showing. Retry and drawer-open reload this entry rather
     * than the whole gallery.
     */
    private ContentItem commentsContent;
    private View commentsContainer;
    private View relatedContainer;
    /**
     * Related thumbnail size in pixels, computed once by computeThumbSize. Both stay 0 on sw720dp
     * screens or until it runs.
     */
    private int thumbWidth;
    private int thumbHeight;
    private ViewGroup controlsFrame;
    private TextView postCommentButton;
    /**
     * Set when refreshAd starts a refresh and cleared only in setAdFrame, so each assigned frame
     * gets at most one refresh from refreshAd.
     */
    private boolean adRefreshPending;
    private boolean obscured;
    /**
     * Drawer providers in arrival order, which becomes the order drawers are laid out in
     * refreshDrawers. drawerViews maps each type to its latest item.
     */
    private List<ContentFragmentWorker.DrawerProvider> drawerContents;
    private Map<ContentFragmentWorker.DrawerType, PageItem> drawerViews;
    /**
     * Text of the comment count built in onTotalCountChanged. postingLabel replaces it on the
     * title while a comment is being written.
     */
    private String commentsLabel;
    private String postingLabel;
    /**
     * The live countdown runnable. Replacing it or setting it to null stops the old one, because
     * the runnable only keeps running while this field still points to it.
     */
    private volatile Runnable countdownTask;
    /**
     * Milliseconds left in the countdown, reduced by the real time elapsed between runnable runs.
     */
    private int remainingMillis;
    private String categoryName;
    private String titleText;
    private boolean rateDialogShown;
    /**
     * Cap for the content window in tablet landscape: the smaller screen side minus the minimum
     * details height. For example, a 1200x1920 screen with a 400 px minimum gives 800.
     */
    private int maxWindowHeight;
    /**
     * Memo for getCurrentContent, cleared when onNextAvailabilityChanged(true) reports new
     * candidates.
     */
    private ContentItem cachedContent;
    /**
     * Star images of the rate dialog, filled by customize and cleared in onDestroyView.
     */
    private List<ImageView> rateStarViews;
    private EditText searchField;
    private ListView commentsList;
    protected Bundle arguments;
    protected Content content;
    protected ContentItem currentContent;
    protected Content.Type contentType;
    protected String contentTitle;
    protected String contentSubtitle;
    protected int viewCount;
    protected int contentId;
    /**
     * Attached to the up-next strip so that any touch there stops a running countdown. Returning
     * false leaves scrolling and clicks to the list.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (ContentDetailsFragment.this.countdownTask != null) {
                ContentDetailsFragment.this.cancelCountdown();
            }

            return false;
        }
    };
    /**
     * Returns false so the SearchView keeps its default close handling.
     */
    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public final boolean onClose() {
            return false;
        }
    };
    /**
     * A submitted query is handed to the activity's search and marked handled. Text changes are
     * left unhandled.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public final boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            ContentDetailsFragment.this.activity.showSearch(query);
            return true;
        }
    };
    /**
     * Field initializers run before either constructor body, so worker and helper exist by the
     * time setLabels calls worker.setFragment.
     */
    protected final ContentFragmentWorker worker = hideAdDialog();
    /**
     * Receives this fragment while it is still being constructed, so the queue must not call back
     * into it during construction.
     */
    protected final PlaybackQueue helper = new PlaybackQueue(this);

    @NonNull
    public static Bundle createArguments(Content content, FeedSection feed, PageBuilder.Pageable<? extends Content> pageParams, ArrayList<? extends Content> items, int selectedIndex) {
        return buildArguments(content, feed, pageParams, items, selectedIndex);
    }

    @NonNull
    public static Bundle buildArguments(Content content, FeedSection feed, PageBuilder.Pageable<? extends Content> pageParams, ArrayList<? extends Content> items, int selectedIndex) {
        return PlaybackQueue.createArguments(feed, pageParams, items, selectedIndex, content);
    }

    public ContentDetailsFragment() {
        setLabels(null, null);
    }

    /**
     * The category name labels the related drawer and its tracking events, and the title fills the
     * related tab text.
     */
    public ContentDetailsFragment(String categoryName, String title) {
        this.setLabels(categoryName, title);
    }

    private void setLabels(String categoryName, String title) {
        this.categoryName = categoryName;
        this.titleText = title;
        this.worker.setFragment(this);
    }

    @NonNull
    private static ContentFragmentWorker hideAdDialog() {
        return ContentHelper.isTabletDisplay() ? new TabletContentFragmentWorker() : new DrawerToggleWorker();
    }

    @NonNull
    public final ContentFragmentWorker getWorker() {
        return this.worker;
    }

    public final int getContentId() {
        return this.contentId;
    }

    /**
     * Re-registers only when a different field is passed, so repeated calls from findSearchField
     * add no extra listeners.
     */
    public final void setSearchField(@NonNull EditText field) {
        if (field != this.searchField) {
            this.searchField = field;
            this.searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(@NonNull final View view, @NonNull MotionEvent event) {
                    ContentDetailsFragment.this.cancelCountdown();
                    // Action 1 is MotionEvent.ACTION_UP. Focus is requested 600 ms after the
                    // finger lifts, and the false return lets the EditText handle the touch as
                    // usual.
                    if (event.getAction() == 1) {
                        ContentHelper.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                view.requestFocus();
                            }
                        }, 600L);
                    }

                    return false;
                }
            });
        }

    }

    @Nullable
    public final EditText findSearchField() {
        EditText searchText;
        if (this.commentsAdapter == null) {
            searchText = null;
        } else {
            searchText = this.commentsAdapter.getSearchText();
            if (searchText != null) {
                this.setSearchField(searchText);
            }
        }

        return searchText;
    }

    /**
     * Requires a comments adapter, which exists only after showComments ran with a non-null
     * content.
     */
    public final void notifyFeedChanged(Comment newComment) {
        this.commentsAdapter.addComment(newComment);
    }

    @Override
    public void attachMatrixListener(LinearDialogFrame frame) {
        this.dialogFrame = frame;
    }

    /**
     * Merges a content into page state. Non-null titles and non-zero view counts overwrite the
     * current values, and the id is taken only while still 0.
     */
    protected void applyContent(@NonNull Content content) {
        this.content = content;
        // Once the page holds a gallery, a non-gallery content such as one gallery image cannot
        // change contentId or contentType. Any content may change them while the page is not a
        // gallery.
        if (this.contentType != Content.Type.GALLERY || content.type == Content.Type.GALLERY) {
            if (this.contentId == 0) {
                this.contentId = content.id;
            }

            if (content.type != null) {
                this.contentType = content.type;
            }
        }

        if (content.title != null) {
            this.contentTitle = content.title;
        }

        if (content.viewCount != 0) {
            this.viewCount = content.viewCount;
        }

        // Only the model ContentItem carries a sequence and a share URL. The subtitle comes from
        // that URL resolved against contentId.
        if (content instanceof ContentItem) {
            this.episodeNumber = ((ContentItem) content).sequence;
            this.contentSubtitle = ContentHelper.resolveContentUrl(content.shareUrl, this.contentId);
        }

        this.worker.updateFavorite(content);
        this.refreshHeader();
    }

    /**
     * On a reload (isLoaded) only the superclass runs. Otherwise the playback queue is restored
     * from the arguments, and a fragment without arguments is removed and logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (this.isLoaded) {
            super.onActivityCreated(savedInstanceState);
        } else {
            this.arguments = this.getArguments();
            if (this.arguments != null) {
                this.helper.restoreState(this.arguments);
                // When the restored queue reports no more items, the next page is requested before
                // the current item is read.
                if (this.helper.hasNoMoreItems()) {
                    this.helper.loadNextPage();
                }

                this.content = this.helper.currentItem;
                int id = 0;
                if (this.content != null) {
                    this.applyContent(this.content);
                    id = this.content.id;
                }

                Logger.info(this.fragmentClass, "Content ID: " + id + " Title: " + this.contentTitle);
                // The superclass runs before playContent, so loading starts only after its setup,
                // and only for a non-zero id.
                super.onActivityCreated(savedInstanceState);
                if (id != 0) {
                    this.playContent(id, this.contentType);
                }
            } else {
                this.getFragmentManager().beginTransaction().remove(this).commit();
                Logger.error(this.fragmentClass, "No bundle data passed to content activity");
            }
        }

    }

    @Override
    protected void setupTabletContent() {
        super.setupTabletContent();
        Resources res = this.activity.getResources();
        this.contentWindow = (ViewGroup) this.rootView.findViewById(R.id.content_window);
        Point screenSize = ContentHelper.getRealScreenSize(this.activity);
        if (screenSize != null) {
            // Uses the real screen size; when it is unknown, maxWindowHeight stays at its previous
            // value.
            this.maxWindowHeight = Math.min(screenSize.x, screenSize.y) - res.getDimensionPixelSize(R.dimen.content_details_min_height);
        }

        this.contentDetailsFrame = this.rootView.findViewById(R.id.content_details_frame);
        ViewGroup portraitLists = (ViewGroup) this.rootView.findViewById(R.id.lists_portrait);
        TextView commentsLabel = (TextView) portraitLists.findViewById(R.id.content_details_label);
        ViewGroup commentsPanel = (ViewGroup) portraitLists.findViewById(R.id.comments_root);
        ViewGroup commentsFrame = (ViewGroup) portraitLists.findViewById(R.id.comments_frame);
        ViewGroup relatedPanel = (ViewGroup) portraitLists.findViewById(R.id.related_root);
        TextView relatedLabel = (TextView) portraitLists.findViewById(R.id.related_text);
        ViewGroup relatedFrame = (ViewGroup) portraitLists.findViewById(R.id.related_frame);
        ViewGroup portraitAdFrame = (ViewGroup) portraitLists.findViewById(R.id.ad_frame);
        this.postCommentButton = (TextView) portraitLists.findViewById(R.id.content_details_post_comment);
        this.postCommentButton.setOnClickListener(this);
        DisplayMetrics dm = res.getDisplayMetrics();
        int minDim = Math.min(dm.widthPixels, dm.heightPixels);
        // On sw600dp the comments column gets a fixed width, from the portrait minimum or else the
        // right drawer width, with no weight. In portrait that width feeds the thumbnail size.
        if (ContentHelper.isSw600dp()) {
            ViewGroup labelParent = (ViewGroup) commentsLabel.getParent().getParent();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) labelParent.getLayoutParams();
            int width = res.getDimensionPixelSize(R.dimen.content_comment_portrait_min_width);
            if (width == 0) {
                width = res.getDimensionPixelSize(R.dimen.right_drawer_width);
            }

            lp.width = width;
            lp.weight = 0.0F;
            labelParent.setLayoutParams(lp);
            if (!ContentHelper.isLandscape()) {
                this.computeThumbSize(minDim, width, res);
            }
        }

        this.worker.bindItem(new TabletContentFragmentWorker.PanelViews(TabletContentFragmentWorker.Orientation.PORTRAIT, portraitLists, commentsPanel, commentsFrame, commentsLabel, relatedPanel, relatedFrame, relatedLabel, portraitAdFrame));
        String relatedText = res.getString(R.string.content_details_tab_related, this.titleText);
        relatedLabel.setText(relatedText);
        ViewGroup landscapeLists = (ViewGroup) this.rootView.findViewById(R.id.lists_landscape);
        this.drawersList = (ExpandableItemList) landscapeLists.findViewById(R.id.drawers_root);
        ViewGroup landscapeCommentsFrame = (ViewGroup) landscapeLists.findViewById(R.id.comments_frame);
        TextView landscapeCommentsLabel = (TextView) landscapeCommentsFrame.findViewById(R.id.title_text);
        // Comments, related list, retry buttons and loading spinners are taken from the landscape
        // panel. These same views are later moved between panels, so each exists only once.
        this.commentsList = (ListView) landscapeCommentsFrame.findViewById(R.id.expandable_item_content);
        this.retryButton = ((View) this.commentsList.getParent()).findViewById(R.id.request_retry);
        this.retryButton.setOnClickListener(this);
        this.commentsContainer = (View) this.commentsList.getParent();
        this.commentsRetryButton = ((View) this.commentsList.getParent()).findViewById(R.id.content_details_page_comments_retry_btn);
        this.commentsLoading = (AnimationImageView) ((View) this.commentsList.getParent()).findViewById(R.id.loading);
        ViewGroup landscapeRelatedFrame = (ViewGroup) landscapeLists.findViewById(R.id.related_frame);
        TextView landscapeRelatedLabel = (TextView) landscapeRelatedFrame.findViewById(R.id.title_text);
        this.relatedListView = (ListView) landscapeRelatedFrame.findViewById(R.id.expandable_item_content);
        ((ListView) this.relatedListView).setDividerHeight(0);
        this.relatedContainer = (View) this.relatedListView.getParent();
        this.relatedRetryButton = this.relatedContainer.findViewById(R.id.content_details_page_related_retry_btn);
        this.relatedLoading = (AnimationImageView) this.relatedContainer.findViewById(R.id.loading);
        ViewGroup landscapeAdContainer = (ViewGroup) landscapeLists.findViewById(R.id.ad_frame);
        this.landscapeAdFrame = (AdFrame) landscapeLists.findViewById(R.id.ad_layout);
        TabletContentFragmentWorker.PanelViews landscapePanel = new TabletContentFragmentWorker.PanelViews(TabletContentFragmentWorker.Orientation.LANDSCAPE, landscapeLists, landscapeCommentsFrame, landscapeCommentsFrame, landscapeCommentsLabel, landscapeRelatedFrame, landscapeRelatedFrame, landscapeRelatedLabel, landscapeAdContainer);
        this.worker.bindItem(landscapePanel);
        landscapeRelatedLabel.setText(relatedText);
        ((TabletContentFragmentWorker) this.worker).activePanel = landscapePanel;
        landscapeLists.setVisibility(View.VISIBLE);
        this.setLandscapeLayout(ContentHelper.isLandscape());
        // Tablet ads accept rectangle and banner sizes. The phone path offers banner sizes only.
        this.landscapeAdFrame.bindAd(this.activity, this.getAdTag(), false, DfpAdWorker.rectangleAndBannerSizes);
        this.bindRelatedViews();
    }

    @Override
    protected void setupPhoneContent() {
        super.setupPhoneContent();
        this.controlsFrame = (ViewGroup) this.rootView.findViewById(R.id.content_details_ctrl);
        this.landscapeAdFrame = (AdFrame) this.rootView.findViewById(R.id.ad_layout);
        this.landscapeAdFrame.bindAd(this.activity, this.getAdTag(), false, DfpAdWorker.bannerSizes);
        this.contentWindow = (ViewGroup) this.rootView.findViewById(R.id.content_frame);
        this.contentDetailsFrame = this.rootView.findViewById(R.id.content_details_frame);
        Animation slideUp2 = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_up);
        Animation slideDown2 = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_down);
        slideUp2.setAnimationListener(this);
        slideDown2.setAnimationListener(this);
        Animation slideUp1 = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_up);
        Animation slideDown1 = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_down);
        slideUp1.setAnimationListener(this);
        slideDown1.setAnimationListener(this);
        this.headerText = (ScrollingTextView) this.rootView.findViewById(R.id.scrolling_header_text);
        if (this.headerText != null) {
            FeedSection theme = this.helper.feed;
            FeedSection.applyTextColor(this.headerText.getTextView(), theme != null ? theme.textColors : null);
        }

        Resources res = this.getResources();
        ToggleButton toggle = (ToggleButton) this.controlsFrame.findViewById(R.id.content_details_tab_comments);
        // The comments panel is wired only when its toggle exists in the layout. The toggle is
        // stored in the close button's tag so onClick can uncheck it.
        if (toggle != null) {
            toggle.setOnCheckedChangeListener(this);
            ViewGroup commentsPanel = (ViewGroup) this.rootView.findViewById(R.id.content_details_page_comments);
            this.retryButton = commentsPanel.findViewById(R.id.request_retry);
            this.retryButton.setOnClickListener(this);
            View closeButton = commentsPanel.findViewById(R.id.content_details_page_close_btn);
            closeButton.setTag(toggle);
            closeButton.setOnClickListener(this);
            this.commentsRetryButton = commentsPanel.findViewById(R.id.content_details_page_comments_retry_btn);
            TextView openLabel1 = (TextView) commentsPanel.findViewById(R.id.content_details_label);
            this.postCommentButton = (TextView) commentsPanel.findViewById(R.id.content_details_post_comment);
            this.postCommentButton.setOnClickListener(this);
            this.commentsList = (ListView) commentsPanel.findViewById(R.id.content_details_list);
            ViewGroup listParent = (ViewGroup) this.commentsList.getParent();
            this.commentsLoading = (AnimationImageView) commentsPanel.findViewById(R.id.loading);
            this.worker.bindItem((Object) new DrawerToggleWorker.DrawerEntry(ContentFragmentWorker.DrawerType.COMMENTS, toggle, commentsPanel, slideUp2, slideDown2, this.commentsRetryButton, this.commentsLoading, "Comments", "list_open", openLabel1, listParent, this.controlsFrame));
        }

        TextView label = null;
        // The related toggle shows the same related text whether checked or not.
        toggle = (ToggleButton) this.controlsFrame.findViewById(R.id.content_details_tab_related);
        if (toggle != null) {
            String relatedText = res.getString(R.string.content_details_tab_related, this.titleText);
            toggle.setTextOn(relatedText);
            toggle.setTextOff(relatedText);
            toggle.setText(relatedText);
            toggle.setOnCheckedChangeListener(this);
            ViewGroup relatedPanel = (ViewGroup) this.rootView.findViewById(R.id.content_details_page_related);
            View closeButton = relatedPanel.findViewById(R.id.content_details_page_close_btn);
            closeButton.setTag(toggle);
            closeButton.setOnClickListener(this);
            this.relatedRetryButton = relatedPanel.findViewById(R.id.content_details_page_related_retry_btn);
            label = (TextView) relatedPanel.findViewById(R.id.content_details_label);
            this.relatedListView = (AdapterView) relatedPanel.findViewById(R.id.content_details_horizontal_list);
            ViewGroup listParent = (ViewGroup) this.relatedListView.getParent();
            this.relatedLoading = (AnimationImageView) relatedPanel.findViewById(R.id.loading);
            this.worker.bindItem((Object) new DrawerToggleWorker.DrawerEntry(ContentFragmentWorker.DrawerType.RELATED, toggle, relatedPanel, slideUp1, slideDown1, this.relatedRetryButton, this.relatedLoading, this.categoryName, "related_open", label, listParent, this.controlsFrame));
        }

        // label stays null when the layout has no related toggle, so the related panel label is
        // set only when that panel was wired.
        if (label != null) {
            label.setText(res.getString(R.string.content_details_tab_related, this.titleText));
        }

        this.bindRelatedViews();
    }

    /**
     * Shared last step of both setup paths. It needs relatedListView, relatedLoading and the retry
     * buttons already found, and a missing one fails here.
     */
    private void bindRelatedViews() {
        this.postingLabel = this.getString(R.string.content_details_comments_label_posting);
        if (this.thumbStyle == null) {
            this.thumbStyle = this.createThumbStyle(R.dimen.content_details_space);
        }

        // The last constructor argument is true on phones only.
        this.relatedAdapter = new ThumbnailAdapter(this.activity, R.layout.content_details_related_item, this.thumbStyle, !this.isTablet);
        this.relatedAdapter.setThumbSize(this.thumbWidth, this.thumbHeight);
        this.relatedListView.setAdapter(this.relatedAdapter);
        this.relatedLoading.showAnimation(true);
        this.relatedListView.setOnItemClickListener(this);
        this.relatedRetryButton.setOnClickListener(this);
        this.commentsRetryButton.setOnClickListener(this);
        this.viewCountView = (TextView) this.rootView.findViewById(R.id.content_view_count);
        this.descriptionView = (TextView) this.rootView.findViewById(R.id.description);
        this.upNextList = (HorizontalListView) this.rootView.findViewById(R.id.playlist_up_next_thumbnails_list);
        if (this.upNextList != null) {
            // Screens counted as wide by isWideScreen use the taller up-next item height with the
            // title under the thumbnail; others put the title on the thumbnail.
            int maxHeight = this.isWideScreen() ? R.dimen.up_next_item_height_title_under_thumbnail : R.dimen.up_next_item_height_title_on_thumbnail;
            ContentHelper.setHeight(this.upNextList, this.getResources().getDimensionPixelSize(maxHeight));
            this.upNextList.setOnItemClickListener(this);
            this.upNextList.setOnTouchListener(this.touchListener);
            this.upNextLayout = this.rootView.findViewById(R.id.playlist_up_next_thumbnails_layout);
            this.upNextLoading = (AnimationImageView) this.rootView.findViewById(R.id.playlist_up_next_loading);
            this.upNextOverlay = this.rootView.findViewById(R.id.playlist_up_next_thumbnails_frame_overlay);
            this.upNextText = (TextView) this.rootView.findViewById(R.id.up_next_text);
            this.upNextAdapter = this.createUpNextAdapter();
            if (this.upNextAdapter == null) {
                this.upNextLayout.setVisibility(View.GONE);
            } else {
                this.upNextLayout.setVisibility(View.VISIBLE);
                this.upNextList.setAdapter(this.upNextAdapter);
            }
        }

        this.refreshHeader();
    }

    /**
     * Sizes related thumbnails to the space left beside the controls, at 16:9. It runs only while
     * thumbWidth is not positive and never on sw720dp, so the first result sticks.
     */
    private void computeThumbSize(int screenWidth, int controlsWidth, @NonNull Resources res) {
        if (this.thumbWidth <= 0 && !ContentHelper.isSw720dp()) {
            DisplayMetrics dm = res.getDisplayMetrics();
            int minDim = Math.min(dm.widthPixels, dm.heightPixels);
            // Zero arguments fall back to the smaller screen side and to the portrait minimum
            // width or the right drawer width.
            if (screenWidth == 0) {
                screenWidth = minDim;
            }

            if (controlsWidth == 0) {
                if (!ContentHelper.isLandscape()) {
                    controlsWidth = res.getDimensionPixelSize(R.dimen.content_comment_portrait_min_width);
                }

                if (controlsWidth == 0) {
                    controlsWidth = res.getDimensionPixelSize(R.dimen.right_drawer_width);
                }
            }

            // For example, 1200 screen, 400 controls, 16 margin and 8 padding give 1200 - 400 - 16
            // - 16 = 768 wide and 768 * 9 / 16 = 432 high.
            this.thumbWidth = screenWidth - controlsWidth - res.getDimensionPixelSize(R.dimen.content_view_margin) - res.getDimensionPixelSize(R.dimen.content_related_thumbnail_padding) * 2;
            this.thumbHeight = this.thumbWidth * 9 / 16;
        }

    }

    /**
     * Tablet only, since the worker is cast to the tablet class. Nothing moves when the active
     * panel already matches the requested orientation.
     */
    public final void setLandscapeLayout(boolean landscape) {
        if (this.contentWindow instanceof MaxHeightFrameLayout) {
            ((MaxHeightFrameLayout) this.contentWindow).setMaxHeight(landscape ? this.maxWindowHeight : 0);
        }

        TabletContentFragmentWorker wkr = (TabletContentFragmentWorker) this.worker;
        TabletContentFragmentWorker.PanelViews panel = wkr.activePanel;
        // Moves the single comments container, related container and ad frame out of the old
        // panel, hides it, resizes the window and details frame, and adds them to the new panel.
        if (landscape != (panel.orientation == TabletContentFragmentWorker.Orientation.LANDSCAPE)) {
            panel.side.removeView(this.commentsContainer);
            panel.actionBar.removeView(this.relatedContainer);
            if (panel.footer != null) {
                panel.footer.removeView(this.landscapeAdFrame);
                // The ad frame is released while it sits outside any footer. It is assigned again
                // only if the new panel has a footer and the fragment is attached.
                this.setAdFrame(null);
            }

            panel.root.setVisibility(View.GONE);
            Resources res = this.activity.getResources();
            this.computeThumbSize(0, 0, res);
            if (this.relatedAdapter != null) {
                this.relatedAdapter.setThumbSize(this.thumbWidth, this.thumbHeight);
            }

            int windowHeightPixels;
            int detailsHeightPixels;
            if (landscape) {
                windowHeightPixels = res.getDimensionPixelSize(R.dimen.content_window_height_landscape);
                // In landscape the details frame gets -1, the layout-params value for
                // match-parent, instead of a fixed height.
                detailsHeightPixels = -1;
            } else {
                windowHeightPixels = res.getDimensionPixelSize(R.dimen.content_window_height_portrait);
                detailsHeightPixels = res.getDimensionPixelSize(R.dimen.content_details_height);
            }

            TabletContentFragmentWorker.PanelViews newPanel = wkr.findPanel(landscape ? TabletContentFragmentWorker.Orientation.LANDSCAPE : TabletContentFragmentWorker.Orientation.PORTRAIT);
            wkr.activePanel = newPanel;
            ContentHelper.setHeight(this.contentWindow, windowHeightPixels);
            ContentHelper.setHeight(this.contentDetailsFrame, detailsHeightPixels);
            newPanel.side.addView(this.commentsContainer);
            newPanel.actionBar.addView(this.relatedContainer);
            if (newPanel.footer != null) {
                newPanel.footer.addView(this.landscapeAdFrame);
                if (this.isAttached) {
                    this.setAdFrame(this.landscapeAdFrame);
                }
            }

            newPanel.root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Scrolling restarts on a posted runnable, after the new configuration is applied, and
        // only while the view still exists.
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                if (ContentDetailsFragment.this.rootView != null) {
                    ContentDetailsFragment.this.startScrolling(0);
                }

            }
        });
        // The worker gets the posting label while a comment is being written and the count label
        // otherwise.
        this.worker.onConfigChanged(newConfig, this.postingComment ? this.postingLabel : this.commentsLabel);
        if (this.isTablet && this.contentLoaded) {
            this.refreshDrawers();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onVisibilityChanged(int visible) {
        super.onVisibilityChanged(visible);
        this.visibleToUser = visible == View.VISIBLE;
        if (this.visibleToUser) {
            this.refreshAd();
        }

    }

    /**
     * Hides the up-next strip.
     *
     * @return true if it was showing
     */
    protected final boolean hideUpNext() {
        if (this.upNextLayout != null && this.upNextLayout.getVisibility() == View.VISIBLE) {
            this.upNextLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    protected boolean isWideScreen() {
        // For example, a phone 640 dp tall is wide, while one 600 dp tall is not.
        return this.isTablet || ContentHelper.getScreenHeightDp(this.activity) >= 620.0F;
    }

    @UiThread
    protected void refreshUpNext() {
        ArrayList items = this.feedPage != null ? this.feedPage.getItems() : null;
        if (this.upNextAdapter != null && !ContentHelper.isEmptyCollection(items)) {
            PagedContentLoader adapter = this.upNextAdapter;
            adapter.contentSource = this.feedPage;
            adapter.clearContent();
            this.upNextAdapter.addContent(this.feedPage.getItems());
            if (this.upNextLoading != null) {
                this.upNextLoading.showAnimation(false);
            }

            if (this.upNextText != null) {
                this.upNextText.setVisibility(View.VISIBLE);
            }
        } else if (this.upNextLayout != null) {
            this.upNextAdapter = null;
            this.upNextLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Requires a view. It updates title and scrolling, view count and description from current
     * fields, so applyContent and bindRelatedViews can call it at any time.
     */
    private void refreshHeader() {
        if (this.rootView != null) {
            this.refreshTitle();
            if (this.headerText != null) {
                this.startScrolling(1000);
            }

            if (this.viewCountView != null) {
                // The count is shown only when positive; a count of 0 hides the view.
                if (this.viewCount > 0) {
                    this.viewCountView.setText(ContentHelper.fromHtmlText(this.getString(R.string.cdp_view_count, ContentHelper.formatNumber(this.viewCount))));
                    this.viewCountView.setVisibility(View.VISIBLE);
                } else {
                    this.viewCountView.setVisibility(View.GONE);
                }
            }

            this.setDescription(this.getDescription());
        }

    }

    @Nullable
    String getDescription() {
        // Reads the merged content from onModulesLoaded, so it is null until modules arrive.
        return this.currentContent != null ? this.currentContent.description : null;
    }

    private void startScrolling(int delay) {
        // Scrolling is scheduled only when the header has text, at a speed taken from a dimension
        // resource in pixels per second, and repeats.
        if (this.headerText != null && !TextUtils.isEmpty(this.headerText.getText())) {
            int speed = this.getResources().getDimensionPixelSize(R.dimen.header_scroll_pixels_per_second);
            this.headerText.scheduleScroll(delay, speed);
            this.headerText.enableRepeat();
        }

    }

    protected void setDescription(String content) {
        if (this.descriptionView != null) {
            // Null or empty input clears the text. Other input is trimmed before HTML is stripped.
            this.descriptionView.setText(TextUtils.isEmpty(content) ? "" : ContentHelper.stripHtml(content.trim()));
        }

    }

    protected boolean isContentLoaded() {
        return this.contentLoaded;
    }

    final void refreshAdVisibility() {
        // Ads stay hidden until the page content has loaded.
        this.setAdVisible(this.isContentLoaded());
    }

    final void setAdVisible(boolean visible) {
        if (this.activeAdFrame != null) {
            this.activeAdFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                this.refreshAd();
            }
        }

    }

    @Override
    public void setObscured(boolean obscured) {
        this.obscured = obscured;
        this.refreshAdObscured();
    }

    @Override
    protected final void refreshAdObscured() {
        // Applies shouldHideAds to the active frame and refreshes it once it becomes visible
        // again.
        if (this.activeAdFrame != null) {
            boolean hide = this.shouldHideAds();
            this.activeAdFrame.setObscured(hide);
            if (!hide) {
                this.refreshAd();
            }
        }

    }

    @Override
    protected boolean shouldHideAds() {
        // Ads hide while something covers the screen, during fullscreen playback, while detached,
        // or when the superclass says so.
        return this.obscured || this.fullscreenActive || !this.isAttached || super.shouldHideAds();
    }

    void refreshAd() {
        // Refreshes only when no refresh is pending, the frame exists, is not obscured, is on
        // screen, and the page is visible to the user.
        if (!this.adRefreshPending && this.activeAdFrame != null && !this.activeAdFrame.obscured && this.activeAdFrame.isVisibleOnScreen() && this.visibleToUser) {
            this.adRefreshPending = true;
            this.activeAdFrame.setRefreshTimerEnabled(true);
            this.activeAdFrame.setDfpExtras(this.getAdExtras());
            this.activeAdFrame.refreshIfStale();
        }

    }

    final void findAdFrame(@IdRes int id) {
        // A missing view or an id of 0 clears the frame, which also destroys the previous one.
        this.setAdFrame(this.rootView != null && id != 0 ? (AdFrame) this.rootView.findViewById(id) : null);
    }

    final void setAdFrame(AdFrame frame) {
        // A frame is destroyed only when it is replaced by a different one, so setting the same
        // frame twice keeps it.
        if (this.activeAdFrame != null && this.activeAdFrame != frame) {
            this.activeAdFrame.onDestroy(null, null);
            this.activeAdFrame = null;
        }

        this.activeAdFrame = frame;
        this.adRefreshPending = false;
        this.refreshAdVisibility();
        this.refreshAdObscured();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.dialogFrame = null;
        this.searchField = null;
        this.commentsList = null;
        this.relatedListView = null;
        if (this.commentsAdapter != null) {
            this.commentsAdapter.cancelAnimation();
            this.commentsAdapter = null;
        }

        this.relatedAdapter = null;
        this.commentsRetryButton = null;
        this.relatedRetryButton = null;
        this.commentsLoading = null;
        this.relatedLoading = null;
        this.landscapeAdFrame = null;
        this.postCommentButton = null;
        this.upNextAdapter = null;
        this.upNextList = null;
        this.upNextLayout = null;
        this.upNextOverlay = null;
        this.upNextLoading = null;
        this.upNextText = null;
        this.contentWindow = null;
        this.contentDetailsFrame = null;
        this.commentsContainer = null;
        this.relatedContainer = null;
        this.controlsFrame = null;
        this.worker.refresh();
        // Clearing the task stops a running countdown, because the runnable keeps going only while
        // it is the current task.
        this.countdownTask = null;
        if (this.rateStarViews != null) {
            this.rateStarViews.clear();
            this.rateStarViews = null;
        }

    }

    @Override
    public void onPause() {
        // The countdown is cancelled before the superclass pauses, and the queue timer is
        // cancelled after.
        this.cancelCountdown();
        super.onPause();
        this.helper.cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the queue fetch the next page if it still needs one after the pause.
        this.helper.loadNextIfNeeded();
    }

    @Override
    public void onDetach() {
        // The ad frame is destroyed before detaching, so no ad outlives the host activity.
        if (this.activeAdFrame != null) {
            this.activeAdFrame.onDestroy(null, null);
            this.activeAdFrame = null;
        }

        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        if (item != null) {
            View view = item.getActionView();
            if (view != null) {
                SearchView searchView = (SearchView) view;
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        ContentDetailsFragment.this.cancelCountdown();
                    }
                });
                searchView.setOnQueryTextListener(this.searchQueryListener);
                searchView.setOnCloseListener(this.searchCloseListener);
            }

        }
    }

    /**
     * Works only with a view and a comments drawer known to the worker. The count resets to -1 and
     * the spinner shows; a null content leaves it there without building an adapter.
     */
    public final void showComments(ContentItem content) {
        if (this.rootView != null && this.worker.hasDrawer(ContentFragmentWorker.DrawerType.COMMENTS,
                (ContentFragmentWorker.DrawerProvider) this.getDrawerItem(ContentFragmentWorker.DrawerType.COMMENTS))) {
            this.commentsContent = content;
            this.onTotalCountChanged(-1);
            this.commentsRetryButton.setVisibility(View.GONE);
            this.commentsLoading.showAnimation(true);
            if (content != null) {
                // The old adapter's paging callback is removed first, so late callbacks from it no
                // longer reach this fragment.
                if (this.commentsAdapter != null) {
                    this.commentsAdapter.setPagingCallback((CommentPagingAdapter.PagingCallback) null);
                    this.commentsAdapter = null;
                }

                // The new adapter is attached to the list before content is set, so loading
                // results arrive with the callback already registered.
                this.commentsAdapter = this.worker.createAdapter(this.activity);
                this.commentsList.setAdapter(this.commentsAdapter);
                this.commentsAdapter.setPagingCallback(this);
                this.commentsAdapter.setContent(content);
            }
        }

    }

    public final void setDrawerVisible(Enum drawerType, boolean visible) {
        // Passes the comment count along with the visibility change.
        this.worker.onDrawerChanged(drawerType, visible, this.commentCount);
    }

    @Override
    public final void onTotalCountChanged(int total) {
        if (this.activity != null) {
            this.commentCount = total;
            String tabLabel;
            try {
                tabLabel = MessageFormat.format(this.getString(R.string.content_details_tab_comments), Integer.valueOf(total));
                this.commentsLabel = MessageFormat.format(this.getString(R.string.content_details_comments_label), Integer.valueOf(total));
            } catch (Exception e) {
                // When a pattern fails to format, fixed English text is used: 0 gives "Comment", 5
                // gives "Comments (5)" with label "5 Comments".
                tabLabel = total == 0 ? "Comment" : "Comments (" + total + ")";
                this.commentsLabel = total + " Comments";
            }

            if (this.rootView != null) {
                final String text = tabLabel;
                ContentHelper.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (ContentDetailsFragment.this.rootView != null) {
                            ContentDetailsFragment.this.commentsLoading.showAnimation(false);
                            ContentDetailsFragment.this.worker.showMessage(ContentDetailsFragment.this.commentsLabel, text, ContentDetailsFragment.this.postingComment);
                        }

                    }
                });
            }
        }

    }

    @Override
    public final void onLoadingChanged(final boolean loading) {
        if (this.activity != null && this.rootView != null && this.retryButton != null && loading == (this.retryButton.getVisibility() == View.VISIBLE)) {
            ContentHelper.post(new Runnable() {
                @Override
                public final void run() {
                    if (ContentDetailsFragment.this.rootView != null) {
                        ContentDetailsFragment.this.commentsLoading.showAnimation(false);
                        // 8 is View.GONE and 0 is View.VISIBLE. The retry button is hidden while
                        // loading and shown again only when the comments list has rows.
                        if (loading) {
                            ContentHelper.setVisibilityIfChanged(ContentDetailsFragment.this.retryButton, 8);
                        } else if (ContentDetailsFragment.this.commentsList.getCount() > 0) {
                            ContentHelper.setVisibilityIfChanged(ContentDetailsFragment.this.retryButton, 0);
                        }
                    }

                }
            });
        }

    }

    /**
     * Loads modules only with a network connection and a non-zero id. Other content types are
     * logged and ignored. Offline or with id 0, the comments spinner stops and its retry button
     * appears.
     */
    public final void playContent(int contentId, Content.Type type) {
        if (NetworkUtils.isConnected() && contentId != 0) {
            if (type != Content.Type.VIDEO && type != Content.Type.PLAYLIST && type != Content.Type.GALLERY) {
                Logger.error(this.fragmentClass, "Unrecognized content type: " + type);
            } else {
                this.loadContent(type);
            }
        } else {
            ContentHelper.post(new Runnable() {
                @Override
                public final void run() {
                    if (ContentDetailsFragment.this.rootView != null) {
                        ContentDetailsFragment.this.commentsLoading.showAnimation(false);
                        ContentDetailsFragment.this.commentsRetryButton.setVisibility(View.VISIBLE);
                    }

                }
            });
        }

    }

    protected final void loadContent(Content.Type type) {
        // Builds the page-builder item, a different class from the model ContentItem. Results
        // arrive in onModulesLoaded or onModulesError, and the feed's URI is passed when a paged
        // feed exists.
        com.sellalia.common.network.pagebuilder.ContentItem item = new com.sellalia.common.network.pagebuilder.ContentItem(this.contentId, type, this.contentTitle);
        PageBuilder.Pageable<Content> feed = this.helper.pageFeed;
        item.loadModules(feed != null ? feed.getUri() : null, this, null);
    }

    @Override
    @UiThread
    public void onModulesLoaded(PageBuilderItemBase callback, @NonNull ArrayList<PageItem> pageItems, Object arg) {
        if (this.rootView != null && !ContentHelper.isEmptyCollection(pageItems)) {
            for (PageItem item : pageItems) {
                if (item instanceof CurrentContentItem) {
                    this.currentContent = ((CurrentContentItem) item).content;
                    if (this.currentContent != null) {
                        // The merged flag is set before the subclass sees the content and before
                        // applyContent updates the page.
                        this.currentContent.merged = true;
                        this.onContentSelected(this.currentContent);
                        this.applyContent(this.currentContent);
                    }
                    continue;
                }

                if (item instanceof ContentFragmentWorker.DrawerProvider) {
                    ContentFragmentWorker.DrawerProvider provider = (ContentFragmentWorker.DrawerProvider) item;
                    // Drawer types repeated in one load add to the list again, while the map keeps
                    // only the latest item for that type.
                    if (this.drawerContents == null) {
                        this.drawerContents = new ArrayList<>(2);
                    }

                    this.drawerContents.add(provider);
                    if (this.drawerViews == null) {
                        this.drawerViews = new HashMap<>();
                    }

                    ContentFragmentWorker.DrawerType type = provider.getDrawerType();
                    this.drawerViews.put(type, item);
                    switch (type) {
                        case COMMENTS:
                            // Reads currentContent, so a current-content module must come earlier
                            // in the list. Galleries show comments for their first image and show
                            // none when there are no images.
                            if (this.currentContent.type == Content.Type.GALLERY) {
                                ContentItem firstItem = ContentHelper.safeGet(this.currentContent.galleryImages, 0);
                                if (firstItem != null) {
                                    this.showComments(firstItem);
                                }
                                continue;
                            }

                            this.showComments(this.currentContent);
                            continue;
                        case RELATED:
                            // A related drawer item is read as a content list, and its items are
                            // wrapped as model ContentItems.
                            this.setRelatedContent(ContentItem.wrapContents(((ContentListItem) item).getItems()));
                            continue;
                        default:
                            continue;
                    }
                }

                if (item instanceof NextContentListItem) {
                    this.feedPage = (NextContentListItem) item;
                    // An empty page with nothing remaining is stored in feedPage but does not
                    // replace the playback queue's feed.
                    if (ContentHelper.isEmptyCollection(this.feedPage.getItems()) && this.feedPage.remainingCount <= 0) {
                        continue;
                    }

                    PlaybackQueue queue = this.helper;
                    PageBuilder.Pageable pageable = this.feedPage;
                    queue.pageFeed = pageable;
                    if (pageable != null) {
                        queue.setItems(pageable.getItems());
                    }
                }
            }

            this.contentLoaded = true;
            this.refreshDrawers();
            this.refreshUpNext();
            this.onNextAvailabilityChanged(true);
        }
    }

    @Nullable
    public final PageItem getDrawerItem(ContentFragmentWorker.DrawerType type) {
        return this.drawerViews != null ? this.drawerViews.get(type) : null;
    }

    @Override
    @UiThread
    public void onModulesError(PageBuilderItemBase callback, String detailsLink, Object arg) {
        // Any module failure shows the retry buttons of both drawers, since both come from the
        // same load.
        Logger.warn(this.fragmentClass, "Error onLoadContentDetailError: " + detailsLink);
        if (this.rootView != null) {
            this.commentsLoading.showAnimation(false);
            this.commentsRetryButton.setVisibility(View.VISIBLE);
            this.relatedLoading.showAnimation(false);
            this.relatedRetryButton.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    protected void setRelatedContent(ArrayList<ContentItem> content) {
        // Once the queue has reached its end, a non-empty related list becomes the queue's next
        // items, as a separate copy.
        if (this.helper.endReached && !ContentHelper.isEmptyCollection(content)) {
            this.helper.setItems(new ArrayList(content));
        }

        if (this.relatedAdapter != null) {
            this.relatedAdapter.clear();
        }

        this.relatedItems = content;
        // An empty or null list hides the related drawer. Otherwise the spinner stops, the retry
        // button is hidden and the adapter is refilled.
        if (ContentHelper.isEmptyCollection(content)) {
            this.setDrawerVisible(ContentFragmentWorker.DrawerType.RELATED, false);
        } else {
            this.relatedLoading.showAnimation(false);
            this.relatedRetryButton.setVisibility(View.GONE);
            this.setDrawerVisible(ContentFragmentWorker.DrawerType.RELATED, true);
            if (this.relatedAdapter != null) {
                this.relatedAdapter.addAll(content);
                this.relatedAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.worker.hideDrawer(buttonView, isChecked, this.countdownTask);
        ContentHelper.hideKeyboard(this.activity, buttonView);
    }

    final boolean isDrawerActive(Enum drawerType) {
        return this.worker.onBackPressed(drawerType);
    }

    /**
     * Phone drawers only, since the worker entry is cast to DrawerToggleWorker.DrawerEntry.
     * Checking the toggle keeps it in step with the open state, and the ad obscured state is
     * refreshed in every case.
     */
    public void setDrawerOpen(Enum drawerType, boolean open) {
        if (drawerType == ContentFragmentWorker.DrawerType.COMMENTS) {
            DrawerToggleWorker.DrawerEntry entry = (DrawerToggleWorker.DrawerEntry) this.worker.getDrawerItem((Enum) ContentFragmentWorker.DrawerType.COMMENTS);
            if (entry != null) {
                entry.toggle.setChecked(open);
                if (open) {
                    // With no adapter yet, showComments is tried first and the adapter is checked
                    // again after it. Galleries reload their stored entry, videos reload the whole
                    // content, and others end with showComments(null).
                    if (this.commentsAdapter == null) {
                        this.showComments(this.currentContent);
                        this.commentsRetryButton.setVisibility(View.GONE);
                        this.commentsLoading.showAnimation(true);
                        if (this.contentType == Content.Type.GALLERY && this.commentsAdapter != null) {
                            this.commentsAdapter.setContent(this.commentsContent);
                        } else if (this.contentType == Content.Type.VIDEO) {
                            this.playContent(this.contentId, Content.Type.VIDEO);
                        } else {
                            this.showComments(null);
                        }
                    }

                    if (this.commentsList.getVisibility() != View.VISIBLE) {
                        this.commentsList.setVisibility(View.VISIBLE);
                        if (this.commentsAdapter != null) {
                            this.commentsAdapter.notifyDataSetChanged();
                        }
                    }

                    // Reapplies the current posting state without animation, so the title and
                    // button texts match, then jumps to the first comment.
                    this.setPostingMode(this.postingComment, false);
                    this.commentsList.setSelection(0);
                }
            }
        } else if (drawerType == ContentFragmentWorker.DrawerType.RELATED) {
            DrawerToggleWorker.DrawerEntry entry = (DrawerToggleWorker.DrawerEntry) this.worker.getDrawerItem((Enum) ContentFragmentWorker.DrawerType.RELATED);
            if (entry != null) {
                entry.toggle.setChecked(open);
                // The related adapter is notified only when the list was hidden.
                if (open && this.relatedListView.getVisibility() != View.VISIBLE) {
                    this.relatedListView.setVisibility(View.VISIBLE);
                    this.relatedAdapter.notifyDataSetChanged();
                }
            }
        }

        this.refreshAdObscured();
    }

    @Override
    public void onClick(@NonNull View view) {
        int id = view.getId();
        // The close button's tag holds its toggle. Unchecking fires onCheckedChanged through the
        // listener, and an already unchecked toggle gets the call directly so the drawer still
        // closes.
        if (id == R.id.content_details_page_close_btn) {
            CompoundButton toggle = (CompoundButton) view.getTag();
            if (toggle.isChecked()) {
                ((CompoundButton) view.getTag()).setChecked(false);
            } else {
                this.onCheckedChanged(toggle, false);
            }
        } else if (id == R.id.content_details_post_comment) {
            // The post-comment button flips posting mode with animation.
            this.setPostingMode(!this.postingComment, true);
        } else if (id == R.id.content_details_page_comments_retry_btn) {
            this.commentsRetryButton.setVisibility(View.GONE);
            this.commentsLoading.showAnimation(true);
            // Gallery retries reload the stored gallery entry (the whole content while no comments
            // adapter exists), video retries reload the whole content, and other types clear
            // comments through showComments(null).
            if (this.contentType == Content.Type.GALLERY && this.commentsAdapter != null) {
                this.commentsAdapter.setContent(this.commentsContent);
            } else if (this.contentType == Content.Type.VIDEO || this.contentType == Content.Type.GALLERY) {
                this.playContent(this.contentId, this.contentType);
            } else {
                this.showComments(null);
            }
        } else if (id == R.id.content_details_page_related_retry_btn) {
            this.relatedRetryButton.setVisibility(View.GONE);
            this.relatedLoading.showAnimation(true);
            this.playContent(this.contentId, this.contentType);
        } else if (id == R.id.request_retry) {
            ContentHelper.setVisibilityIfChanged(view, 8);
            this.commentsAdapter.b(true);
        }

    }

    /**
     * Does nothing when the activity is gone or the worker has no title view. In that case
     * postingComment keeps its old value.
     */
    public final void setPostingMode(boolean posting, boolean animate) {
        TextView titleView = this.worker.getTitleView();
        if (ContentHelper.isActivityAlive(this.activity) && titleView != null) {
            this.postingComment = posting;
            titleView.setText(posting ? this.postingLabel : this.commentsLabel);
            if (this.postCommentButton != null) {
                this.postCommentButton.setText(posting ? R.string.content_details_comments_link_cancel : R.string.content_details_comments_link_post);
            }

            if (this.commentsAdapter != null) {
                this.commentsAdapter.setLoading(posting, animate);
            }

            // Entering posting mode stops the countdown and scrolls to the top, and tracks only
            // for animated calls. Leaving it hides the keyboard.
            if (posting) {
                this.cancelCountdown();
                if (animate) {
                    Tracker.trackAction("Comments", "post_open");
                }

                this.commentsList.smoothScrollToPosition(0);
            } else {
                ContentHelper.hideKeyboard(this.activity, titleView);
            }

        }
    }

    public final void postComment() {
        Tracker.trackAction("Comments", "post_click");
        // contentId and episodeNumber are passed as the two arguments of updateProgress, which
        // forwards them to worker.postComment.
        this.updateProgress(this.contentId, this.episodeNumber);
    }

    /**
     * Skipped once the fragment has no activity.
     */
    protected void updateProgress(int progress, int duration) {
        if (this.activity != null) {
            this.worker.postComment(progress, duration);
        }
    }

    protected final boolean canScrollContent() {
        return this.worker.canScroll();
    }

    @Override
    public boolean onBackPressed() {
        // The back press counts as handled when the worker says it can scroll.
        return this.worker.canScroll();
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            this.refreshTitle();
            this.countdownCancelled = false;
            if (ContentHelper.isTabletDisplay() && this.landscapeAdFrame != null && ((TabletContentFragmentWorker) this.worker).activePanel.footer != null) {
                this.setAdFrame(this.landscapeAdFrame);
            }
        }

        super.onVisibilityChanged(isVisibleToUser);
        this.refreshAdObscured();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Each drawer slide animation is forwarded to the worker with the root view.
        this.worker.onAnimationStart(animation, this.rootView);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ContentFragmentWorker drawerWorker = this.worker;
        View root = this.rootView;
        Runnable task = this.countdownTask;
        drawerWorker.onAnimationEnd(animation, root);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == this.upNextList) {
            ArrayList<Content> items = this.feedPage.getItems();
            Content selected = ContentHelper.safeGet(items, position);
            if (selected != null) {
                // The tracking label joins type label and title, for example "video-Intro".
                String key = selected.type.label + "-" + selected.title;
                Tracker.trackLabeledAction("video", "up_next_module_click", key);
                this.activity.openContentWithLayout(selected, null, this.feedPage, items, position);
            }
        } else if (parent == this.relatedListView) {
            Tracker.trackLabeledAction(this.categoryName, "related_click", Integer.toString(position));
            this.onRelatedItemClick(this.relatedItems, position);
        }

    }

    @Nullable
    public final ContentItem getCurrentContent() {
        ContentItem result;
        if (this.cachedContent != null) {
            result = this.cachedContent;
        } else {
            Content candidate;
            if (this.feedPage != null) {
                candidate = ContentHelper.safeGet(this.feedPage.getItems(), 0);
            } else {
                candidate = null;
            }

            if (candidate == null) {
                candidate = this.helper.nextItem;
            }

            if (candidate == null) {
                candidate = ContentHelper.safeGet(this.relatedItems, 0);
            }

            if (candidate == null) {
                this.cachedContent = null;
            } else if (candidate instanceof ContentItem) {
                this.cachedContent = (ContentItem) candidate;
            } else {
                this.cachedContent = new ContentItem(candidate);
            }

            result = this.cachedContent;
        }

        return result;
    }

    @Override
    public void onNextAvailabilityChanged(boolean available) {
        if (available) {
            this.cachedContent = null;
            this.getCurrentContent();
        }

    }

    /**
     * Runs an on-screen countdown that calls onPlaybackEnded when it reaches zero. It is refused
     * while a prompt is shown, after a cancel, or when autoplay is required but off, and then the
     * window is hidden.
     */
    public final void startCountdown(@NonNull final View window, int millis, TextView countdownText, Countdown countdown, boolean requireAutoplay) {
        if ((!requireAutoplay || AppPreferences.isAutoplayNext()) && !this.promptShown && !this.countdownCancelled) {
            if (countdownText == null) {
                countdownText = (TextView) window.findViewById(R.id.next_countdown_time);
            }

            if (countdown == null) {
                countdown = (Countdown) window.findViewById(R.id.next_countdown);
            }

            this.remainingMillis = millis;
            // Rounds up to a whole second in milliseconds: 4200 gives (4200 + 999) / 1000 * 1000 =
            // 5000.
            this.countdownSeconds = (this.remainingMillis + 999) / 1000 * 1000;
            if (countdown != null) {
                countdown.setStartTime(millis);
                countdown.setRemainingTime(millis);
            }

            final Countdown countdownRef = countdown;
            final TextView countdownTextRef = countdownText;
            this.countdownTask = new Runnable() {
                // Each run subtracts the real time elapsed since the previous run, so late posts
                // do not slow the countdown.
                long lastElapsed = SystemClock.elapsedRealtime();

                @Override
                public final void run() {
                    // A run stops when a newer task replaced it, the task was cleared, or the
                    // countdown was cancelled.
                    if (ContentDetailsFragment.this.countdownTask == this && !ContentDetailsFragment.this.countdownCancelled) {
                        long elapsed = SystemClock.elapsedRealtime();
                        ContentDetailsFragment.this.remainingMillis = (int) (ContentDetailsFragment.this.remainingMillis - (elapsed - this.lastElapsed));
                        if (countdownRef != null) {
                            countdownRef.setRemainingTime(ContentDetailsFragment.this.remainingMillis);
                        }

                        // The text changes only when the remaining time falls to the next
                        // threshold. For 4200 ms the first run shows "05" and moves the threshold
                        // to 4000, and "04" appears once 4000 ms or less remain.
                        if (countdownTextRef != null && ContentDetailsFragment.this.remainingMillis <= ContentDetailsFragment.this.countdownSeconds) {
                            int seconds = ContentDetailsFragment.this.countdownSeconds / 1000;
                            String text = seconds > 9 ? Integer.toString(seconds) : "0" + seconds;
                            countdownTextRef.setText(text);
                            ContentDetailsFragment.this.countdownSeconds = ContentDetailsFragment.this.countdownSeconds - 1000;
                        }

                        this.lastElapsed = elapsed;
                        if (!ContentDetailsFragment.this.countdownCancelled) {
                            if (ContentDetailsFragment.this.remainingMillis > 0) {
                                // While time remains, the runnable posts itself again.
                                ContentHelper.post(this);
                            } else {
                                if (ContentDetailsFragment.this.contentType == Content.Type.VIDEO) {
                                    Tracker.trackAction("video", "end_countdown_complete");
                                }

                                // At zero, videos are tracked, the subclass handles the end, the
                                // task is cleared if still current, and the window hides (8 is
                                // GONE on tablets, 4 is INVISIBLE on phones).
                                ContentDetailsFragment.this.onPlaybackEnded();
                                if (ContentDetailsFragment.this.countdownTask == this) {
                                    ContentDetailsFragment.this.countdownTask = null;
                                }

                                window.setVisibility(ContentDetailsFragment.this.isTablet ? 8 : 4);
                            }
                        }
                    }
                }
            };
            if (countdownText != null) {
                countdownText.setVisibility(View.VISIBLE);
            }

            window.setVisibility(View.VISIBLE);
            ContentHelper.post(this.countdownTask);
        } else {
            // A refused countdown hides the window the same way a finished one does.
            window.setVisibility(this.isTablet ? 8 : 4);
        }
    }

    /**
     * Once set, startCountdown refuses until onReplayClick or the page becoming visible clears
     * the flag.
     */
    public void cancelCountdown() {
        // Clearing the task together with the flag stops the running runnable at its next check.
        this.countdownCancelled = true;
        this.countdownTask = null;
    }

    protected void showPrompts(boolean shouldEndApp) {
        // At most one prompt per playback end. onReplayClick allows the next one.
        if (shouldEndApp && !this.rateDialogShown) {
            this.rateDialogShown = true;
            // The rate dialog needs release notes not yet shown, the rate end-screen rule, and a
            // tag manager container whose rate_app_enabled value is true. With no container it
            // stays hidden, and the share prompt is not tried in that case.
            if (!AppPreferences.isReleaseNotesShown() && AppPreferences.shouldShowRateEndScreen()) {
                String siteName = this.activity.getString(R.string.page_builder_site_name);
                TagManagerWorker tagManager = TagManagerWorker.getInstance();
                Container container;
                if (tagManager.containerHolder != null) {
                    container = tagManager.containerHolder.getContainer();
                } else {
                    container = null;
                }

                boolean showRateDialog;
                if (container != null && !TextUtils.isEmpty("rate_app_enabled")) {
                    showRateDialog = container.getBoolean("rate_app_enabled");
                    if (Logger.debug) {
                        Logger.info(tagManager.logTag, "key: rate_app_enabled, value: " + showRateDialog);
                    }
                } else {
                    showRateDialog = false;
                }

                if (showRateDialog) {
                    ThemedDialogBuilder dlg = ThemedDialogBuilder.create(this.activity, "Feedback", "rate_app").setTitle(R.string.rate_app_title);
                    dlg.description = this.activity.getString(R.string.rate_app_decription, siteName);
                    // This fragment is the customizer, so customize wires the stars once the
                    // dialog exists.
                    dlg.customizer = this;
                    dlg.show((LifecycleActivity) this.activity);
                    this.promptShown = true;
                    AppPreferences.markRateShown();
                }
            } else if (AppPreferences.shouldShowShareEndScreen()) {
                ThemedDialogBuilder dlg = ThemedDialogBuilder.create(this.activity, "Alert", "share_app").setTitle(R.string.share_app_title).setDescription(R.string.share_app_desc);
                dlg.horizontalButtons = true;
                ThemedDialogBuilder withButtons = dlg.addPrimaryButton(R.string.share_app_button_no, "no").addSecondaryButton(R.string.share_app_button_yes, "yes");
                withButtons.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                    @Override
                    public final boolean onButtonClick(int which) {
                        // Clicks after the fragment lost its activity are not handled.
                        if (ContentDetailsFragment.this.activity == null) {
                            return false;
                        } else {
                            switch (which) {
                                // Button index 0 only records the share flag. Index 1 opens a
                                // share of the app message and then records it, and other indices
                                // record nothing.
                                case 0:
                                    AppPreferences.markFlagSet("ShareSuccess");
                                    break;
                                case 1:
                                    ContentHelper.shareText(ContentDetailsFragment.this.getString(R.string.share_app_message_title), ContentDetailsFragment.this.getString(R.string.share_app_message_body), ContentDetailsFragment.this.activity);
                                    AppPreferences.markFlagSet("ShareSuccess");
                                    break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    }
                };
                withButtons.show((LifecycleActivity) this.activity);
                this.promptShown = true;
            }
        }

    }

    /**
     * Called once the content is ready to show again, for example before a login started from
     * this page.
     */
    public void onContentReady() {
    }

    /**
     * Resets the countdown and prompt flags, so a replay can count down and prompt again.
     */
    public void onReplayClick() {
        this.cancelCountdown();
        Tracker.trackAction(this.categoryName, "end_click_replay");
        this.rateDialogShown = false;
        this.promptShown = false;
        this.countdownCancelled = false;
    }

    public int getHeaderHeight() {
        // Requires a view, since contentWindow is null after onDestroyView.
        return this.contentWindow.getBottom();
    }

    @Override
    public final void customize(final Dialog dialog) {
        if (dialog != null) {
            View starRoot = dialog.findViewById(R.id.rate_star_root);
            TextView description = (TextView) dialog.findViewById(R.id.description);
            TextView notNow = (TextView) dialog.findViewById(R.id.not_now);
            this.rateStarViews = new ArrayList<>();
            ViewGroup imageRoot = (ViewGroup) dialog.findViewById(R.id.imageview_root);
            int count = imageRoot.getChildCount();
            for (int index = 0; index < count; index++) {
                View star = imageRoot.getChildAt(index);
                if (star instanceof ImageView) {
                    this.rateStarViews.add((ImageView) star);
                }
            }

            if (starRoot != null) {
                starRoot.setVisibility(View.VISIBLE);
            }

            if (description != null) {
                description.setGravity(17);
            }

            View.OnTouchListener starTouchListener = new View.OnTouchListener() {
                @Override
                public final boolean onTouch(@NonNull View view, @NonNull MotionEvent event) {
                    // Action 0 is MotionEvent.ACTION_DOWN. Stars with a tag up to the touched one
                    // are activated, and the dialog closes after the choice.
                    if (event.getAction() == 0) {
                        int rating = (Integer) view.getTag();
                        for (ImageView star : ContentDetailsFragment.this.rateStarViews) {
                            if (((Integer) star.getTag()).intValue() <= rating) {
                                star.setActivated(true);
                            }
                        }

                        // Tags start at 0, so touching the first two stars opens a feedback email.
                        // Any later star opens the store page and records the rate flag, for
                        // example tag 3 of 5 activates stars 0 to 3.
                        if (rating < 2) {
                            String subject = ContentDetailsFragment.this.activity.getString(R.string.email_send_subject);
                            ContentHelper.sendFeedbackEmail(ContentDetailsFragment.this.activity, ContentDetailsFragment.this.getString(R.string.customer_service_email), subject, "");
                            Tracker.trackAction("Feedback", "email_a_suggestion");
                        } else {
                            try {
                                PackageInfo info = ContentHelper.getVersionNameFromCode((Context) ContentDetailsFragment.this.activity);
                                // The package name comes from the package info. When it cannot be
                                // found, the store is not opened and an error is logged, but the
                                // rate flag is still recorded.
                                ContentHelper.openMarketPage((Activity) ContentDetailsFragment.this.activity, info.packageName);
                                Tracker.trackAction("Feedback", "rate_app");
                            } catch (PackageManager.NameNotFoundException e) {
                                Logger.error(ContentDetailsFragment.this.fragmentClass, "Unable to get package name");
                            }

                            AppPreferences.markFlagSet("RateSuccess");
                        }

                        dialog.dismiss();
                    }

                    return false;
                }
            };
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();
                }
            };
            int size = this.rateStarViews.size();
            // Tags must be set before any touch, since the touch listener unboxes them.
            for (int index = 0; index < size; index++) {
                ImageView star = this.rateStarViews.get(index);
                star.setOnTouchListener(starTouchListener);
                star.setTag(Integer.valueOf(index));
            }

            notNow.setOnClickListener(closeListener);
        }

    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        if (fullscreen) {
            this.fullscreenActive = true;
            this.refreshAdObscured();
        } else {
            ContentHelper.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ContentDetailsFragment.this.resetFullscreen();
                }
            }, 800L);
        }

    }

    void resetFullscreen() {
        this.fullscreenActive = false;
        this.refreshAdObscured();
    }

    @Override
    public void onAutoExitFullscreen() {
    }

    /**
     * Opens the share sheet for a content's title and URL.
     */
    @Override
    public void share(String title, String url) {
        ContentHelper.shareText(title, url, this.activity);
    }

    @NonNull
    protected final ThumbnailAdapter.ThumbStyle createThumbStyle(@DimenRes int widthRes) {
        ThumbnailAdapter.ThumbStyle style = new ThumbnailAdapter.ThumbStyle();
        Context context = this.getContext();
        Resources res = context.getResources();
        style.width = widthRes != 0 ? res.getDimensionPixelSize(widthRes) : 0;
        style.backgroundColor = ContextCompat.getColor(context, R.color.contentGallery_imageBackground);
        style.selectedBorderColor = ContextCompat.getColor(context, R.color.content_selected_border);
        style.borderThickness = res.getDimensionPixelSize(R.dimen.content_selected_border_thickness);
        style.padding = res.getDimensionPixelSize(R.dimen.content_related_thumbnail_padding);
        return style;
    }

    private void refreshDrawers() {
        // First shows each worker drawer view that has a provider (0 is VISIBLE, 8 is GONE) and
        // hides the retry button of each drawer the worker holds.
        for (ContentFragmentWorker.DrawerType type : ContentFragmentWorker.DrawerType.values()) {
            ContentFragmentWorker.DrawerProvider provider = (ContentFragmentWorker.DrawerProvider) this.getDrawerItem(type);
            ContentHelper.setVisibilityIfChanged(this.worker.getDrawerView(type), provider != null ? 0 : 8);
            if (this.worker.hasDrawer(type, provider)) {
                switch (type) {
                    case COMMENTS:
                        this.commentsRetryButton.setVisibility(View.GONE);
                        break;
                    case RELATED:
                        this.relatedRetryButton.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }

        boolean landscape = ContentHelper.isLandscape();
        ViewGroup drawersContainer;
        if (this.isTablet) {
            TabletContentFragmentWorker.PanelViews panel = ((TabletContentFragmentWorker) this.worker)
                    .findPanel(landscape ? TabletContentFragmentWorker.Orientation.LANDSCAPE
                    : TabletContentFragmentWorker.Orientation.PORTRAIT);
            drawersContainer = panel != null ? panel.drawers : null;
        } else {
            drawersContainer = this.worker.getContainer();
        }

        // A container is filled once; the Boolean tag marks it as done, so later providers do not
        // rebuild it.
        if (drawersContainer != null && drawersContainer.getTag() == null) {
            if (!ContentHelper.isEmptyCollection(this.drawerContents)) {
                List<View> drawerViewList = new ArrayList<>();
                for (ContentFragmentWorker.DrawerProvider drawer : this.drawerContents) {
                    drawerViewList.add(this.worker.getDrawerView(drawer.getDrawerType()));
                }

                // The drawer views are collected before the container is emptied, then added back
                // in provider order.
                drawersContainer.removeAllViews();
                for (View drawerView : drawerViewList) {
                    // Tablet portrait layout separates drawers with a 1px black divider
                    if (this.isTablet && !landscape && drawersContainer.getChildCount() > 0) {
                        View divider = new View(this.activity);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(1, -1));
                        divider.setBackgroundColor(-16777216);
                        drawersContainer.addView(divider);
                    }

                    drawersContainer.addView(drawerView);
                }
            } else {
                drawersContainer.removeAllViews();
            }

            drawersContainer.setTag(Boolean.valueOf(true));
        }

        if (this.isTablet && drawersContainer != null && drawersContainer.getChildCount() > 0) {
            // In tablet landscape the first drawer is expanded by clicking its title.
            if (landscape) {
                View view = drawersContainer.getChildAt(0).findViewById(R.id.expandable_item_title);
                if (view != null) {
                    view.performClick();
                }
            }

            // A lone related drawer in the container gets the wider portrait share through
            // expandPortraitRelated.
            if (drawersContainer.getChildCount() == 1 && this.worker.hasDrawer(ContentFragmentWorker.DrawerType.RELATED,
                    (ContentFragmentWorker.DrawerProvider) this.getDrawerItem(ContentFragmentWorker.DrawerType.RELATED))) {
                this.expandPortraitRelated();
            }
        }

    }

    /**
     * Gives the portrait panel's related area a weight of 60 inside its LinearLayout. Nothing
     * happens when the portrait panel or its area is missing.
     */
    protected final void expandPortraitRelated() {
        TabletContentFragmentWorker.PanelViews portraitWrapper = ((TabletContentFragmentWorker) this.worker)
                .findPanel(TabletContentFragmentWorker.Orientation.PORTRAIT);
        if (portraitWrapper != null && portraitWrapper.actionBar != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) portraitWrapper.actionBar.getLayoutParams();
            lp.weight = 60.0F;
            portraitWrapper.actionBar.setLayoutParams(lp);
        }

    }

    protected void refreshTitle() {
        // Tablets show the title in the activity. Phones set the header only when the text
        // differs, so an unchanged title does not reset its scrolling.
        String title = this.getDisplayTitle();
        if (this.isTablet) {
            this.activity.setTitle(title);
        } else if (this.headerText != null && (title == null || !title.equals(this.headerText.getText()))) {
            this.headerText.setText(title);
        }

    }

    protected String getDisplayTitle() {
        return this.contentTitle != null ? this.contentTitle : "";
    }

    @Override
    @Nullable
    protected Content getAdExtras() {
        // Ads are targeted with the merged current content, which is null before modules load.
        return this.currentContent;
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ads here are driven through activeAdFrame by this class, not through the superclass.
        return false;
    }

    /**
     * Loads the content again.
     */
    public abstract void onRetry();

    @Nullable
    protected abstract PagedContentLoader createUpNextAdapter();

    /**
     * Receives the list shown in the related drawer and the tapped position.
     */
    protected abstract void onRelatedItemClick(ArrayList<ContentItem> items, int position);

    /**
     * Called with each merged current content before applyContent updates the page.
     */
    protected abstract void onContentSelected(ContentItem content);

    /**
     * Called when an end countdown reaches zero.
     */
    protected abstract void onPlaybackEnded();
}
