/*
 * Renders a video row sized to the list's viewport and binds its content to a VideoView.
 * createItemView reuses a holder cached in the row's tag and ties each new VideoView to the list
 * fragment's lifecycle, or to the activity's. It then sizes the view and either shows a tappable
 * thumbnail for content that needs the YouTube player, or hands a MediaHolder to the VideoView and
 * sets up a premium end card. Content binding is skipped when the VideoView already holds the same
 * item or when width is -1. Taps on the thumbnail reach onClick, which forwards them as a click on
 * the row root.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogListAdapter;
import com.sellalia.common.catalog.fragments.ContentListFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.MediaOverlays;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.view.image.DownloadedImageView;

public final class VideoRenderer extends ContentListDefaults implements View.OnClickListener {

    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int position, int rowIndex, int viewportWidth) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @NonNull
    @Override
    public final View createItemView(
        @NonNull Activity activity,
        @NonNull ContentListAdapter adapter,
        @NonNull ContentListAdapter.ContentItem item,
        int position,
        int width,
        View row,
        ViewGroup parent
    ) {
        VideoViewHolder holder;
        ContentItem ci = (ContentItem) item;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.video_item_view, parent, false);
            holder = new VideoViewHolder();
            holder.root = row;
            holder.videoView = (VideoView) row.findViewById(R.id.video);
            holder.frame = (ViewGroup) row.findViewById(R.id.thumbnail_frame);
            holder.thumbnail = (DownloadedImageView) row.findViewById(R.id.thumbnail);
            holder.playButton = (ImageView) row.findViewById(R.id.video_thumbnail_button_play);
            row.setTag(holder);
            // bind the video view to the list fragment, or to the activity if the list has none
            LifecycleActivity act = null;
            // When the list view's tag is set, it is taken as the owning ContentListFragment.
            // Otherwise the activity must be a LifecycleActivity, or the cast throws.
            ContentListFragment listFragment = (ContentListFragment) adapter.listView.getTag();
            if (listFragment == null) {
                act = (LifecycleActivity) activity;
            }
            else {
                act = listFragment;
            }
            holder.videoView.initialize(activity, act, null);
            if (adapter instanceof CatalogListAdapter) {
                ((CatalogListAdapter) adapter).getPositionFromViewId(row);
            }
        }
        else {
            holder = (VideoViewHolder) row.getTag();
        }
        holder.item = ci;
        // Set on every bind. Highlighted items store their content id here,
        // all others store 0, and the value forms the "Native_" impression key.
        holder.position = ci.highlighted ? ci.id : 0;

        final VideoView videoView = holder.videoView;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        int v_width = 0;
        int v_height = 0;
        if (adapter.isVertical()) {
            // vertical: 16:9 height for the full width, limited to the viewport height
            v_width = adapter.viewportWidth;
            // For example, a width of 1080 gives 1080*9/16 = 607 with integer math, which is kept
            // if the viewport is at least 607 high.
            v_height = Math.min(v_width * 9/16, adapter.viewportHeight);
        }
        else {
            // horizontal: 16:9 width for the full height, limited to the viewport width
            v_height = adapter.viewportHeight;
            // For example, a height of 600 gives 600*16/9 = 1066. Multiplying first keeps
            // precision that dividing first would lose.
            v_width = Math.min(v_height * 16/9, adapter.viewportWidth);
        }

        // The params are reassigned only when the size changed, because setLayoutParams requests a
        // new layout.
        if (lp.width != v_width || lp.height != v_height) {
            lp.width = v_width;
            lp.height = v_height;
            videoView.setLayoutParams(lp);
        }
        // rebind unless the VideoView already holds this content
        boolean videoViewReady = videoView.mediaHolder!=null && videoView.mediaHolder.content==ci;
        // A width of -1 skips binding and, like an already-bound view, only marks the view as top
        // content.
        if (videoViewReady==false && width!=-1) {
            if (PlaybackSupport.needsYouTubePlayer(ci)) {
                // When the YouTube player is supported, the VideoView is hidden behind a thumbnail
                // and play button. The holder is attached to the thumbnail so onClick can find the
                // item.
                if (PlaybackSupport.isVideoSupported(activity)) {
                    videoView.setVisibility(View.INVISIBLE);
                    holder.frame.setVisibility(View.VISIBLE);
                    holder.thumbnail.download(ci.getScaledThumbnail(activity, true));
                    holder.thumbnail.setOnClickListener(this);
                    holder.thumbnail.setCustomTag(holder);
                    holder.playButton.setVisibility(View.VISIBLE);
                }
                else {
                    // When the YouTube player is unsupported, the VideoView is shown directly,
                    // without the thumbnail frame.
                    holder.frame.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.frame.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                // Highlighted items are not auto-played and go through the setup below; all other
                // items go straight to loadVideo.
                boolean autoPlay = !ci.highlighted;
                MediaHolder mediaHolder = new MediaHolder(ci, autoPlay);
                if (!autoPlay) {
                    String impressionKey = "Native_" + holder.position;
                    // The second argument is true when the view had no media yet or held a
                    // different content id.
                    videoView.setMedia(mediaHolder, videoView.mediaHolder==null || videoView.mediaHolder.getContentId()!=mediaHolder.getContentId());
                    if (mediaHolder.getPlayType(videoView) == MediaHolder.MediaPlayType.NON_YOUTUBE_EMBED) {
                        videoView.playCurrent();
                    }
                    else {
                        videoView.setThumbnail(mediaHolder.durationText);
                        videoView.overlays.showThumbnail();
                        // While casting native media, the view only records whether this item is
                        // the one being cast. Otherwise it prepares playback with autoplay
                        // suppressed, a pending play_embed event keyed by the impression key, and
                        // the overlay in READY with a play button.
                        if (videoView.castActive && mediaHolder.isNativeMedia()) {
                            videoView.setCurrentlyCasted(mediaHolder.getContentId()==CastManager.getInstance().getActiveContentId());
                        }
                        else {
                            videoView.suppressAutoPlay = true;
                            videoView.pendingEvent = !TextUtils.isEmpty("Article") ? new AnalyticsTracker.PendingEvent("Article", "play_embed", impressionKey, 0L) : null;
                            videoView.playCurrent();
                            videoView.setVideoSurfaceHidden(false);
                            videoView.overlays.applyOverlayState(MediaOverlays.OverlayState.READY, MediaOverlays.PlayButtonState.PLAY);
                        }
                    }
                }
                else {
                    videoView.loadVideo(mediaHolder);
                }
                // show premium end card if content is locked or premium if user is not a subscriber
                if (ci.locked == true || (ci.isPremium() && !LoginSession.isSubscriber())) {
                    // The first bind inflates the card into the overlay's container, replacing its
                    // children, and keeps the first child on the holder. If the container is null,
                    // the holder stays null and the next bind tries again. Later binds reapply the
                    // stored card.
                    if (holder.endCard == null) {
                        int endCardId = R.layout.premium_prompt_end_card;
                        MediaOverlays overlays = videoView.overlays;
                        View endCard;
                        if (overlays.endCardContainer == null) {
                            endCard = null;
                        }
                        else {
                            overlays.endCardContainer.removeAllViews();
                            LayoutInflater.from(activity).inflate(endCardId, overlays.endCardContainer, true);
                            overlays.noEndCard = false;
                            endCard = overlays.endCardContainer.getChildAt(0);
                        }
                        holder.endCard = endCard;
                    }
                    else {
                        videoView.setEndCard(holder.endCard);
                    }
                }
                else {
                    videoView.setEndCard(null);
                }
            }
        }
        else {
            videoView.setTopContent(true);
        }
        // The item's menu listener is refreshed on every bind, including binds that skipped
        // content setup.
        if (ci.menuListener!=null) {
            ci.menuListener.refreshView();
        }
        return row;
    }

    // OnClickListener
    @Override
    public final void onClick(@NonNull View v) {
        // The custom tag holds the holder, set when the thumbnail was given this listener.
        VideoViewHolder holder = (VideoViewHolder) ((DownloadedImageView) v).getCustomTag();
        ContentItem ci = holder.item;
        // The player conditions are checked again for the holder's current item before the tap is
        // forwarded to the row root's click handling.
        if (PlaybackSupport.needsYouTubePlayer(ci) && PlaybackSupport.isVideoSupported(v.getContext())) {
            holder.root.performClick();
        }
    }

    protected final class VideoViewHolder {
        public View root;
        public VideoView videoView;
        public ViewGroup frame;
        public DownloadedImageView thumbnail;
        public ContentItem item;
        public int position;
        public ImageView playButton;
        public View endCard;
    }
}
