/*
 * Shows a content item's images in a swipeable pager, with separate phone and tablet layouts,
 * fullscreen toggling, an optional timed slideshow, analytics and stats pixels per page, and
 * saving the current image once storage permission is granted. Setup finds the views for the
 * layout in use, then refreshHeader builds the GalleryPagerAdapter and wires the pager. Images
 * arrive through onContentSelected for a gallery, or through loadImageDetail, onSuccess and
 * showImages for a single image. showImages fills the adapter and runs onPageSelected, which
 * updates tracking, labels, drawers, titles and tablet panels. Much of this logic depends on
 * currentIndex, whose value equals the adapter's content count on the end page, and on the
 * identity of slideshowTask, which decides whether the countdown runnable keeps going.
 */
package com.sellalia.common.catalog.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.catalog.activity.NetworkErrorView;
import com.sellalia.common.catalog.activity.TabletContentFragmentWorker;
import com.sellalia.common.catalog.activity.adapters.PagedContentLoader;
import com.sellalia.common.catalog.activity.adapters.GalleryPagerAdapter;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.Countdown;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.feed.ContentDetailHandler;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.PermissionWorker;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.view.ExpandableItemList;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.ImagePagerAdapter;
import com.sellalia.common.view.image.ImageViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for page changes, pager touches, window insets, the image detail request,
 * permission results and page taps; each callback is implemented below.
 */
public final class GalleryFragment extends ContentDetailsFragment implements ViewPager.OnPageChangeListener,
        View.OnTouchListener, SplashSideDrawerActivity.WindowInsetsListener, ContentDetailHandler.DetailListener,
        PermissionWorker.PermissionResultListener, ImagePagerAdapter.OnPageTouchEventListener {
    /**
     * Milliseconds per slide, since the countdown subtracts SystemClock.elapsedRealtime
     * differences from it.
     */
    private static final int SLIDESHOW_DELAY = 5000;
    /**
     * Measured in dp, because updateHeaderVisibility compares it with heightPixels divided by
     * density.
     */
    private static final int MIN_PHONE_HEIGHT_HEADER = 352;
    public GalleryPagerAdapter adapter;
    public ImageViewPager pager;
    /** True while the current page is a GIF, which cannot be saved (MainActivity hides "Save image"). */
    public boolean flagged;
    /**
     * Set by onPageSelected from adapter.isAdAt; while it is true, getUrl returns null and the
     * display title becomes the ad label.
     */
    public boolean isAd;
    /**
     * Highest image index selected so far, not counting the end page; showImages resets it to 0.
     */
    public int maxViewedIndex;

    /**
     * Serves as a cancellation token: a posted countdown only keeps running while this field still
     * refers to it, so clearing or replacing the field stops the old runnable.
     */
    private Runnable slideshowTask;
    private Animation fadeOutAnimation;
    /**
     * Milliseconds left before the slideshow advances; refreshDrawers resets it and each countdown
     * tick lowers it.
     */
    private int slideshowRemaining;
    private boolean slideshowActive;
    private WindowInsets windowInsets;
    /**
     * Passed to setSlideshow once the tablet controls exist, then cleared.
     */
    private boolean pendingSlideshow;
    private WindowToggleView galleryContentWindow;
    /**
     * Bottom margin from the layout, captured in setupTabletContent so updateBottomMargins can
     * restore it after fullscreen.
     */
    private int bottomMarginDefault;

    private View phoneRootView;
    private View headerView;
    private TextView headerIndexView;
    private View detailsControlView;
    /** Header above the related list. No layout of this build has one, so it stays null. */
    private View relatedHeader;
    ViewGroup networkErrorView;

    /** Tablet mode only: caption for current image. */
    private String caption;
    /** Index label for the current image. */
    private String indexLabel;
    private ImageView playButton;
    private ImageView zoomButton;
    private Countdown countdownView;
    private ViewGroup bottomBar;

    private TextView titleView;

    /**
     * Expected image count, taken from the item's childCount, from the size of galleryImages, or
     * set to 1 for a single-image request.
     */
    private int slideCount;
    /**
     * Read from the "imageContentId" argument; a positive value makes showImages scroll to the
     * image with that id.
     */
    private int initialImageId;
    /** If true, the next page change is not tracked as a swipe. */
    private boolean ignoreNextSelect;
    /** True when on the end page and in landscape. */
    private boolean hideHeader;
    /** True if currently "scrolled" to the end page. */
    private boolean atEnd;
    private boolean landscape;
    private boolean fullscreen;
    /**
     * Stays at -1 until a page has been selected, which keeps the first selection from being
     * tracked as a swipe.
     */
    private int currentIndex = -1;

    public GalleryFragment() {
        super("Gallery", "Galleries");
    }

    /**
     * Extends the base detail arguments with the image id that refreshHeader reads back as
     * initialImageId.
     */
    @NonNull
    public static Bundle createArguments(Content content, FeedSection feed,
            PageBuilder.Pageable<? extends Content> details, ArrayList<? extends Content> items, int index, int imageId) {
        Bundle arguments = ContentDetailsFragment.createArguments(
                content, feed, details, items, index);
        arguments.putInt("imageContentId", imageId);
        return arguments;
    }

    @Override
    protected
    @LayoutRes
    int getLayoutId() {
        return R.layout.cdp_gallery;
    }

    @Override
    public int getMenuMode(final boolean wide) {
        // Returns the same mode whatever the width.
        return 3;
    }

    /**
     * Also forwards matrix updates to the tablet content window; on phones that window is null, so
     * only the base listener is attached.
     */
    @Override
    public void attachMatrixListener(@NonNull LinearDialogFrame dialogFrame) {
        super.attachMatrixListener(dialogFrame);
        if (galleryContentWindow != null) {
            dialogFrame.setMatrixUpdateListener(galleryContentWindow);
        }
    }

    @Override
    protected void setupTabletContent() {
        super.setupTabletContent();
        galleryContentWindow = (WindowToggleView) rootView.findViewById(R.id.gallery_content_window);
        galleryContentWindow.addFullscreenChangedListener(this);
        if (dialogFrame != null) {
            dialogFrame.setMatrixUpdateListener(galleryContentWindow);
        }
        bottomBar = (ViewGroup) galleryContentWindow.findViewById(R.id.bottom_control_bar);
        bottomBar.setVisibility(View.VISIBLE);
        // Captured before any fullscreen change alters the margins, so the windowed value is kept.
        bottomMarginDefault = ((ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams()).bottomMargin;
        titleView = (TextView) bottomBar.findViewById(R.id.content_title);
        playButton = (ImageView) bottomBar.findViewById(R.id.slideshow_play_btn);
        playButton.setOnClickListener(this);
        countdownView = (Countdown) bottomBar.findViewById(R.id.slideshow_countdown);
        countdownView.setOnClickListener(this);
        // Must run after playButton and countdownView are found, because setSlideshow changes
        // their visibility.
        setSlideshow(pendingSlideshow);
        pendingSlideshow = false;
        zoomButton = (ImageView) bottomBar.findViewById(R.id.image_zoom_btn);
        zoomButton.setOnClickListener(this);
        networkErrorView = (ViewGroup) galleryContentWindow.findViewById(R.id.network_error);
        pager = (ImageViewPager) galleryContentWindow.findViewById(R.id.pager);
        // Registers for insets, which reach onApplyInsets and then updateBottomMargins.
        activity.addWindowInsetsListener(this);
        // refreshHeader needs the pager, which is found just above.
        refreshHeader();
        pager.setOnTouchListener(this);
    }

    /**
     * Shared by both layouts and requires the pager to be set. It builds a new adapter sized by
     * slideCount, starts on page 0, and requests image detail when the content is a single image.
     */
    private void refreshHeader() {
        if (content instanceof ContentItem) {
            ContentItem contentItem = (ContentItem) content;
            int series = contentItem.childCount;
            // A childCount of 0 leaves slideCount at its previous value.
            if (series > 0) {
                slideCount = series;
            }
        }

        findAdFrame(R.id.ad_layout);
        initialImageId = 0;
        if (arguments != null) {
            initialImageId = arguments.getInt("imageContentId");
        }
        adapter = new GalleryPagerAdapter(activity, this, pager, slideCount);
        adapter.setOnPageTouchEventListener(this);
        adapter.setSeries(getCurrentContent());
        // The listener is set before the adapter, so selections that setAdapter and setCurrentItem
        // cause reach onPageSelected.
        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.enableInterstitial(activity);
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_delayed);
        fadeOutAnimation.setAnimationListener(this);

        landscape = ContentHelper.isLandscape();

        // For a single image, the header text is hidden and the detail is fetched; onSuccess then
        // supplies the image.
        if (content.type == Content.Type.IMAGE) {
            if (headerText != null) {
                headerText.setVisibility(View.GONE);
            }
            loadImageDetail();
        }
        if (relatedHeader != null) {
            relatedHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupPhoneContent() {
        super.setupPhoneContent();
        phoneRootView = rootView.findViewById(R.id.root);
        headerView = rootView.findViewById(R.id.header);
        headerIndexView = (TextView) headerView.findViewById(R.id.header_index);
        detailsControlView = rootView.findViewById(R.id.content_details_ctrl);
        networkErrorView = (ViewGroup) phoneRootView.findViewById(R.id.network_error);
        pager = (ImageViewPager) phoneRootView.findViewById(R.id.pager);
        // Called after the pager is found. The comments drawer starts hidden, and onPageSelected
        // shows it again on ContentItem pages.
        refreshHeader();
        setDrawerVisible(ContentFragmentWorker.DrawerType.COMMENTS, false);
    }

    @Override
    public int getHeaderHeight() {
        // Measured to the bottom of the control bar that setupTabletContent assigns.
        return bottomBar.getBottom();
    }

    /**
     * The play button starts the slideshow. The countdown stops it and shows the caption with
     * auto-hide. The zoom button toggles fullscreen.
     */
    @Override
    public void onClick(@NonNull final View view) {
        final int id = view.getId();
        if (id == R.id.slideshow_play_btn) {
            setSlideshow(true);
        } else if (id == R.id.slideshow_countdown) {
            setCaptionVisible(true, true);
            setSlideshow(false);
        } else if (id == R.id.image_zoom_btn) {
            applyFullscreen(!fullscreen);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Does nothing if the state is unchanged. Starting begins a fresh countdown; stopping clears
     * slideshowTask, so the pending runnable ends the next time it runs. While the slideshow is
     * active, navigation is hidden in fullscreen.
     */
    private void setSlideshow(final boolean active) {
        if (slideshowActive != active) {
            slideshowActive = active;
            if (active) {
                refreshDrawers();
            } else {
                slideshowTask = null;
            }
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
            countdownView.setVisibility(active ? View.VISIBLE : View.GONE);
            if (galleryContentWindow != null) {
                galleryContentWindow.setHideNavigationInFullscreen(slideshowActive);
            }
        }
    }

    /**
     * Resets the countdown to the full delay and installs a new runnable as slideshowTask; any
     * earlier runnable sees it is no longer the task and stops. It runs on start, on each page
     * selection during the slideshow, and on each touch, so a touch restarts the full wait.
     */
    private void refreshDrawers() {
        final Countdown countdown = (Countdown) bottomBar.findViewById(R.id.slideshow_countdown);
        slideshowRemaining = SLIDESHOW_DELAY;
        countdown.setStartTime(SLIDESHOW_DELAY);
        countdown.setRemainingTime(SLIDESHOW_DELAY);
        slideshowTask = new Runnable() {
            long lastTick = SystemClock.elapsedRealtime();
            @Override
            public void run() {
                if (slideshowTask == this) {
                    final long now = SystemClock.elapsedRealtime();
                    // Subtracts the real time since the last tick; for example, a tick 1200 ms
                    // after the previous one lowers 5000 to 3800.
                    slideshowRemaining -= now - lastTick;
                    countdown.setRemainingTime(slideshowRemaining);
                    lastTick = now;
                    if (slideshowRemaining > 0) {
                        ContentHelper.post(this);
                    } else {
                        Tracker.trackAction("Gallery", "slideshow_next");
                        // startScrolling sets ignoreNextSelect, so an automatic advance is not
                        // tracked as a swipe.
                        startScrolling(currentIndex + 1);
                        // Clears the task only if none replaced it during the scroll, for example
                        // when onPageSelected called refreshDrawers while the slideshow was
                        // active.
                        if (slideshowTask == this) {
                            slideshowTask = null;
                        }
                    }
                }
            }
        };
        ContentHelper.post(slideshowTask);
    }

    /**
     * Drops view references so the destroyed views are not held. Clearing slideshowTask stops any
     * pending countdown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (galleryContentWindow != null) {
            galleryContentWindow.setContentWindowed(false);
            galleryContentWindow.onDestroy(activity, this);
            galleryContentWindow = null;
        }
        phoneRootView = null;
        headerView = null;
        headerIndexView = null;
        pager = null;
        detailsControlView = null;
        networkErrorView = null;
        titleView = null;
        playButton = null;
        zoomButton = null;
        countdownView = null;
        bottomBar = null;
        slideshowTask = null;
    }

    @Override
    public void onDetach() {
        if (galleryContentWindow != null) {
            galleryContentWindow.setContentWindowed(false);
        }
        // Only the top fragment changes the activity's swipe state and removes its insets
        // listener.
        if (isTopFragment()) {
            activity.setSwipeEnabled(true);
            SplashActivityWorker splashWorker = activity.splashWorker;
            if (splashWorker.drawView != null) {
                splashWorker.drawView.removeInsetsListener(this);
            }
        }
        // Releases the adapter's ad before dropping the adapter.
        if (adapter != null) {
            adapter.releaseAd();
            adapter = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Repeats the window teardown in case onDestroyView did not run it; the null check limits
        // the teardown to one run.
        if (galleryContentWindow != null) {
            galleryContentWindow.setContentWindowed(false);
            galleryContentWindow.onDestroy(activity, this);
            galleryContentWindow = null;
        }
        super.onDestroy();
    }

    /**
     * Runs only for IMAGE content. It requests the detail with this fragment as the listener, so
     * the result arrives in onSuccess or onError, and sets slideCount to 1 before the images
     * arrive.
     */
    void loadImageDetail() {
        if (contentType == Content.Type.IMAGE) {
            ContentDetailHandler handler = new ContentDetailHandler();
            final int contentId = this.contentId;
            handler.sendRequest(new ContentDetailHandler.DetailRequest(ContentDetailHandler.Type.IMAGE_DETAIL, contentId, this));
            slideCount = 1;
        }
    }


    @Override
    public void onSuccess(final Content content) {
        // Null results and results of any other type are ignored.
        if (content == null) return;
        if (content.type == Content.Type.IMAGE) {
            ContentHelper.post(new Runnable() {
                @Override
                public void run() {
                    // Plain Content is wrapped in a ContentItem so the adapter receives the type
                    // it uses for comments and titles.
                    final ContentItem contentItem = (content instanceof ContentItem) ? (ContentItem) content : new ContentItem(content);
                    showImages(Collections.singletonList(contentItem));
                }
            });
        }
    }

    @Override
    public void onError(ContentDetailHandler.Type type, final int responseCode) {
        ContentHelper.post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    pager.setVisibility(View.GONE);
                    NetworkErrorView.bind(networkErrorView, null, activity, new NetworkErrorView.Refreshable() {
                        @Override
                        public void refresh() {
                            ContentHelper.setCurrentItemSafe(pager, 0);
                            loadImageDetail();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets maxViewedIndex and then posts the adapter fill. The post checks adapter for null
     * because onDetach may have released it.
     */
    @UiThread
    private void showImages(final List<? extends Content> images) {
        maxViewedIndex = 0;
        ContentHelper.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setImages(images, slideCount);
                    // Runs the page-0 selection logic for the new images: labels, tracking and
                    // drawers.
                    onPageSelected(0);
                    // Scans the pages linearly for the requested id; for example, if
                    // initialImageId 42 is at index 3, startScrolling(3) is called and the scroll
                    // is not tracked as a swipe.
                    if (initialImageId > 0) {
                        int contentCount = adapter.getContentCount();
                        for (int i = 0; i < contentCount; i++) {
                            Content imageData = adapter.getImageData(i);
                            if (imageData != null && imageData.id == initialImageId) {
                                startScrolling(i);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Passes the parent content to the pager and the active ad frame for ad targeting. slideCount
     * is set before showImages because setImages receives it.
     */
    @Override
    protected void onContentSelected(final ContentItem contentItem) {
        if (contentItem == null) return;
        if (contentItem.galleryImages != null) {
            Content parent = content;
            pager.setDfpExtras(parent);
            if (activeAdFrame != null) {
                activeAdFrame.setDfpExtras(parent);
            }
            slideCount = contentItem.galleryImages.size();
            showImages(contentItem.galleryImages);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The null check skips configuration changes that arrive before setup or after the view is
        // destroyed.
        if (pager != null) {
            final GalleryPagerAdapter adapter = this.adapter;
            adapter.setUpNextExpanded(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            adapter.refreshColumns();
            landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            // On phones, image pages follow the orientation (landscape fullscreen, portrait
            // windowed). Otherwise the header is updated; with 5 images, index 5 is the end page
            // and index 6 the next preview.
            if (!isTablet) {
                final int contentCount = adapter.getContentCount();
                if (currentIndex < contentCount) {
                    applyFullscreen(landscape);
                } else {
                    updateHeaderVisibility(currentIndex == contentCount);
                }
            } else {
                updateTabletPanels();
            }
        }
    }

    @Override
    public void onTopContentChanged(final boolean isTopContent) {
        // When this fragment stops being the top content, the activity swipe disabled by phone
        // fullscreen is turned back on.
        if (!isTopContent && isTopFragment()) {
            activity.setSwipeEnabled(true);
        }
        super.onTopContentChanged(isTopContent);
    }

    /**
     * Entering fullscreen is refused while the comments or related drawer is active; leaving is
     * always allowed. On tablets it toggles the title, caption, window, zoom icon and image
     * details. On phones it swaps the background, hides the header and controls, and disables
     * activity swipe.
     */
    public void applyFullscreen(final boolean fullscreen) {
        if (pager == null) return;
        if (fullscreen &&
                (isDrawerActive(ContentFragmentWorker.DrawerType.COMMENTS)
                        || isDrawerActive(ContentFragmentWorker.DrawerType.RELATED))) return;

        this.fullscreen = fullscreen;
        if (isTablet) {
            Tracker.trackLabeledAction("Gallery", "toggle_mode", fullscreen?"fullscreen":"windowed");
            titleView.setVisibility(fullscreen ? View.VISIBLE : View.INVISIBLE);
            setCaptionVisible(fullscreen, false);
            galleryContentWindow.setContentWindowed(fullscreen);
            galleryContentWindow.setFullscreen(fullscreen);
            zoomButton.setImageResource(fullscreen?
                    R.drawable.gallery_btn_minimize : R.drawable.gallery_btn_maximize);
            // Pages created later read hideDetails; the loop below updates the pages that already
            // exist.
            adapter.hideDetails = fullscreen;
            for (int i=0; i<pager.getChildCount(); i++) {
                View view = pager.getChildAt(i).findViewById(R.id.image_detail);
                if (view != null) {
                    view.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
                }
            }
        } else if (fullscreen) {
            phoneRootView.setBackgroundColor(0xff000000);
            headerView.setVisibility(View.GONE);
            detailsControlView.setVisibility(View.GONE);
            activity.setSwipeEnabled(false);
            setCaptionVisible(true, true);
        } else {
            phoneRootView.setBackgroundResource(R.drawable.background_primary);
            headerView.setVisibility(View.VISIBLE);
            detailsControlView.setVisibility(View.VISIBLE);
            activity.setSwipeEnabled(true);
            // Cancels a pending fade so the caption stays visible in windowed mode.
            fadeOutAnimation.reset();
            setCaptionVisible(true, false);
        }
    }

    /**
     * Showing sets full opacity and either starts the shared fade, whose end in onAnimationEnd
     * hides the view, or clears it. Hiding clears the animation and leaves the view's space in
     * place with INVISIBLE.
     */
    private void setCaptionVisible(boolean shown, boolean autoHide) {
        final View view = currentCaptionView();
        if (view != null) {
            if (shown) {
                // Resets the alpha in case an earlier fade left the view partly transparent.
                view.setAlpha(1.0f);
                view.postInvalidate();
                view.setVisibility(View.VISIBLE);
                if (autoHide) {
                    view.startAnimation(fadeOutAnimation);
                } else {
                    view.setAnimation(null);
                }
            } else {
                view.setAnimation(null);
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** @return The caption view shown by animations or the fullscreen handler. */
    private @Nullable View currentCaptionView() {
        View captionView = null;
        if (isTablet) {
            captionView = bottomBar;
        } else {
            final View page = pager.getPage(currentIndex);
            if (page != null) {
                captionView = page.findViewById(R.id.title);
            }
        }
        return captionView;
    }

    @Override
    protected
    void onRelatedItemClick(@NonNull final ArrayList<ContentItem> infoList, final int position) {
        // Opens the chosen related item and then stops the slideshow.
        activity.openContentWithLayout(infoList.get(position), null, null, infoList, position);
        setSlideshow(false);
    }

    @Override
    protected void showPrompts(boolean showScrollUp) {
        super.showPrompts(showScrollUp);
        // Clearing slideshowTask stops the pending countdown; slideshowActive and the buttons are
        // left unchanged. Fullscreen is also left.
        slideshowTask = null;
        if (fullscreen) {
            applyFullscreen(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Page indexes below the content count are images, the index equal to it is the end page, and
     * higher indexes are the next preview. Tracking, labels and pixels run only when the index
     * changes; drawers, title and tablet panels update on every call.
     */
    @Override
    public void onPageSelected(final int index) {
        if (activity == null) return;
        isAd = adapter.isAdAt(index);
        final Content pageImage = adapter.getImageData(index);
        int imageSeriesIndex = adapter.getImageIndex(index);

        boolean indexChanged = index != currentIndex;
        if (indexChanged) {
            final int contentCount = adapter.getContentCount();
            // For example, with 10 images index 10 is the end page.
            atEnd = index >= contentCount;
            if (!atEnd) {
                Tracker.trackPageView(activity, "Gallery");
                if (index > maxViewedIndex) {
                    maxViewedIndex = index;
                }
            } else {
                Tracker.trackPageView(activity, "Gallery_End");
            }

            // Consumes the single skip that startScrolling set.
            if (ignoreNextSelect) {
                ignoreNextSelect = false;
            } else if (index <= contentCount && currentIndex >= 0) {
                final String action = "swipe_" + (index < currentIndex ? "left" : "right");
                final String label = pageLabel(index) + "_from_" + pageLabel(currentIndex);
                Tracker.trackLabeledAction("Gallery", action, label);
            }

            // Cleared first so the end page shows no index label or caption.
            indexLabel = "";
            caption = "";
            if (atEnd) {
                setCaptionVisible(false, false);
                showPrompts(true);
            } else {
                // Only refresh the ad if it's not an ad page and the view is loaded.
                if (activeAdFrame != null && isContentLoaded() && !shouldHideAds() && !isAd) {
                    activeAdFrame.loadAd();
                }
                if (isTablet) {
                    setPostingMode(false, false);
                }
                if (pageImage != null) {
                    // Uses a one-based position; for example, the first of 12 images formats the
                    // string with 1 and 12.
                    indexLabel = getString(R.string.gallery_image_index, imageSeriesIndex + 1, adapter.getImageCount());
                    caption = pageImage.title + " " + indexLabel;
                    viewCount = pageImage.viewCount;
                    // Sends two pixels with one builder. The first is for the gallery, carrying
                    // the image id in the comment count and the series position. The second is for
                    // the image itself, with those fields cleared.
                    final StatsPixel.Builder pixels = new StatsPixel.Builder()
                            .setSiteId(pageImage.siteId)
                            .setContentName(pageImage.title)
                            .setIncludeViewport().setContentIdRequired()
                            .setPixelType(StatsPixel.PixelType.GALLERY);
                    pixels.setHasContent(true).setContentId(contentId).setCommentCount(Integer.valueOf(pageImage.id)).setContentType(Content.Type.GALLERY).setPosition(Integer.valueOf(imageSeriesIndex)).send();
                    pixels.setHasContent(false).setContentId(pageImage.id).setCommentCount((Integer)null).setContentType(Content.Type.IMAGE).setPosition((Integer)null).send();
                }
                // Restarts the full countdown on each page the slideshow shows.
                if (slideshowActive) {
                    setCaptionVisible(true, true);
                    refreshDrawers();
                }
            }
            updateHeaderVisibility(atEnd);
        }

        // Assigned only after the tracking above, which compares against the previous index.
        currentIndex = index;
        refreshAdVisibility();

        if (pageImage instanceof ContentItem) {
            setDrawerVisible(ContentFragmentWorker.DrawerType.COMMENTS, true);
            showComments((ContentItem) pageImage);
            // Updated only on ContentItem pages; on other pages flagged keeps its last value.
            flagged = ContentHelper.isGifUrl(pageImage.getStreamUrl());
        } else {
            setDrawerVisible(ContentFragmentWorker.DrawerType.COMMENTS, false);
            onTotalCountChanged(0);
        }

        // Clears the search field on every page selection.
        final EditText searchField = findSearchField();
        if (searchField != null) {
            searchField.setText("");
        }
        refreshTitle();
        activity.refreshContent();
        adapter.onPositionUpdated(index);

        updateTabletPanels();
    }

    /**
     * Stores the hide state for every phone, but toggles the header only on short screens. For
     * example, 600 px at density 2.0 is 300 dp and toggles, while 1280 px at 2.0 is 640 dp and
     * never does.
     */
    private void updateHeaderVisibility(boolean atEnd) {
        final boolean hide = atEnd && landscape;
        if (hide != hideHeader) {
            hideHeader = hide;
            // Only toggle the header if vertical space is <352dp.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            if (displayMetrics.heightPixels / displayMetrics.density < MIN_PHONE_HEIGHT_HEADER) {
                headerView.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean shouldHideAds() {
        // Ads are also hidden while a tablet is in fullscreen.
        return (fullscreen && isTablet) || super.shouldHideAds();
    }

    /**
     * With 10 images, 4 gives "4", 10 gives "end" and 11 gives "nextPreview".
     */
    private String pageLabel(int position) {
        final int contentCount = adapter.getContentCount();
        return position < contentCount ? Integer.toString(position)
                : position == contentCount ? "end" : "nextPreview";
    }

    /**
     * Sets the skip only for a real move. onPageSelected tracks only changed indexes, so a skip
     * set for the same index would linger and swallow the next user swipe.
     */
    public void startScrolling(int index) {
        if (index != currentIndex) {
            ignoreNextSelect = true;
        }
        pager.setCurrentItem(index, true);
    }

    /**
     * @return The currently visible image, or the last image on the end card.
     */
    private @Nullable ContentItem currentContent() {
        Content content = null;
        if (adapter != null) {
            final int index = currentIndex == adapter.getContentCount()
                    ? slideCount - 1 : Math.max(currentIndex, 0);
            content = adapter.getImageData(index);
        }
        return (content instanceof ContentItem) ? (ContentItem) content
                : content != null ? new ContentItem(content) : null;
    }

    @Override
    protected boolean isContentLoaded() {
        // Tablets also need landscape; phones also need a page other than the end page.
        return super.isContentLoaded() && (isTablet ? ContentHelper.isLandscape() : !atEnd);
    }

    @Override
    protected void updateProgress(int index, int progress) {
        if (activity == null) return;
        ContentItem contentItem = currentContent();
        if (contentItem == null) {
            showLoadError("comment on");
        } else {
            super.updateProgress(contentItem.id, progress);
        }
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        if (animation != fadeOutAnimation) {
            super.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Hides the caption only if the view still carries the fade; setCaptionVisible may have
        // cleared it in the meantime.
        if (animation == fadeOutAnimation) {
            final View view = currentCaptionView();
            if (view != null && view.getAnimation() == animation) {
                view.setVisibility(View.GONE);
            }
        } else {
            super.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        if (animation != fadeOutAnimation) {
            super.onAnimationRepeat(animation);
        }
    }

    /**
     * The action text, such as "comment on" or "save", is inserted into the message.
     */
    private void showLoadError(String action) {
        final ThemedDialogBuilder builder = ThemedDialogBuilder.create(activity, null, "image_load_error")
                .setTitle(R.string.gallery_image_not_loaded);
        builder.description = getString(R.string.gallery_image_not_loaded_msg, action);
        builder.addSecondaryButton(android.R.string.ok, "ok")
                .show((LifecycleActivity) activity);
    }

    /**
     * Any touch on the pager restarts the slideshow countdown and shows the caption unless on the
     * end page. It returns false so the pager still handles the event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (slideshowActive) {
            refreshDrawers();
        }
        if (adapter != null && currentIndex != adapter.getContentCount()) {
            setCaptionVisible(true, true);
        }
        return false;
    }

    @Override
    public void onPageTouched(int pageIndex) {
        if (fullscreen) {
            setCaptionVisible(true, true);
        }
    }

    /**
     * Only phones toggle fullscreen by tapping a page; tablets use the zoom button.
     */
    @Override
    public void onPageClick(int pageIndex) {
        if (!isTablet) {
            applyFullscreen(fullscreen == false);
        }
    }

    @Override
    public void onPlaybackEnded() {
        ContentItem content = getCurrentContent();
        if (content != null) {
            final PageBuilder.Pageable<Content> pageInfo = helper.pageFeed;
            if (pageInfo == null) {
                activity.openContentWithLayout(content, helper.feed,
                        (ContentListItem) getDrawerItem(ContentFragmentWorker.DrawerType.RELATED), relatedItems, 0);
            } else {
                activity.openContentWithLayout(content, helper.feed, pageInfo, helper.items, helper.index);
            }
        }
    }

    @Override
    public void onNextAvailabilityChanged(boolean hasNext) {
        super.onNextAvailabilityChanged(hasNext);
        // Refreshes the series in the adapter whenever next availability changes.
        if (adapter != null) {
            adapter.setSeries(getCurrentContent());
        }
    }

    @Override
    public String getTitle() {
        final String url;
        ContentItem content = currentContent();
        if (content != null) {
            url = content.title;
        } else {
            url = contentTitle;
        }
        return url;
    }

    @Nullable
    @Override
    public String getUrl() {
        if (isAd) return null;
        final String title;
        ContentItem content = currentContent();
        if (content != null) {
            title = ContentHelper.resolveContentUrl(content.shareUrl, content.id);
        } else {
            title = contentSubtitle;
        }
        return title;
    }

    /**
     * Saves the current image to the device gallery. If storage permission is denied it requests
     * it with code 201; onGranted then calls this method again.
     */
    public void hideAdDialog() {
        if (ActivityCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            PermissionWorker.requestPermissions(this, rootView.findViewById(R.id.content_root), getString(R.string.permission_write_external_storage_in_rationale), 201, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            final ContentItem content = currentContent();
            if (content == null) {
                showLoadError("save");
            } else {
                ContentHelper.saveImageToGallery(activity, content.getStreamUrl(), ContentHelper.resolveContentUrl(content.shareUrl, content.id), "Photos.example", content.title, content.description, content.publishDate);
            }
        }
    }

    public void onPageChanged(int newPageIndex) {
        // Page 0 re-enters fullscreen when already fullscreen, or on a phone in landscape. The ad
        // refreshes only while the fragment is visible.
        if (newPageIndex == 0 && (fullscreen || (landscape && !isTablet))) {
            applyFullscreen(true);
        }
        if (visibleToUser) {
            refreshAd();
        }
    }

    @NonNull
    public ContentItem bindRelatedViews() {
        return new ContentItem(content);
    }


    @Override
    public void onRetry() { }


    /**
     * Forwards the results to PermissionWorker, which is given this fragment as the result
     * listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionWorker.dispatchResult(permissions, grantResults, this);
    }

    @Override
    public void onDenied(@NonNull List<String> permissions) {
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionWorker.showSettingsSnackbar(
                    getString(R.string.permission_write_external_storage_in_settings),
                    rootView.findViewById(R.id.content_root),
                    PermissionWorker.PermissionEvent.WRITE_EXTERNAL_STORAGE_SETTINGS);
            PermissionWorker.trackEvent(PermissionWorker.PermissionEvent.WRITE_EXTERNAL_STORAGE_DENY);
        }
    }

    @Override
    public void onGranted(@NonNull List<String> permissions) {
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            hideAdDialog();
            PermissionWorker.trackEvent(PermissionWorker.PermissionEvent.WRITE_EXTERNAL_STORAGE_ACCEPT);
        }
    }

    @Override
    public void onFullscreenChanged(final boolean fullscreen) {
        super.onFullscreenChanged(fullscreen);
        if (isTablet) {
            updateBottomMargins();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onApplyInsets(final WindowInsets insets) {
        // Stores the insets so later margin updates can use them too.
        windowInsets = insets;
        updateBottomMargins();
    }

    /**
     * Runs only on API 20 and above, where WindowInsets exists. In fullscreen the bar's margins
     * follow the system window insets, or 0 without insets; when windowed, only the default bottom
     * margin applies.
     */
    private void updateBottomMargins() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            final ViewGroup.MarginLayoutParams bottomBarParams =
                    (bottomBar != null) ? (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams() : null;
            if (bottomBarParams != null) {
                if (fullscreen) {
                    if (windowInsets != null) {
                        bottomBarParams.setMargins(windowInsets.getSystemWindowInsetLeft(), 0, windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
                    } else {
                        bottomBarParams.setMargins(0,0,0,0);
                    }
                } else {
                    bottomBarParams.setMargins(0,0,0, bottomMarginDefault);
                }
                bottomBar.setLayoutParams(bottomBarParams);
            }
        }
    }

    @Override
    public void onAutoExitFullscreen() {
        applyFullscreen(false);
    }

    @Override
    protected @Nullable PagedContentLoader createUpNextAdapter() {
        return null;
    }

    /**
     * Tablets only. On the end page or beyond, comments are hidden and the related panel is
     * activated or expanded for the orientation. On an image page, hidden comments are shown again
     * and the related action bar gets weight 100.
     */
    @UiThread
    private void updateTabletPanels() {
        if (pager == null || !isTablet) return;
        boolean relatedExists = worker.hasDrawer(ContentFragmentWorker.DrawerType.RELATED,
                (ContentFragmentWorker.DrawerProvider) getDrawerItem(ContentFragmentWorker.DrawerType.RELATED));
        boolean commentsExists = worker.hasDrawer(ContentFragmentWorker.DrawerType.COMMENTS,
                (ContentFragmentWorker.DrawerProvider) getDrawerItem(ContentFragmentWorker.DrawerType.COMMENTS));
        View commentsView = worker.getDrawerView(ContentFragmentWorker.DrawerType.COMMENTS);

        if (currentIndex >= adapter.getContentCount()) {
            if (commentsExists) {
                if (landscape) {
                    drawersList.setChildVisibility(commentsView, View.GONE);
                } else {
                    if (commentsView != null) {
                        commentsView.setVisibility(View.GONE);
                    }
                }
            }
            if (relatedExists) {
                if (landscape) {
                    final TabletContentFragmentWorker.PanelViews paddedPanel = ((TabletContentFragmentWorker) worker)
                            .findPanel(TabletContentFragmentWorker.Orientation.LANDSCAPE);
                    if (paddedPanel != null && paddedPanel.actionBar instanceof ExpandableItemList.ExpandableItem) {
                        drawersList.setActiveChild((ExpandableItemList.ExpandableItem) paddedPanel.actionBar);
                    }
                } else {
                    expandPortraitRelated();
                }
            }
            return;
        }
        if (commentsView != null && commentsView.getVisibility() != View.VISIBLE) {
            final TabletContentFragmentWorker.PanelViews paddedPanel = ((TabletContentFragmentWorker) worker)
                    .findPanel(TabletContentFragmentWorker.Orientation.PORTRAIT);
            if (commentsExists) {
                if (landscape) {
                    drawersList.setChildVisibility(commentsView, View.VISIBLE);
                } else {
                    commentsView.setVisibility(View.VISIBLE);
                }
            }
            if (relatedExists && paddedPanel != null && paddedPanel.actionBar != null) {
                final LinearLayout.LayoutParams actionBarLayoutParams = (LinearLayout.LayoutParams) paddedPanel.actionBar.getLayoutParams();
                actionBarLayoutParams.weight = 100f;
                paddedPanel.actionBar.setLayoutParams(actionBarLayoutParams);
            }
        }
    }

    @Override
    protected void refreshTitle() {
        if (isTablet) {
            final String title = getDisplayTitle();
            if (titleView != null) titleView.setText(TextUtils.isEmpty(caption)?title:caption);
            if (!TextUtils.isEmpty(indexLabel)) {
                activity.setTitles(title, indexLabel);
            } else {
                super.refreshTitle();
            }
        } else {
            if (headerIndexView != null) {
                headerIndexView.setText(indexLabel);
                headerIndexView.setVisibility(TextUtils.isEmpty(indexLabel) ? View.GONE : View.VISIBLE);
            }
            super.refreshTitle();
        }
    }

    @Override
    protected String getDisplayTitle() {
        return isAd ? getString(R.string.ad_label) : getString(R.string.gallery_title_tablet, super.getDisplayTitle());
    }

    @Override
    protected
    @NonNull
    DfpAdWorker.AdTag getAdTag() {
        return DfpAdWorker.AdTag.GALLERY_DETAIL;
    }
}
