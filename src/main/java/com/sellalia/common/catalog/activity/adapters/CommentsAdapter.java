/*
 * Feeds a comment list whose row 0 is a post-comment row with a toggle link, entry box and send
 * button, and whose other rows show one comment each. CommentPagingAdapter, in the same package,
 * fills comments and sets commentsOpen, animator and animationFraction directly. The entry box
 * slides in or out through a negative bottom margin computed from animationFraction on each
 * redraw. As the animator's update listener, the adapter stores each new fraction and calls
 * notifyDataSetChanged, so row 0 is rebuilt frame by frame. Button clicks go to the
 * ContentDetailsFragment given at construction.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.List;

public final class CommentsAdapter extends BaseAdapter implements
        Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener {

    ValueAnimator animator;
    /**
     * 1 means the last animation has finished; getView reads it together with commentsOpen to
     * place the entry box.
     */
    float animationFraction = 1.0f;
    private final Context context;
    final List<Comment> comments;
    private final int indentation;
    private final int contentMargin;
    private final int entryHeight;
    /**
     * The post-comment row is inflated once and kept here, so the same entry box, and any text
     * typed into it, is reused for row 0.
     */
    private View postCommentView;
    boolean commentsOpen;
    /**
     * Points at the holder of the last bound post-comment row; CommentPagingAdapter reads its
     * entry box from here.
     */
    PostCommentViewHolder postCommentHolder;

    private final ContentDetailsFragment listener;

    public CommentsAdapter(@NonNull Context context, @NonNull ContentDetailsFragment listener) {
        Resources res = context.getResources();
        this.comments= new ArrayList<Comment>();
        this.context = context;
        this.listener = listener;
        this.contentMargin = res.getDimensionPixelSize(R.dimen.content_details_margin);
        this.indentation = res.getDimensionPixelSize(R.dimen.comment_child_indentation);
        this.entryHeight = res.getDimensionPixelSize(R.dimen.content_details_comment_entry_height);
    }

    final void addComment(@NonNull Comment comment) {
        comments.add(comment);
    }

    @Override
    public final int getCount() {
        // One extra row for the post-comment row, so with no comments the count is 1.
        return comments.size() + 1;
    }

    @Override
    @Nullable
    public final Object getItem(int i) {
        // Example: position 3 returns comments.get(2), while position 0 returns null.
        return getItemViewType(i) == 1 ? null : comments.get(i > 0 ? i - 1 : i);
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 1 is the post-comment row and 2 is a comment. View types must lie below
        // getViewTypeCount, which is 3 to match.
        return position == 0 ? 1 : 2;
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    @Override
    @Nullable
    public final View getView(int position, View view, @NonNull ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            // The cached view takes precedence over the convertView the list offers.
            view = postCommentView != null ? postCommentView : view;

            PostCommentViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.post_comment_item, parent, false);
                holder = new PostCommentViewHolder();
                holder.postButton = (TextView) view.findViewById(R.id.content_details_post_comment);
                holder.postButton.setOnClickListener(this);
                holder.entryContainer = ((ViewGroup) view.findViewById(R.id.comment_entry_root));
                holder.entryBox = (EditText) view.findViewById(R.id.comment_entry_box);
                // The fragment receives the entry box once, when the row is first inflated.
                listener.setSearchField(holder.entryBox);
                holder.sendButton = view.findViewById(R.id.comment_entry_button);
                holder.sendButton.setOnClickListener(this);
                view.setTag(holder);

                postCommentView = view;
            } else {
                holder = (PostCommentViewHolder) view.getTag();
            }

            postCommentHolder = holder;

            if (AppFeatures.instance.commentsEnabled) {
                holder.postButton.setVisibility(View.VISIBLE);
                holder.postButton.setText(commentsOpen ? R.string.content_details_comments_link_cancel :
                    R.string.content_details_comments_link_post);
            } else {
                holder.postButton.setVisibility(View.GONE);
            }

            holder.entryBox.setEnabled(commentsOpen);
            ViewGroup.MarginLayoutParams entryParams = (ViewGroup.MarginLayoutParams) holder.entryContainer.getLayoutParams();
            // Example with entryHeight 100: opening at fraction 0.25 gives 0.75 and a margin of
            // -75, and at fraction 1 the margin is 0 with the box fully shown. Closing uses the
            // fraction directly and ends at -100 with the box hidden.
            final float fraction = commentsOpen ? 1.0f - animationFraction : animationFraction;
            entryParams.bottomMargin = -(int) (fraction * (float) entryHeight);
            // Setting the params again is what makes the changed margin take effect in the next
            // layout.
            holder.entryContainer.setLayoutParams(entryParams);

        } else {
            final CommentViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.content_details_comment_item, parent, false);
                holder = new CommentViewHolder();
                holder.profileImage = (DownloadedImageView) view.findViewById(R.id.profile_image);
                holder.loadingImage = (AnimationImageView) view.findViewById(R.id.loading);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.postTimeView = (TextView) view.findViewById(R.id.post_time);
                holder.descriptionView = (TextView) view.findViewById(R.id.description);
                view.setTag(holder);
            } else {
                holder = (CommentViewHolder) view.getTag();
            }

            // Row content is bound only while the list is visible; otherwise the view is returned
            // with whatever it showed before.
            if (parent.getVisibility() == View.VISIBLE) {

                final Comment item = (Comment) getItem(position);

                // download profile image for the comment item
                holder.profileImage.download(item.avatarUrl, 0, holder.loadingImage);

                FrameLayout profileImageFrame = (FrameLayout) view.findViewById(R.id.profile_image_frame);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileImageFrame.getLayoutParams();
                params.leftMargin = contentMargin;
                // Replies, marked by a non-empty parentCommentId, get the child indentation on top
                // of the content margin.
                if (!TextUtils.isEmpty(item.parentCommentId)) params.leftMargin += indentation; // indent replies

                holder.nameView.setText(item.authorName);
                if (item.createdAt == null) {
                    holder.postTimeView.setVisibility(View.GONE); // hide if no post time is known
                } else {
                    holder.postTimeView.setText(" - " + ContentHelper.formatTimeAgo(item.createdAt));
                    holder.postTimeView.setVisibility(View.VISIBLE);
                }
                holder.descriptionView.setText(item.body);

            }
        }
        return view;
    }

    @Override
    public final void onClick(@NonNull View view) {
        // The send button posts the comment. The post link flips the fragment's posting mode with
        // animation and relabels itself from postingComment as read after the flip.
        final int id = view.getId();
        if (id == R.id.comment_entry_button) {
            listener.postComment();
        } else if (id == R.id.content_details_post_comment) {
            ((ContentDetailsFragment) listener).setPostingMode(!listener.postingComment, true);
            ((TextView) view).setText(listener.postingComment ? R.string.content_details_comments_link_cancel : R.string.content_details_comments_link_post);
        }
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // not used
    }

    @Override
    public final void onAnimationEnd(@NonNull Animator animation) {
        // The final fraction is kept, so getView draws the end state of the animation.
        animationFraction = ((ValueAnimator) animation).getAnimatedFraction();
        // Focus goes to the entry box after every finished animation, whether it opened or closed
        // the box.
        if (postCommentHolder != null) postCommentHolder.entryBox.requestFocus();
        notifyDataSetChanged();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // not used
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        // not used
    }

    @Override
    public final void onAnimationUpdate(@NonNull ValueAnimator animation) {
        animationFraction = animation.getAnimatedFraction();
        notifyDataSetChanged(); // updates the first list item
    }

    /**
     * Keeps the looked-up views of one comment row on its tag, so a reused row does not look them
     * up again.
     */
    private final class CommentViewHolder {
        public DownloadedImageView profileImage;
        public AnimationImageView loadingImage;
        public TextView nameView;
        public TextView postTimeView;
        public TextView descriptionView;
    }

    final class PostCommentViewHolder {
        TextView postButton;
        ViewGroup entryContainer;
        EditText entryBox;
        View sendButton;
    }
}
