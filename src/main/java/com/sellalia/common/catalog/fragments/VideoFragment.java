/*
 * Drives a video detail page: it builds the player, end screen and ad frames for phone or tablet
 * layouts, picks how each selected item is played, and moves on to the next item when playback
 * ends. Content flows from setContent or onContentSelected into applyContent(ContentItem). That
 * method is gated by the initialized flag, a selected currentItem and the move state set through
 * setMoveState, and a call deferred by that state is replayed once the state returns to zero.
 * Player callbacks lead to showEndScreen, the countdown and onPlaybackEnded, which opens the next
 * item through the activity. The static autoFullscreen flag carries a fullscreen request from one
 * item to the next and is cleared by each applyContent.
 */
package com.sellalia.common.catalog.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.catalog.activity.DeepLinkHandler;
import com.sellalia.common.catalog.activity.DrawerToggleWorker;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.PlaybackQueue;
import com.sellalia.common.catalog.activity.adapters.PagedContentLoader;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.Countdown;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.MediaOverlays;
import com.sellalia.common.media.video.VideoPlayback;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/** Shared Video Detail Page. */
public class VideoFragment extends ContentDetailsFragment implements View.OnLayoutChangeListener,
        VideoView.VideoViewListener {

    /**
     * Height-to-width ratio of the player: applyLayout multiplies the shorter display side by it,
     * so a 1080 px side gives a maximum height of 607 px (607.5 truncated).
     */
    private static final float GRID_WIDTH_COEFFICIENT = 9f / 16f;
    /**
     * Static, so a request set when one item ends outlives this fragment instance and is read by
     * the next applyContent. applyContent, onBackPressed and a move state of 1 clear it.
     */
    private static boolean autoFullscreen;
    /**
     * Created in initVideoViews and nulled in onDestroyView, so most methods check it for null.
     * applyContent and setMoveState also use it as their shared lock.
     */
    protected VideoView videoView;
    /**
     * End screen frame; isNextVisible reports its visibility, and layout, ad and fullscreen
     * decisions branch on it.
     */
    private View nextContentFrame;
    /**
     * Phone-only list under the end screen; it stays null on tablets, so setNextLayout returns
     * early there.
     */
    private View nextRelatedList;
    /**
     * Click target that starts the next item; on phones it is the end screen frame itself.
     */
    private View nextStartView;
    /**
     * Gates applyContent(Content), so content that arrives before initVideoViews is only stored by
     * the superclass.
     */
    protected boolean initialized;
    /**
     * Holds the player, its error layout and the error button. It is inflated on tablets, found in
     * the content window on phones, and kept aside by detachVideoFrame.
     */
    private ViewGroup videoFrame;
    /**
     * Phone ad frame that scheduleAdRequest picks when there is enough room under the description.
     */
    private AdFrame adFrameLarge;
    /** Move state of the content stack; content is only applied while it is idle (0). */
    private int adState = 2;
    /**
     * Last placement chosen by scheduleAdRequest; when it is unchanged and a frame is active, the
     * ad is refreshed instead of moved.
     */
    private boolean adBelowVideo;
    /**
     * Set once an ad placement has been made; it blocks further non-forced requests and, on
     * phones, every refreshAd until then. Tablet setup sets it at once.
     */
    private boolean adRequested;
    private View nextCountdownFrame;
    /**
     * Set by the first onPlaybackStarted while the active video type is 0; isContentLoaded
     * requires it.
     */
    private boolean nativePlaybackStarted;
    /**
     * Set by the play type chosen in applyContent; isContentLoaded returns false while it is true.
     */
    private boolean isYoutube;
    protected boolean videoEnded;
    private View headerView;
    private TextView errorMessageView;
    /**
     * While true, back presses are consumed, related-item clicks also show the sponsor toast, and
     * onPrepareOptionsMenu skips the superclass.
     */
    protected boolean sponsoredBreak;

    private Button errorMessageButton;
    private View nextReplayItem;
    /**
     * Built on first use by showSponsorToast and reused by later calls.
     */
    private Toast sponsoredToast;
    private TextView nextReplayTitle;
    private View nextShareView;
    private TextView nextCountdownTime;
    private Countdown nextCountdown;
    private TextView endCardCountdownTime;
    private View endCardView;
    /**
     * Set from the sponsored flag in onAdStateChanged; it shows the up-next overlay and makes
     * isContentLoaded false.
     */
    protected boolean drawerOpen;
    /**
     * Set once playback starts. While it is set, applyContent loads no media, onContentSelected
     * ignores new items and load errors stay hidden. onDestroyView and resetPlayer clear it.
     */
    protected boolean playbackDisabled;
    /** Set when applying content was deferred because of the ad state. */
    private boolean obscuredByAd;
    /** Set while the video is obscured because of a non-zero ad state. */
    private boolean videoObscuredByAdState;
    /**
     * Unscaled thumbnail URL of the applied item, taken from getScaledThumbnail with false.
     */
    protected String contentUrl;
    /**
     * Null until an item is selected; applyContent returns early while it is null.
     */
    protected ContentItem currentItem;

    /** Main constructor. */
    public VideoFragment() {
        super("video", "Videos");
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // Playlist pages share this class, so the tracked page name depends on the concrete
        // subclass.
        if (this instanceof PlaylistFragment) {
            Tracker.trackPageView(activity, "Playlist");
        } else {
            Tracker.trackPageView(activity, "CDP");
        }
    }

    /** {@inheritDoc} */
    @Override
    @LayoutRes
    protected final int getLayoutId() {
        return R.layout.cdp_video;
    }

    /** {@inheritDoc} */
    @Override
    public final int getMenuMode(boolean tabletLayout) {
        // Fixed menu mode, whatever the layout mode.
        return 4;
    }

    @Override
    public final void attachMatrixListener(@NonNull LinearDialogFrame dialog) {
        // Routes the dialog's matrix updates to the player once the player exists; before
        // initVideoViews only the superclass listener is attached.
        super.attachMatrixListener(dialog);
        if (videoView != null) {
            dialog.setMatrixUpdateListener(videoView);
        }
    }

    @Override
    protected final void applyContent(@NonNull Content content) {
        // Content is always stored through the superclass, but it reaches the views only after
        // initVideoViews has finished; initVideoViews calls setContent itself for video content.
        super.applyContent(content);
        if (initialized) {
            setContent(content);
        }
    }

    /**
     * Wraps content that is not a ContentItem, applies it, and loads its scaled thumbnail into the
     * replay item. It is only called once the views exist, from initVideoViews and
     * applyContent(Content).
     */
    private void setContent(Content content) {
        if (content instanceof ContentItem) {
            currentContent = (ContentItem) content;
        } else {
            currentContent = new ContentItem(content);
        }
        // Only once an item has been selected, so the gate in applyContent still holds before that.
        if (currentItem != null) currentItem = currentContent;
        // Resolves to the ContentItem overload, since currentContent can be assigned to
        // currentItem and so is a ContentItem.
        applyContent(currentContent);
        loadNextThumbnail(currentContent.getScaledThumbnail(activity, true));
    }

    /**
     * Returns early until views, activity and a selected item exist, and defers while the move
     * state is non-zero. It then updates the ad extras and the history page, picks a player path
     * from the media play type, and sets the view count and license partner label. The static
     * autoFullscreen request is consumed here.
     */
    protected final void applyContent(@NonNull ContentItem content) {
        if (rootView == null || activity == null || currentItem == null) {
            return;
        }
        // This lock is shared with setMoveState, so reading the move state and recording the
        // deferral happen as one step. setMoveState replays this call once the state returns to 0.
        synchronized (videoView) {
            obscuredByAd = adState != 0;
            if (obscuredByAd) {
                return;
            }
        }
        // Ad targeting follows the item now being shown.
        if (activeAdFrame != null) {
            activeAdFrame.setDfpExtras(getAdExtras());
        }
        // On tablets a pending autoplay request enters fullscreen before media is chosen; on
        // phones only the native play types below do so.
        if (isTablet && autoFullscreen && !isNextVisible()) {
            videoView.setFullscreen(true);
        }
        Fragment fragment = activity.currentFragment;
        // If the activity's current fragment is the stuff page, its history page is reloaded as
        // well.
        if (fragment instanceof MyStuffFragment) {
            ((MyStuffFragment) fragment).loadPage(MyStuffFragment.PageType.HISTORY);
        }
        if (!playbackDisabled) {
            // Each play type sets isYoutube and the fullscreen state its own way; DETAIL_NEEDED
            // and DETAIL_ERROR only show the load error and leave isYoutube unchanged.
            MediaHolder holder = new MediaHolder(content, true);
            switch (holder.playType) {
                case YOUTUBE_NATIVE:
                case YOUTUBE_EMBED:
                    isYoutube = true;
                    // Phones leave fullscreen before a YouTube item loads, while tablet displays
                    // keep their current state.
                    if (!isTablet && !ContentHelper.isTabletDisplay()) {
                        videoView.setFullscreen(false);
                    }
                    videoView.loadMedia(holder, true);
                    break;
                case YOUTUBE_NOT_SUPPORTED:
                    // Disables the VideoView and shows a Text Message.
                    videoView.setVisibility(View.INVISIBLE);

                    videoView.setAutoFullscreenInLandscape(false);
                    videoView.setFullscreen(false);
                    videoView.setContentWindowed(false);

                    // Both branches show the same error layout and differ only in message and
                    // button label; onClick makes the same check to pick between the store and the
                    // browser.
                    if (ContentHelper.isGooglePlayInstalled()) {
                        errorMessageView.setText(R.string.youtube_cdp_install_message);
                        errorMessageButton.setText(R.string.youtube_cdp_install_button);
                        videoFrame.findViewById(R.id.error_message_layout).setVisibility(View.VISIBLE);
                    }
                    else {
                        errorMessageView.setText(R.string.youtube_cdp_browser_view_message);
                        errorMessageButton.setText(R.string.youtube_cdp_browser_view_button);
                        videoFrame.findViewById(R.id.error_message_layout).setVisibility(View.VISIBLE);
                    }
                    break;
                case  NATIVE_MULTI_RESOLUTION:
                    isYoutube = false;
                    // Load this in fullscreen immediately if coming from an autoplay.
                    if (!isTablet && autoFullscreen && !isNextVisible()) {
                        videoView.setFullscreen(true);
                    }
                    // With no media files nothing is loaded, and the player keeps whatever it
                    // showed before.
                    if (holder.content.mediaFiles != null) {
                        // A native video with multiple resolutions is played.
                        videoView.loadMedia(holder, true);
                    }
                    break;
                case NATIVE_SINGLE_RESOLUTION:
                    isYoutube = false;
                    // Load this in fullscreen immediately if coming from an autoplay.
                    if (!isTablet && autoFullscreen && !isNextVisible()) {
                        videoView.setFullscreen(true);
                    }
                    // holder.title is the value checked as the address here; media loads only when
                    // it begins with http, which also covers https.
                    String url = holder.title;
                    if (url != null && url.startsWith("http")) {
                        // A native video with a single fixed resolution is played.
                        videoView.loadMedia(holder, true);
                    }
                    break;
                case DETAIL_NEEDED:
                case DETAIL_ERROR:
                    videoView.showLoadError();
                    break;
            }
            // Runs after every play type so ad visibility matches the new player state.
            refreshAdVisibility();
        }
        // Cleared even when playback is disabled, so a request never outlives one applied item.
        autoFullscreen = false;
        viewCount = content.viewCount;
        contentUrl = content.getScaledThumbnail(activity, false);

        // GONE unless there is a view count, and a license partner without a count gives
        // INVISIBLE. For example, a count of 0 with a partner gives INVISIBLE, a count of 1200
        // gives VISIBLE, and 0 without a partner gives GONE.
        int viewCountVisibility = View.GONE;

        if (viewCount > 0) {
            if (viewCountView != null) {
                viewCountView.setText(ContentHelper.fromHtmlText(getString(R.string.cdp_view_count,
                        ContentHelper.formatNumber(viewCount))));
            }
            viewCountVisibility = View.VISIBLE;
        }

        String licensePartnerName = content.licensePartner;
        if (ContentHelper.isBlankOrNull(licensePartnerName) == false) {
            if (viewCountVisibility == View.GONE) {
                viewCountVisibility = View.INVISIBLE;
            }
            
            TextView licensedView = ((TextView) rootView.findViewById(R.id.licensed_partner));
            if(licensedView != null) {
                licensedView.setVisibility(View.VISIBLE);
                CharSequence licensedText = ContentHelper.fromHtmlText(getString(R.string.licensed_partner_name_html,
                        licensePartnerName));
                licensedView.setText(licensedText);
            } else {
                // A missing label is only logged; the view count visibility below is still
                // applied.
                Logger.error(fragmentClass, "LicensedView should be inflated, because partnerName has been added in server side");
            }
        }

        ContentHelper.setVisibilityIfChanged(viewCountView, viewCountVisibility);
    }

    /** Set up tablet layout. */
    @Override
    protected final void setupTabletContent() {
        // Inflates the video frame and the end screen into the content window, binds the ad frame,
        // then builds the player through initVideoViews. adRequested starts true, so the tablet ad
        // counts as already requested.
        super.setupTabletContent();

        LayoutInflater inflater = LayoutInflater.from(activity);
        videoFrame = (ViewGroup) inflater.inflate(R.layout.content_details_video_frame, null);
        contentWindow.addView(videoFrame);

        if (dialogFrame != null) {
            dialogFrame.setMatrixUpdateListener(videoView);
        }

        nextContentFrame = inflater.inflate(R.layout.content_next, contentWindow, false);
        contentWindow.addView(nextContentFrame);
        nextStartView = nextContentFrame.findViewById(R.id.next_start);
        nextReplayItem = nextContentFrame.findViewById(R.id.next_replay_item);
        // On tablets the replay item is itself the title view; on phones the title is a child of
        // it.
        nextReplayTitle = (TextView) nextReplayItem;
        nextShareView = nextContentFrame.findViewById(R.id.next_share);
        nextShareView.setOnClickListener(this);

        adRequested = true;
        findAdFrame(R.id.ad_layout);
        initVideoViews();
    }

    /** {@inheritDoc} */
    @Override
    protected void setupPhoneContent() {
        // Phone views are found before the superclass setup. The video frame is looked up only
        // after that setup has run.
        headerView = rootView.findViewById(R.id.header);
        nextContentFrame = rootView.findViewById(R.id.next_content_frame);
        nextStartView = nextContentFrame;
        nextRelatedList = rootView.findViewById(R.id.next_related_list);
        nextReplayItem = nextRelatedList.findViewById(R.id.next_replay_item);
        nextReplayTitle = (TextView) nextReplayItem.findViewById(R.id.next_replay_title);
        nextRelatedList.setVisibility(View.GONE);

        // A tablet-sized display using the phone layout starts with the side-by-side end screen
        // arrangement.
        if(ContentHelper.isTabletDisplay()) {
            setNextLayout(true);
        }

        adFrameLarge = (AdFrame) rootView.findViewById(R.id.ad_layout_large);
        if (adFrameLarge != null) {
            // Bound with the video detail ad tag and with both rectangle and banner sizes.
            adFrameLarge.bindAd(activity, getAdTag(), false, DfpAdWorker.rectangleAndBannerSizes);
        }

        DownloadedImageView backgroundView =
                (DownloadedImageView) rootView.findViewById(R.id.cdp_detail_background);
        FeedSection.checkActivity((MainActivity) getActivity(), backgroundView);

        super.setupPhoneContent();
        videoFrame = (ViewGroup) contentWindow.findViewById(R.id.video_frame);
        // Layout changes reach onLayoutChange, which re-checks whether a drawer covers the player;
        // onDestroyView removes this listener.
        worker.addLayoutListener((View.OnLayoutChangeListener) this);
        initVideoViews();
    }

    /** Configure the video view layout and listeners. */
    protected void initVideoViews() {
        // Final step of both setups: it wires the error button, end screen and countdown clicks,
        // initializes the player with this fragment as listener, and applies video content. Both
        // the video frame and the end screen frame must already exist.
        errorMessageView = (TextView) videoFrame.findViewById(R.id.error_message);
        errorMessageButton = (Button) videoFrame.findViewById(R.id.error_message_button);
        errorMessageButton.setOnClickListener(this);

        nextCountdownFrame = nextContentFrame.findViewById(R.id.next_countdown_frame);
        nextContentFrame.setVisibility(View.GONE);
        nextStartView.setOnClickListener(this);
        nextCountdownFrame.setOnClickListener(this);

        videoView = (VideoView) videoFrame.findViewById(R.id.video);
        // Phones rotate into fullscreen automatically; tablets do not.
        videoView.setAutoFullscreenInLandscape(!isTablet);
        videoView.initialize(activity, this, this);

        videoView.setContentWindowed(true);
        videoView.setShowReplayIconOnComplete(false);
        videoView.setConsumeBackPressInFullscreen(false);
        videoView.addFullscreenChangedListener(this);

        if (contentType == Content.Type.VIDEO) {
            // Applies content loaded before setup directly, bypassing the initialized gate in
            // applyContent(Content).
            setContent(content);
        }
        // Fills the end screen's next title and thumbnail if a next item is already known.
        onNextAvailabilityChanged(true);

        nextCountdownTime = (TextView) nextContentFrame.findViewById(R.id.next_countdown_time);
        nextCountdown = (Countdown) nextContentFrame.findViewById(R.id.next_countdown);
        resetNextCountdown();

        // The end card lives inside the player view and has its own countdown text, which
        // onYouTubeError uses.
        endCardView = videoView.findViewById(R.id.youtube_error_end_card);
        endCardCountdownTime = (TextView)endCardView.findViewById(R.id.next_countdown_time);

        // Set last, so applyContent does not apply content into half-built views.
        initialized = true;
    }

    /**
     * Sets the replay item to the current title and thumbnail; a null URL only skips the download,
     * and the layout is refreshed either way.
     */
    protected final void loadNextThumbnail(String thumbnailUrl) {
        DownloadedImageView nextThumbnailView =
                (DownloadedImageView) nextReplayItem.findViewById(R.id.next_replay_thumbnail_image);
        AnimationImageView loadingView =
                (AnimationImageView) nextReplayItem.findViewById(R.id.next_replay_thumbnail_loading);
        nextReplayTitle.setText(contentTitle);
        nextReplayItem.setOnClickListener(this);
        if (nextThumbnailView != null && thumbnailUrl != null) {
            nextThumbnailView.download(thumbnailUrl, 0, loadingView);
        }
        refreshLayout();
    }

    /** Release the views and the layout listener. */
    @Override
    public void onDestroyView() {
        // The layout listener is removed before the superclass tears the views down. After that,
        // the player is detached and dropped and every view reference is nulled, so nothing stale
        // is used once the views are rebuilt.
        worker.removeLayoutListener(this);
        super.onDestroyView();
        if (videoView != null) {
            videoView.onDetach();
            videoView = null;
        }

        // A rebuilt view may load media again.
        playbackDisabled = false;

        headerView = null;
        nextContentFrame = null;
        nextStartView = null;
        nextCountdownFrame = null;
        nextReplayItem = null;
        nextReplayTitle = null;
        nextShareView = null;
        nextRelatedList = null;
        nextCountdownTime = null;
        nextCountdown = null;
        endCardView = null;
        endCardCountdownTime = null;
        adFrameLarge = null;
        // Stops applyContent from applying content until the views are rebuilt.
        initialized = false;
    }

    @Override
    public void onDetach() {
        // Detaches the player only if views still exist, since onDestroyView may already have
        // nulled it.
        if (videoView != null) {
            videoView.onDetach();
        }
        super.onDetach();
    }

    /** @see #getCurrentContent() */
    @Override
    public final void onNextAvailabilityChanged(boolean ready) {
        // Once ready, tells the player whether a next item exists and fills the end screen's title
        // and thumbnail, with thumbnail arguments 0 and 1. Here, as elsewhere in this class,
        // getCurrentContent is treated as the next item.
        super.onNextAvailabilityChanged(ready);
        if (ready) {
            final ContentItem nextItem = getCurrentContent();
            if (videoView != null) {
                videoView.setHasNextVideo(nextItem != null);
            }
            if (nextItem != null && nextContentFrame != null) {
                final TextView nextTitle = (TextView) nextContentFrame.findViewById(R.id.next_title);
                final DownloadedImageView nextThumb =
                        (DownloadedImageView) nextContentFrame.findViewById(R.id.next_thumbnail);
                final AnimationImageView nextLoading =
                        (AnimationImageView) nextContentFrame.findViewById(R.id.next_thumbnail_loading);
                final String thumbUrl =
                        nextItem.getThumbnail(activity,
                                0,
                                1);
                // The title and thumbnail are applied in a posted task that captures the item and
                // views as finals.
                ContentHelper.post(new Runnable() {
                    @Override
                    public final void run() {
                        nextThumb.download(thumbUrl, 0, nextLoading);
                        nextTitle.setText(nextItem.title);
                    }
                });
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    @UiThread
    protected final void setRelatedContent(@NonNull ArrayList<ContentItem> content) {
        // A new related list can change which item comes next, so the player's next control is
        // updated.
        super.setRelatedContent(content);
        if (videoView != null) {
            videoView.setHasNextVideo(getCurrentContent() != null);
        }
    }

    @Override
    public void onRetry() {
        // Shows the loading state and requests the same id again as video content.
        if (videoView != null) {
            videoView.setLoading(true);
        }
        playContent(contentId, Content.Type.VIDEO);
    }

    @Override
    public final void onYouTubeError() {
        // With an end card, a main-thread task starts the card's countdown (3000) toward the next
        // item, or logs when there is none. Either way it leaves fullscreen and windowed mode.
        // Without an end card, the regular end screen is shown with its countdown.
        if (endCardView != null) {
            ContentHelper.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if(getCurrentContent() != null){
                        // Resets the flag left by an earlier cancel so this countdown can run.
                        countdownCancelled = false;
                        startCountdown(endCardView, 3000, endCardCountdownTime, null, false);
                    }
                    else {
                        Logger.warn(fragmentClass, "Unable to load next content for end screen");
                    }


                    // The error card replaces playback, so any fullscreen carry-over is dropped.
                    autoFullscreen = false;
                    videoView.setAutoFullscreenInLandscape(false);
                    videoView.setContentWindowed(false);
                    videoView.setFullscreen(false);

                    refreshLayout();
                }
            });
        } else {
            showEndScreen(false, false);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void onContentSelected(final ContentItem content) {
        // Switching items is posted and is ignored while playback is disabled or the activity is
        // gone. Setting currentItem here is what opens the gate in applyContent.
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                if (!playbackDisabled && activity != null) {
                    currentContent = content;
                    currentItem = currentContent;
                    applyContent(currentItem);
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(@NonNull View v) {
        // Dispatches clicks from the end screen, share, replay and error button; every click is
        // ignored once the root view is gone.
        if (rootView != null) {
            int id = v.getId();
            if (id == R.id.next_content_frame || id == R.id.next_start) {
                // Prevent having two clicks registered.
                v.setClickable(false);
                Tracker.trackAction("video", "end_click_next");
                // Counts as a next click: the countdown stops and the next item opens at once.
                cancelCountdown();
                onPlaybackEnded();
            } else if (id == R.id.next_countdown_frame) {
                cancelCountdown();
            } else if (id == R.id.next_replay_item) {
                onReplayClick();
            } else if (id == R.id.next_share) {
                cancelCountdown();
                // Shares the current title with an address resolved from the share URL and id.
                share(currentContent.title,
                        ContentHelper.resolveContentUrl(currentContent.shareUrl, currentContent.id));
            } else if (id == R.id.error_message_button) {
                // Opens either the Play Store or the browser.
                if (ContentHelper.isGooglePlayInstalled()) {
                    // The intent targets the store listing of the YouTube app; a missing store app
                    // is only logged.
                    Intent intent = new Intent( Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.youtube"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Logger.error(fragmentClass, "Error launching Play Store intent", anfe);
                    }
                }
                else {
                    // This piece of code is responsible for opening the browser.
                    String webRedirectUrl = DeepLinkHandler.buildRedirectUrl(contentSubtitle);
                    // The redirect address is built from contentSubtitle, which getUrl also
                    // returns.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webRedirectUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Logger.error(fragmentClass, "Unable to launch browser", anfe);
                    }
                }
            } else {
                // Forward to parent implementation.
                super.onClick(v);
            }
        }
    }

    private void resetNextCountdown() {
        // Restores the countdown label to its starting text before the end screen is shown again.
        if (nextCountdownTime != null) {
            // Resets the displayed countdown text.
            nextCountdownTime.setText("05");
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void cancelCountdown() {
        // Acts only while the end screen or the end card is showing. The end screen's countdown
        // frame becomes GONE on tablets and INVISIBLE on phones; otherwise the end card's
        // countdown text is hidden.
        boolean nextVisible = isNextVisible();
        boolean endCardVisible = (endCardView != null && endCardView.getVisibility() == View.VISIBLE);
        if (nextVisible || endCardVisible) {
            super.cancelCountdown();
            if (nextVisible) {
                if (nextCountdownFrame != null && nextCountdownFrame.getVisibility() == View.VISIBLE) {
                    nextCountdownFrame.setVisibility(isTablet ? View.GONE : View.INVISIBLE);
                }
            } else if (endCardCountdownTime != null && endCardCountdownTime.getVisibility() == View.VISIBLE){
                endCardCountdownTime.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Update the obscured state of the video after a drawer change. */
    @Override
    public final void setDrawerOpen(Enum drawer, boolean open) {
        super.setDrawerOpen(drawer, open);
        updateAdObscure();
    }

    private void updateAdObscure() {
        // For a windowed player on phones, the player counts as obscured when the checked drawer's
        // top is above the header height. For example, a top of 100 with a header of 200 obscures
        // it, leaves fullscreen and stops landscape auto-fullscreen, while a top of 200 does not.
        if (videoView != null && videoView.isWindowed() && !isTablet) {
            DrawerToggleWorker.DrawerEntry entry = ((DrawerToggleWorker) worker).findCheckedEntry();
            boolean obscured = entry != null && entry.container.getTop() < getHeaderHeight();
            if (obscured && videoView.isFullscreen()) {
                videoView.setFullscreen(false);
            }
            videoView.setObscured(obscured);
            videoView.setAutoFullscreenInLandscape(!obscured);
        }
    }

    /** Adjust layout on rotation changed between landscape and portrait. */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        if(videoView != null) {
            applyLayout(config);
        }

        // Ads are re-evaluated after the layout change, because shouldHideAds depends on
        // fullscreen and on the end screen.
        refreshAdVisibility();
        // On phones, rotating while the end screen shows cancels any pending fullscreen for the
        // next item.
        if (!isTablet && isNextVisible()) {
            autoFullscreen = false;
        }

        setNextLayout(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Set the UpNext layout as Side by Side or Up and Down based on the <b>landscape</b> parameter.
     * @param landscape - Set it <b>true</b> to set the video and UpNext fragments side by side.
     */
    private void setNextLayout(boolean landscape) {

        if(nextContentFrame == null || nextRelatedList == null) {
            return;
        }

        // Landscape stacks the end screen above the related list and drops the list's BELOW rule.
        // Portrait aligns the end screen's bottom with the content frame and puts the list below
        // it. Each branch removes the rule the other adds, so repeated rotations don't leave both
        // rules set.
        if(landscape) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextContentFrame.getLayoutParams();

            ContentHelper.removeLayoutRule(params, RelativeLayout.ALIGN_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.next_related_list);

            nextContentFrame.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) nextRelatedList.getLayoutParams();
            ContentHelper.removeLayoutRule(params, RelativeLayout.BELOW);

            nextRelatedList.setLayoutParams(params);

        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextContentFrame.getLayoutParams();

            ContentHelper.removeLayoutRule(params, RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content_frame);

            nextContentFrame.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) nextRelatedList.getLayoutParams();

            params.addRule(RelativeLayout.BELOW, R.id.next_content_frame);

            nextRelatedList.setLayoutParams(params);
        }

    }

    /** Update layout if the fragment is attached. */
    private void refreshLayout() {
        // Fragment.getResources throws while the fragment is not attached, hence the check.
        if (isAdded()) {
            applyLayout(getResources().getConfiguration());
        }
    }

    /** Update layout parameters based on current configuration. */
    private void applyLayout(@NonNull Configuration configuration) {
        boolean landscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The shorter side is used in both orientations, so the player bounds don't change on
        // rotation; a 1920x1080 display gives 1080 wide by 607 high.
        int displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        int displayHeight = (int) (GRID_WIDTH_COEFFICIENT * displayWidth);

        if (this.videoView != null) {
            VideoView videoView = this.videoView;
            // Relayouts only when the bounds changed and the player is windowed; fullscreen sizing
            // is left alone.
            if (displayWidth != videoView.maxWidth || displayHeight != videoView.maxHeight) {
                videoView.maxWidth = displayWidth;
                videoView.maxHeight = displayHeight;
                if (!videoView.isFullscreen()) {
                    videoView.playerFrame.requestLayout();
                }
            }
        }

        boolean shouldHeaderCollapse = false;
        // With the end screen shown, landscape collapses the header only on short screens. 720 px
        // at density 2 is 360 dp, above 352, so the header stays, while 600 px at density 2 (300
        // dp) collapses it. Without the end screen only tablet landscape collapses.
        if (isNextVisible()) {
            shouldHeaderCollapse = landscape && metrics.heightPixels / metrics.density < 352;
        } else {
            shouldHeaderCollapse = landscape && isTablet;
        }
        if(headerView != null) {
            headerView.setVisibility(shouldHeaderCollapse ? View.GONE : View.VISIBLE);
        }

        if (!isTablet) {
            DrawerToggleWorker.DrawerEntry entry =
                    ((DrawerToggleWorker) worker).findEntry(ContentFragmentWorker.DrawerType.COMMENTS);
            if (entry != null) {
                View view = entry.container;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Anchored below the video player in portrait.
                params.addRule(RelativeLayout.BELOW, landscape ? 0 : R.id.content_frame);
                view.setLayoutParams(params);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void onRelatedItemClick(@NonNull ArrayList<ContentItem> items, int index) {
        // The click still opens the item after the toast. The end screen is hidden first, and the
        // related drawer's item and list are passed on with the index.
        if (sponsoredBreak) {
            showSponsorToast();
        }
        hideUpNext();
        activity.openContentWithLayout(items.get(index), null,
                (ContentListItem) getDrawerItem(ContentFragmentWorker.DrawerType.RELATED),
                items, index);
    }

    /** Hide favorite from menu. */
    public final void hideFavoriteMenu(@NonNull Menu menu) {
        if (CatalogAppState.catalogInstance.favoritesEnabled) {
            Resources resources = activity.getResources();
            // The menu id is looked up by name at runtime; 0 means no such resource, and the menu
            // is then left unchanged.
            int favoriteMenuId = resources.getIdentifier("menu_favorite",
                    "id",
                    activity.getPackageName());

            if (favoriteMenuId != 0 && getWorker().isFavorite()) {
                menu.removeItem(favoriteMenuId);
            }
        }
    }

    /** Apply the sponsor state on the main thread. */
    @Override
    public final void onAdStateChanged(final boolean sponsored) {
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                // The sponsored flag reuses drawerOpen, which drives the up-next overlay and
                // blocks isContentLoaded.
                drawerOpen = sponsored;
                updateDrawerVisibility();
                refreshAdVisibility();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected final boolean isContentLoaded() {
        // True only when the layout mode matches the display, no sponsor overlay is open, native
        // non-YouTube playback has started and the superclass agrees.
        return isTablet == ContentHelper.isTabletDisplay() && !drawerOpen &&
                nativePlaybackStarted && !isYoutube && super.isContentLoaded();
    }

    private void scheduleAdRequest(final boolean force) {
        // Phone-only: places the detail ad once the description is laid out. It picks the large
        // frame when there is enough room under the description and the landscape frame otherwise.
        // force clears adRequested so a new placement is computed; without force, an earlier
        // request returns early. Nothing happens without a description unless the content is
        // merged.
        if (isTablet || (!force && adRequested) ||
                (TextUtils.isEmpty(getDescription()) && !content.merged)) {
            return;
        }
        ContentHelper.post(new Runnable() {
            @Override
            public final void run() {
                if (force) {
                    adRequested = false;
                }
                if (!adRequested && !isTablet && descriptionView != null && adFrameLarge != null
                        && contentDetailsFrame != null && visibleToUser && !fullscreenActive
                        && !ContentHelper.isTabletDisplay()) {
                    int frameBottom = contentDetailsFrame.getHeight();
                    // A frame not yet measured returns before adRequested is set, so a later call
                    // can try again.
                    if (frameBottom <= 0) {
                        return;
                    }
                    adRequested = true;
                    int descriptionBottom = descriptionView.getBottom();
                    Resources resources = BaseApplication.getAppResources();
                    // Space under the description, in dp, decides placement. A 1400 px frame with
                    // the description ending at 1100 at density 2 leaves 150 dp, over 125, so the
                    // large frame is used.
                    int scrollPixels = frameBottom - descriptionBottom;
                    final boolean belowVideo =
                            scrollPixels / resources.getDisplayMetrics().density > 125;
                    // adBelowVideo and the active frame are read and changed under the fragment's
                    // own lock.
                    synchronized (VideoFragment.this) {
                        if (adBelowVideo == belowVideo && activeAdFrame != null) {
                            refreshAd();
                        } else {
                            adBelowVideo = belowVideo;
                            // A changed placement hides the current ad before switching frames.
                            setAdVisible(false);
                            setAdFrame(belowVideo ? adFrameLarge : landscapeAdFrame);
                        }
                    }
                }
            }
        });
    }

    @Override
    final void refreshAd() {
        // Phones refresh only after scheduleAdRequest has made a placement.
        if (isTablet || adRequested) {
            super.refreshAd();
        }
    }

    @Override
    protected final boolean shouldHideAds() {
        // Ads are hidden in fullscreen. On phones they are also hidden while the end screen, the
        // comments drawer or the related drawer shows.
        return super.shouldHideAds() || fullscreenActive ||
                (!isTablet && (isNextVisible() ||
                isDrawerActive(ContentFragmentWorker.DrawerType.COMMENTS) ||
                isDrawerActive(ContentFragmentWorker.DrawerType.RELATED)));
    }

    private boolean isNextVisible() {
        // Visibility of the end screen frame is the one test this class uses for whether the end
        // screen is shown.
        return nextContentFrame != null && nextContentFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    @UiThread
    public final void onModulesLoaded(final PageBuilderItemBase item,
                                      @NonNull final ArrayList<PageItem> contents,
                                      Object aux) {
        super.onModulesLoaded(item, contents, aux);
        // New modules can change the page height, so the ad placement is forced to recompute.
        scheduleAdRequest(true);
    }

    /** {@inheritDoc} */
    @Override
    protected final void setDescription(String description) {
        super.setDescription(description);
        // A visible page recomputes the ad placement for the new description.
        if (visibleToUser) {
            scheduleAdRequest(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    final void resetFullscreen() {
        super.resetFullscreen();
        // Leaving fullscreen can allow a first ad request, but it does not force a new placement.
        scheduleAdRequest(false);
    }

    protected final void updateDrawerVisibility() {
        // Shows the up-next overlay only while drawerOpen is set and both overlay and list exist.
        if (upNextOverlay != null && upNextList != null) {
            upNextOverlay.setVisibility(drawerOpen ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final boolean onBackPressed() {
        // During a sponsored break back is always consumed: it closes the up-next panel if it can,
        // otherwise it shows the toast. Otherwise, when no phone drawer is checked, the video
        // surface is hidden before the superclass handles back. A pending autoplay fullscreen is
        // dropped in every case.
        boolean result;
        if (sponsoredBreak) {
            if (!hideUpNext()) {
                showSponsorToast();
            }
            result = true;
        } else {
            DrawerToggleWorker.DrawerEntry checkedEntry =
                    isTablet ? null : ((DrawerToggleWorker) worker).findCheckedEntry();
            if (checkedEntry == null && videoView != null) {
                videoView.setVideoSurfaceHidden(true);
            }
            result = super.onBackPressed();
        }
        autoFullscreen = false;
        return result;
    }

    /** Ensure video view exits fullscreen if content goes off screen. */
    @Override
    public final void onTopContentChanged(boolean topContent) {
        // When the page is covered, fullscreen is left in a posted task that re-checks the player,
        // since onDestroyView may null it first. Windowed mode needs top position, no end screen
        // and no player overlay. Regaining the top re-enables the next button that onClick
        // disabled.
        if (videoView != null) {
            if (!topContent && videoView.isFullscreen()) {
                ContentHelper.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (videoView != null) {
                            videoView.setFullscreen(false);
                        }
                    }
                });
            }
            videoView.setTopContent(topContent);
            videoView.setContentWindowed(topContent && !isNextVisible() &&
                    videoView.overlays.isInState(MediaOverlays.OverlayState.NONE));
        }
        if (topContent && nextStartView != null) {
            nextStartView.setClickable(true);
        }
        super.onTopContentChanged(topContent);
    }

    /** Alerts the user that sponsor videos must be completed to continue. */
    protected final void showSponsorToast() {
        // Built lazily with the application object as context.
        if (sponsoredToast == null) {
            sponsoredToast = Toast.makeText(BaseApplication.getInstance(),
                    "Please finish the sponsored video to continue watching ExampleTV videos.",
                    Toast.LENGTH_LONG);
        }
        sponsoredToast.show();
    }

    @Override
    public final void onPlaybackStarted() {
        // Blocks further content switching. The first start with active type 0 also marks native
        // playback as started and refreshes ad visibility once.
        playbackDisabled = true;
        if (!nativePlaybackStarted && videoView.getActiveVideoType() == 0) {
            nativePlaybackStarted = true;
            refreshAdVisibility();
        }
    }

    @Override
    public void showAd(int code, boolean fullscreenActive, boolean usingGesture) {
        // Handles a next request from the player. It tracks whether a swipe or a control was used,
        // with a label of the next title, then _from_, then the current title ("null" for a
        // missing one). It also keeps fullscreen for the next item when it was active, then opens
        // that item.
        cancelCountdown();
        String action = usingGesture ? "player_swipe_next" : "player_controls_next";
        ContentItem nextItem = getCurrentContent();
        String value = (nextItem != null ? nextItem.title : "null")
                + "_from_" + (content != null ? content.title : "null");
        Tracker.trackLabeledAction("video", action, value);
        autoFullscreen = fullscreenActive;
        onPlaybackEnded();
    }

    @Override
    public final void onFullscreenExit() {
        // Leaving fullscreen opens the next item, the same as a next request.
        onPlaybackEnded();
    }

    @Override
    public void onPlayNext() {
        // Marks the video ended, so a later onPlaybackCompleted shows no end screen.
        videoEnded = true;
        onPlaybackEnded();
    }


    protected final void showEndScreen(final boolean checkAuth, final boolean quick){
        // Does nothing while the end screen already shows. With a next item it reveals the next
        // frame and related list, shows prompts, and either hides the countdown (quick) or starts
        // it. Without one it logs and clears the activity's content views when the activity is in
        // the foreground. The player leaves fullscreen and has its controls unlocked in both
        // cases.
        if (this.nextContentFrame != null && this.nextContentFrame.getVisibility() != View.VISIBLE) {
            ContentHelper.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (VideoFragment.this.upNextLayout != null) {
                        VideoFragment.this.upNextLayout.setVisibility(View.GONE);
                    }

                    if(getCurrentContent() != null){
                        VideoFragment.this.nextContentFrame.setVisibility(View.VISIBLE);
                        // Must follow the visibility change, since updateDialogFrame reads
                        // isNextVisible to cut the player off from the dialog's moves.
                        updateDialogFrame();
                        if (nextRelatedList != null) {
                            nextRelatedList.setVisibility(View.VISIBLE);
                        }
                        showPrompts(checkAuth);
                        if (quick) {
                            nextCountdownFrame.setVisibility(View.GONE);
                        } else {
                            startCountdown(nextCountdownFrame, 5000, nextCountdownTime, nextCountdown, true);
                            // Read before setFullscreen(false) below, so the next item gets back
                            // the fullscreen state the player had.
                            autoFullscreen = videoView.isFullscreen();
                        }

                        DownloadedImageView backgroundView =
                                (DownloadedImageView) rootView.findViewById(R.id.channel_page_background);
                        PlaybackQueue queue = helper;
                        FeedSection.checkActivity((MainActivity) getActivity(), backgroundView);
                        videoView.setAutoFullscreenInLandscape(false);
                        videoView.setContentWindowed(false);
                    }
                    else {
                        Logger.warn(fragmentClass, "Unable to load next content for end screen");
                        if (ContentHelper.isActivityInForeground(VideoFragment.this.activity)) {
                            VideoFragment.this.activity.clearContentViews();
                        }
                    }

                    videoView.setControlsLocked(false);
                    videoView.setFullscreen(false);
                }
            });
        }
    }

    /** Show end frame after video playback ends. */
    @Override
    public void onPlaybackCompleted() {
        // Ignored after onPlayNext has already moved on.
        if (!videoEnded) {
            // With autoplay on, the next item opens right away and the quick end screen, without a
            // countdown, follows after a delay of 500. Otherwise the end screen shows with its
            // countdown and an auth check.
            if (AppPreferences.isAutoplayNext()) {
                autoFullscreen = videoView != null && videoView.isFullscreen();
                onPlaybackEnded();
                // Show the end screen after a short delay.
                ContentHelper.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        showEndScreen(false, true);
                    }
                }, 500);
            } else {
                showEndScreen(true, false);
            }
        }
    }

    /** Points the dialog frame's moves at the player only while no end screen covers it. */
    private void updateDialogFrame() {
        if (dialogFrame != null) {
            dialogFrame.setMatrixUpdateListener(isNextVisible() ? null : videoView);
        }
    }

    /** Hide the end frame. */
    @UiThread
    final void hideEndScreen() {
        // Undoes showEndScreen only while it shows: it restores up-next, hides the end frames and
        // locks the controls. It also restores phone auto-fullscreen, resets the countdown label
        // and reconnects the player to the dialog frame.
        if (isNextVisible()) {
            if (upNextList != null && upNextLayout != null) {
                upNextLayout.setVisibility(View.VISIBLE);
            }
            nextContentFrame.setVisibility(View.GONE);
            if (nextRelatedList != null) {
                nextRelatedList.setVisibility(View.GONE);
            }
            videoView.setControlsLocked(true);

            videoView.setAutoFullscreenInLandscape(!isTablet);
            resetNextCountdown();
            updateDialogFrame();
            videoView.setContentWindowed(true);
        }
    }

    @Override
    protected void onPlaybackEnded() {
        // Opens the next item unless the activity is inactive or there is none. Without a page
        // feed the related list is passed at index 0; with one, the helper's items and position
        // are passed on.
        if (!isActivityActive()) {
            return;
        }
        ContentItem replacementItem = getCurrentContent();
        if (replacementItem != null) {
            PageBuilder.Pageable<Content> pageFeed = helper.pageFeed;
            if (pageFeed == null) {
                activity.openContentWithLayout(replacementItem, null,
                        (ContentListItem) getDrawerItem(ContentFragmentWorker.DrawerType.RELATED),
                        relatedItems, 0);
            } else {
                activity.openContentWithLayout(replacementItem, null, pageFeed,
                        helper.items, helper.index);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setMoveState(int state) {
        // Records the move state under the player lock and replays an applyContent that was
        // deferred while the state was non-zero. Any non-zero state obscures the player and
        // cancels the countdown, and state 1 also drops pending fullscreen. For example, state 2
        // obscures the player; a later 0 applies the deferred item and unobscures it.
        super.setMoveState(state);
        if (videoView != null) {
            boolean rebindVideo = false;
            synchronized (videoView) {
                adState = state;
                if (adState == 0) {
                    rebindVideo = obscuredByAd;
                }
            }
            // Replayed after the lock is released; applyContent takes the lock again to re-check
            // the state.
            if (rebindVideo) {
                applyContent(currentItem);
            }
        }
        if (state == 0) {
            // videoObscuredByAdState makes setObscured run only on transitions into or out of a non-zero state.
            if (videoObscuredByAdState && videoView != null) {
                videoView.setObscured(false);
                videoObscuredByAdState = false;
            }
        } else {
            if (state == 1) {
                autoFullscreen = false;
            }
            if (!videoObscuredByAdState && videoView != null) {
                videoView.setObscured(true);
                videoObscuredByAdState = true;
            }
            cancelCountdown();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final String getTitle() {
        return contentTitle;
    }

    /** {@inheritDoc} */
    @Override
    public final String getUrl() {
        // Returns contentSubtitle, the same value onClick passes to the redirect builder.
        return contentSubtitle;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The options menu is left unprepared during a sponsored break.
        if (!sponsoredBreak) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    /** Preserve frame in memory while it is temporarily detached. */
    public final void detachVideoFrame() {
        if (contentWindow != null) {
            // Keeps the content window's first child as the frame to put back later.
            videoFrame = (ViewGroup) contentWindow.getChildAt(0);
            if (videoView != null) {
                if (!isTablet) {
                    videoView.setAutoFullscreenInLandscape(false);
                }
                contentWindow.removeViewAt(0);
                // A black view with the frame's current height holds its place in the content
                // window.
                View replacementFrame = new View(activity);
                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoFrame.getHeight());
                replacementFrame.setBackgroundColor(Color.BLACK);
                replacementFrame.setLayoutParams(layoutParams);
                contentWindow.addView(replacementFrame, 0);
            }
        }
    }

    /** Reattach video frame after it's been temporarily detached. */
    public final void reattachVideoFrame() {
        if (contentWindow == null || videoFrame == null) {
            return;
        }
        // Swaps back only while the placeholder is still there; a second call just requests
        // layout.
        if (contentWindow.indexOfChild(videoFrame) == -1) {
            contentWindow.removeViewAt(0);
            contentWindow.addView(videoFrame, 0);
            if (!isTablet) {
                // Phones resume landscape auto-fullscreen unless the end screen shows.
                videoView.setAutoFullscreenInLandscape(!isNextVisible());
            }
        }
        videoView.requestLayout();
    }

    @Override
    public final void onContentReady() {
        if (videoView != null) {
            // Lets the player recompute its overlay state once the content is ready.
            videoView.onOverlayStateChanged();
        }
    }

    @Override
    @UiThread
    public final void onModulesError(PageBuilderItemBase item, String error, Object aux) {
        // Shows the player's load error in a posted task unless playback has already started; any
        // exception from posting is swallowed.
        super.onModulesError(item, error, aux);
        if (!isActivityActive()) {
            return;
        }

        try {
            ContentHelper.post(new Runnable() {
                @Override
                public final void run() {
                    if (videoView != null && !playbackDisabled) {
                        videoView.showLoadError();
                    }
                }
            });
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    /** @see PagedContentLoader */
    @Nullable
    @Override
    protected PagedContentLoader createUpNextAdapter() {
        // The VideoFragment determines the layout for the video thumbnails.
        int thumbnailLayoutId = isWideScreen() ? R.layout.up_next_item_title_under_thumbnail
                : R.layout.up_next_item_title_on_thumbnail;
        // The thumbnail style is built once and reused by later adapters.
        if (relatedThumbStyle == null) {
            relatedThumbStyle = createThumbStyle(R.dimen.playlist_thumbnail_spacing);
        }
        return new PagedContentLoader(activity, thumbnailLayoutId, relatedThumbStyle, feedPage);
    }

    /** Re-evaluates the obscured state when the observed view moves. */
    @Override
    public void onLayoutChange(@NonNull View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Re-checks only for visible views, and only when their top moved or the header has
        // height.
        if ((oldTop != top || getHeaderHeight() != 0) && view.getVisibility() == View.VISIBLE) {
            updateAdObscure();
        }
    }

    /** Update overlay visibility for swipe drawers. */
    @Override
    public final void setOverlayVisible(boolean visible) {
        super.setOverlayVisible(visible);
        // A swipe drawer overlay obscures the player while it is visible.
        if (videoView != null) {
            videoView.setObscured(visible);
        }
    }

    @Override
    public final void onReplayClick() {
        // Replays in place: the end screen is hidden, then the active player restarts.
        super.onReplayClick();
        hideEndScreen();
        resetPlayer();
    }

    /** Resets the player. Child classes are welcomed to provide custom reset. */
    void resetPlayer() {
        // Clears playbackDisabled so content switches work again, then resets the overlays and
        // restarts only if a player is active.
        playbackDisabled = false;
        VideoView videoView = this.videoView;
        VideoPlayback activePlayer = videoView.getActivePlayer();
        if (activePlayer != null) {
            videoView.overlays.reset();
            activePlayer.restart();
        }
    }

    @Override
    @NonNull
    protected DfpAdWorker.AdTag getAdTag() {
        // Also used to bind the large phone ad frame in setupPhoneContent.
        return DfpAdWorker.AdTag.VIDEO_DETAIL;
    }
}
