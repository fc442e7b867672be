/*
 * Binds one gallery image entry. It sizes the image frame from the content's dimensions and loads
 * the image. On phones that are not in landscape it also shows the title, the share button, the
 * comment count and a paged list of comments. Clicks and posted comments change state on the
 * shared GalleryItem and then ask the adapter to rebind the item or load more comments, so bind is
 * the one place that turns that state into views. CommentView children are taken from the
 * adapter's pool and are returned to adapter.viewPool in unbind, which uses the adapter stored by
 * the last bind. Analytics pixels and a page view are sent from onActivated.
 */
package com.sellalia.common.catalog.verticalgallery;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.CommentView;
import com.sellalia.common.catalog.view.PostCommentView;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.ScalingImageView;

/**
 * ViewHolder for displaying image items in the vertical gallery.
 */
final class ImageViewHolder extends VerticalGalleryAdapter.ItemViewHolder
        implements View.OnClickListener, PostCommentView.PostCommentListener {

    /**
     * Padding subtracted from the maximum image height.
     */
    private static final int galleryPadding =
            BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.gallery_image_height_max_padding) * 2;

    /**
     * Adapter this holder was last bound by.
     */
    private VerticalGalleryAdapter adapter;

    /**
     * Frame holding the image; its height is adjusted to the image's aspect ratio.
     */
    private final View frame;

    /**
     * The gallery image itself.
     */
    private final ScalingImageView image;

    /**
     * Loading indicator shown while the image downloads.
     */
    private final AnimationImageView loading;

    /**
     * Gallery image title.
     */
    private final TextView title;

    /**
     * Gallery image title displayed when the phone is in landscape.
     */
    private final TextView phoneLandscapeTitle;

    /**
     * Shared view between comment/sharing actions.
     */
    private final View shareCommentRoot;

    /**
     * Text showing the total comment count & taking care of expanding/collapsing current comments.
     */
    private final TextView commentCount;

    /**
     * Frame where we inflate {@link CommentView}s.
     */
    private final View commentsFrame;

    /**
     * Comments holder, appended with {@link CommentView}s when item is bound.
     */
    private final ViewGroup comments;

    /**
     * "Post a new comment" widget.
     */
    private final PostCommentView postComment;

    /**
     * More comments footer text.
     */
    private final TextView moreComments;

    /**
     * Share image.
     */
    private final ImageView share;

    /**
     * Creates a new ImageViewHolder.
     *
     * @param container  General container where this view's instance will be added.
     * @param recyclerView  The RecyclerView where this view's instance will be added (as a convenience).
     * @return A new ImageViewHolder instance.
     */
    @NonNull
    static VerticalGalleryAdapter.ItemViewHolder create(@NonNull ViewGroup container,
                                                        @NonNull RecyclerView recyclerView) {
        // Inflated with attachToRoot false because the RecyclerView attaches the item view itself
        // when it lays out the holder.
        final View itemView = LayoutInflater.from(container.getContext()).inflate(
                R.layout.gallery_vertical_image, container, false);
        return new ImageViewHolder(itemView, recyclerView);
    }

    /**
     * The RecyclerView's layout manager is cast to VerticalGalleryLayoutManager and also to
     * LinearLayoutManager, so it must be an instance of both or construction fails with a
     * ClassCastException.
     */
    private ImageViewHolder(@NonNull View itemView, @NonNull RecyclerView recyclerView) {
        super(itemView);

        frame = itemView.findViewById(R.id.gallery_image_frame);

        image = (ScalingImageView) itemView.findViewById(R.id.gallery_image);
        image.setOneTouchDragEnabled(false);
        image.ignoreFitScaleTypeRequirement(true);
        image.setScalingImageListener((VerticalGalleryLayoutManager) recyclerView.getLayoutManager());

        loading = (AnimationImageView) itemView.findViewById(R.id.loading);
        title = (TextView) itemView.findViewById(R.id.gallery_image_title);
        phoneLandscapeTitle = (TextView) itemView.findViewById(R.id.gallery_image_title_phone_landscape);

        shareCommentRoot = itemView.findViewById(R.id.gallery_share_comment_root);

        commentCount = (TextView) itemView.findViewById(R.id.gallery_comment_count);
        // The comment count, the more-comments footer and the share button all use this holder as
        // their listener, and onClick tells them apart by reference.
        commentCount.setOnClickListener(this);

        commentsFrame = itemView.findViewById(R.id.gallery_comments_frame);
        comments = (ViewGroup) itemView.findViewById(R.id.gallery_comments);
        postComment = (PostCommentView) itemView.findViewById(R.id.gallery_post_comment);
        final LinearLayoutManager linearLayoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager(); // layout manager of the RecyclerView
        postComment.setLinearLayoutManager(linearLayoutManager);
        postComment.setPostCommentListener(this);

        moreComments = (TextView) itemView.findViewById(R.id.gallery_more_comments);
        moreComments.setOnClickListener(this);

        share = (ImageView) itemView.findViewById(R.id.gallery_image_share);
        share.setOnClickListener(this);
    }

    @Override
    public final void bind(@NonNull VerticalGalleryAdapter.GalleryItem item,
                           @NonNull VerticalGalleryAdapter adapter,
                           int position) {
        super.bind(item, adapter, position);
        this.adapter = adapter;

        // The image's maximum height is the adapter's imageCount value minus twice the padding
        // dimension. It caps both the frame height below and the image's max height.
        final int imageHeight = adapter.imageCount - galleryPadding;
        final int frameHeight; // "frame height" is the height of this item excluding the title and comments
        // When both dimensions are known, the frame keeps the content's aspect ratio:
        // adapter.firstImageIndex is scaled by height / width, so 1000 / 800 * 600 gives 750,
        // which is then capped at imageHeight. If either dimension is zero or negative, the frame
        // wraps its content instead.
        if (item.content.width > 0 && item.content.height > 0) {
            frameHeight = Math.min((int) (adapter.firstImageIndex / (float) item.content.width * item.content.height),
                                   imageHeight);
        } else {
            frameHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The frame and the image get the same height so the image fills exactly the computed
        // area.
        ContentHelper.setHeight(frame, frameHeight);
        ContentHelper.setHeight(image, frameHeight);

        title.setText(item.title);
        phoneLandscapeTitle.setText(item.title);

        // This is true only on a phone in landscape; a tablet in landscape keeps the normal layout
        // with title, sharing and comments.
        final boolean isLandscape = ContentHelper.isLandscape() && !ContentHelper.isTabletDisplay();

        title.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        phoneLandscapeTitle.setVisibility(isLandscape ? View.VISIBLE : View.GONE);

        // The download starts with the loading view as its progress indicator, and the height cap
        // is applied right after.
        image.download(item.content.getStreamUrl(), 0, loading);
        image.setMaxHeight(imageHeight);

        if (isLandscape) {
            // on phone landscape, comments/sharing are hidden
            shareCommentRoot.setVisibility(View.GONE);
            commentsFrame.setVisibility(View.GONE);
        } else {
            shareCommentRoot.setVisibility(View.VISIBLE);

            if (item.commentsEnabled) {
                // comments
                final int baseHeight = frameHeight;
                // Posted so it runs later, after the title text set above can be laid out, which
                // lets title.getHeight() include it. The scroll offset for this adapter position
                // is the frame height plus the title height.
                ContentHelper.post(new Runnable() {
                    @Override
                    public final void run() {
                        postComment.scrollPosition = position;
                        postComment.scrollOffset = baseHeight + title.getHeight();
                    }
                });

                // comment count text:
                // 1) taken primarily from the comment request's total count
                // 2) otherwise from the content's own comment count
                // 3) otherwise from the number of loaded comments

                final String commentCountText;
                // For example, a totalCount of 0 and a content.commentCount of 7 give "7". If both
                // are 0 and three comments are loaded, the text is "3". If comments is null, the
                // text is cleared.
                if (item.commentRequest.totalCount > 0) {
                    commentCountText = String.valueOf(item.commentRequest.totalCount);
                } else if (item.content.commentCount > 0) {
                    commentCountText = String.valueOf(item.content.commentCount);
                } else if (item.comments != null) {
                    commentCountText = String.valueOf(item.comments.size());
                } else {
                    commentCountText = null;
                }

                commentCount.setText(commentCountText);
                // The activated state mirrors whether the comment list is currently expanded.
                commentCount.setActivated(item.visible);
                commentCount.setVisibility(View.VISIBLE);

                postComment.setContent(item.content);
                postComment.setExpanded(item.selected, false);

                if (item.visible) {
                    // Clearing the container first means the loop below always starts at index 0
                    // and rebinds every visible comment from item.comments.
                    comments.removeAllViews();

                    final View nextVisibleView;
                    boolean fetchMoreVisible = false;
                    // With no loaded comments, fetchMoreVisible stays false, so the footer is
                    // hidden.
                    if (ContentHelper.isEmptyCollection(item.comments)) {
                        nextVisibleView = moreComments;
                    } else {
                        // The visible count is pageNumber * 5, capped at the loaded count. Page 2
                        // with 12 loaded shows 10 comments, and page 3 shows all 12.
                        final int availableItemCount = item.comments.size();
                        // 5 comments are shown per page
                        final int newVisibleItemCount = Math.min(item.pageNumber * 5,
                                                                 availableItemCount);

                        for (int i = comments.getChildCount();
                             i < newVisibleItemCount;
                             i++) {
                            final CommentView commentView = this.adapter.obtainCommentView();
                            commentView.bind(item.comments.get(i), item.visible);
                            comments.addView(commentView);
                        }

                        // The footer shows when loaded comments exceed those shown, or when the
                        // request's total is larger and it has more pages. With 10 shown of 12
                        // loaded it is visible; with 12 of 12 loaded and a totalCount of 12 it is
                        // hidden.
                        fetchMoreVisible =
                                (newVisibleItemCount < availableItemCount) ||
                                (newVisibleItemCount < item.commentRequest.totalCount && item.commentRequest.hasMorePages());

                        nextVisibleView = moreComments;
                    }

                    nextVisibleView.setVisibility(fetchMoreVisible ? View.VISIBLE : View.GONE);
                    commentsFrame.setVisibility(View.VISIBLE);
                } else {
                    commentsFrame.setVisibility(View.GONE);
                }
            } else {
                commentCount.setVisibility(View.GONE);
                commentsFrame.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onClick(View view) {
        if (view == share) {
            // Shares the item title and stream URL through the item's activity.
            ContentHelper.shareTextWithReceiver(item.title, item.content.getStreamUrl(), item.activity,
                                       "Share", R.string.gallery_share_action, item.content.title);
        } else if (view == commentCount) {
            // toggle comments
            item.visible = !item.visible;

            // Only opening the list is tracked, and closing it also hides the soft keyboard.
            if (item.visible) {
                Tracker.trackAction("Comments", "list_open");
            }

            if (!item.visible) {
                ContentHelper.hideKeyboard(commentCount.getContext(), commentCount);
            }

            // Rebinding through the adapter applies the new visible flag: bind rebuilds the
            // comment list or hides the comments frame.
            adapter.notifyItemChanged(item.position);
        } else if (view == moreComments) {
            // load more comments
            moreComments.setVisibility(View.INVISIBLE);
            // The page counter advances before the check below, so the check compares against the
            // new page's capacity. Moving to page 3 with 12 loaded needs 15, so more are requested
            // if the request has more pages.
            item.pageNumber++;

            // If loaded comments cannot fill the new page and more exist,
            // adapter.loadComments(item) is called. Otherwise a rebind shows the already-loaded
            // comments, for example 12 loaded on page 2.
            if (ContentHelper.sizeOf(item.comments) < item.pageNumber * 5 &&
                    item.commentRequest.hasMorePages()) {
                adapter.loadComments(item);
            } else {
                adapter.notifyItemChanged(item.position);
            }
        }
    }

    /**
     * The adapter from the last bind receives the pooled views, so unbind must follow a bind.
     * Children are removed only after the loop so that getChildAt indices stay valid while
     * pooling.
     */
    @Override
    final void unbind() {
        // return all CommentView instances back to pool & clean up
        for (int i = 0, N = comments.getChildCount(); i < N; i++) {
            adapter.viewPool.add((CommentView) comments.getChildAt(i));
        }
        comments.removeAllViews();

        // The image is cleared before the base class finishes its own unbind.
        image.clear();

        super.unbind();
    }

    @Override
    @NonNull
    public final View getItemView() {
        // Returns the image frame rather than the whole item view with its title and comments.
        return frame;
    }

    @Override
    public final void onCommentPosted(@NonNull final Comment comment) {
        // Both the data and the views are changed inside a task run through runOnMainThread.
        ContentHelper.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // insert the posted comment at the top
                if (item.comments != null) {
                    // The new comment goes to index 0 in both the data list and the comments
                    // container, which keeps their order in step. If comments is null, only the
                    // view is added.
                    item.comments.add(0, comment);
                }
                final CommentView commentView = adapter.obtainCommentView();
                commentView.bind(comment, true);
                comments.addView(commentView, 0);

                // increase comment count
                try {
                    // The current text "4" becomes "5". If the text is empty or not a number,
                    // parsing throws and neither the text nor content.commentCount changes.
                    final int newCount = Integer.parseInt(commentCount.getText().toString()) + 1;
                    commentCount.setText(String.valueOf(newCount));
                    item.content.commentCount++;
                } catch (NumberFormatException ignored) {
                }
            }
        });
    }

    @Override
    public final void onCommentsToggled(boolean selected) {
        // Stores the post-comment widget's expanded state so the next bind restores it through
        // setExpanded.
        item.selected = selected;
    }

    @Override
    final void onActivated() {
        // gallery pixel, then image pixel, then the page view
        final StatsPixel.Builder builder = new StatsPixel.Builder()
                .setSiteId(item.content.siteId)
                .setContentName(item.content.title)
                .setIncludeViewport()
                .setContentIdRequired()
                .setPixelType(StatsPixel.PixelType.GALLERY);

        // The same builder is used for both sends, so fields set for the first pixel carry over
        // unless overwritten. That is why the second send resets the comment count and position to
        // null. The site id, name, viewport and content-id requirement are shared by both pixels.
        builder.setHasContent(true)
                .setContentId(item.parentContent.id)
                .setCommentCount(Integer.valueOf(item.content.id))
                .setContentType(Content.Type.GALLERY)
                .setPosition(Integer.valueOf(item.position))
                .send();

        builder.setHasContent(false)
                .setContentId(item.content.id)
                .setCommentCount((Integer) null)
                .setContentType(Content.Type.IMAGE)
                .setPosition((Integer) null)
                .send();

        // The page view is tracked only after both pixels have been sent.
        Tracker.trackPageView(BaseApplication.getInstance(), "Gallery");
    }
}
