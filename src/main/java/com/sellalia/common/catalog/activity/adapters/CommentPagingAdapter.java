/*
 * Pages the comments of one content item into the CommentsAdapter passed to the superclass
 * constructor together with a loading row layout. setContent seeds that adapter from comments
 * already stored on the content and drops the loader when the content id changes. b() fetches the
 * next page through a CommentLoader into pendingComments, updates the stored counts and reports
 * through PagingCallback; c() then moves that page into the adapter under a lock. setLoading
 * animates the post-comment entry box open or closed, and addComment puts a newly posted comment
 * at the top on the main thread.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.CommentLoader;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.Iterator;

public final class CommentPagingAdapter extends com.a.a.b.a_2 {

    private final Class<?> ownClass = getClass();
    private final Object lock = new Object();
    private CommentLoader feedLoader;
    private ArrayList<Comment> pendingComments;
    private ContentItem content;
    /**
     * -1 while the content carried no comment list, otherwise the count from the content or the
     * loader; a(parent) shows a spinner only when it is above zero.
     */
    private int totalCount;
    protected PagingCallback callback;
    /**
     * 0 until setContent runs, and b() loads nothing while it is 0.
     */
    private int feedId;

    public CommentPagingAdapter(@NonNull Context context, @NonNull ContentDetailsFragment listener) {
        super(context, new CommentsAdapter(context, listener), R.layout.loading_data_item);
    }

    @Override
    protected final void d() {
    }

    public final void setPagingCallback(PagingCallback callback) {
        this.callback = callback;
    }

    /**
     * Null content is ignored and leaves the previous state in place.
     */
    public final synchronized void setContent(ContentItem content) {
        if (content != null) {
            b(false);
            final CommentsAdapter adapter = getContentAdapter();
            adapter.comments.clear();
            this.content = content;
            // A different id drops the loader, so paging starts afresh for the new content; the
            // same id keeps the loader and its page position.
            if (feedId != content.id) feedLoader = null;
            feedId = content.id;

            // add the comments if available
            if (content.comments != null) {
                totalCount = content.commentCount;

                for (Comment comment : content.comments) {
                    adapter.addComment(comment);
                }
                if (callback != null) callback.onTotalCountChanged(totalCount);
                // Example: 10 stored comments with commentCount 25 leads to b(true); 25 of 25 does
                // not call it again.
                if (content.comments.size() < totalCount) b(true);

            } else {
                // With no stored comments the total is unknown, so it is marked -1.
                totalCount = -1;
                b(true);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected final boolean b() {
        final ContentItem content = this.content;
        final int currentFeedId = this.feedId;
        if (content != null && currentFeedId != 0) {
            // The loader is created lazily with the content's site id and kept across calls, so
            // each call asks it for the next page.
            if (feedLoader == null) feedLoader = new CommentLoader(currentFeedId, content.siteId);
            // Pages appended below are also kept on the content, so a later setContent with the
            // same item shows them without loading again.
            if (content.comments == null) content.comments = new ArrayList<Comment>();
            if (feedLoader.hasMorePages()) {
                pendingComments = feedLoader.loadNextPage();
                // A null result and an empty page both post b(false) to the main thread; the
                // callbacks tell them apart, with null reporting loading false and an empty page
                // reporting loading true plus the current total.
                if (pendingComments == null || pendingComments.isEmpty()) {
                    ContentHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            b(false);
                        }
                    }); // stop appending on the main thread
                    if (callback != null) {
                        if (pendingComments == null) {
                            callback.onLoadingChanged(false);
                        } else {
                            callback.onLoadingChanged(true);
                            callback.onTotalCountChanged(totalCount);
                        }
                    }
                } else {
                    // The loader's total replaces the stored one; for example, a page of 20 with a
                    // loader total of 57 sets both totalCount and content.commentCount to 57.
                    totalCount = feedLoader.totalCount;
                    content.comments.addAll(pendingComments);
                    content.commentCount = totalCount;
                    if (callback != null) {
                        callback.onLoadingChanged(true);
                        callback.onTotalCountChanged(totalCount);
                    }
                }

            }
        }

        // True whenever pendingComments holds a page, even an empty one, that c() has not yet
        // moved into the adapter.
        return pendingComments != null;
    }

    @Override
    protected final void c() {
        // The lock covers adding the page and clearing pendingComments, so each page is handed to
        // the adapter once.
        synchronized (lock) {
            if (pendingComments != null) {

                final CommentsAdapter adapter = getContentAdapter();
                Iterator<Comment> iterator = pendingComments.iterator();

                while (iterator.hasNext()) {
                    adapter.addComment(iterator.next());
                }

                pendingComments = null;
            }
        }
    }

    @Nullable
    @Override
    protected final View a(ViewGroup parent) {
        View spinner;
        if (totalCount > 0) { // -1 when the content had no comment list, 0 when nothing is found
            spinner = null;
            try {
                // If inflating or finding the view throws, a warning is logged and null is
                // returned.
                spinner = super.a(parent);
                final View loadingView = spinner.findViewById(R.id.loading);
                if (loadingView != null) {
                    ((AnimationImageView) loadingView).showAnimation(true);
                }
            } catch (Exception e) {
                Logger.warn(ownClass, "Error in getPendingView", e);
            }
        } else {
            // For a total of 0 or -1 an empty View takes the spinner's place.
            spinner = new View(a);
        }

        return spinner;
    }

    /**
     * Shows a comment the user just posted first in the list. It may be called from any thread.
     */
    public final void addComment(@NonNull Comment comment) {
        // Posting to the main thread keeps the list change and notifyDataSetChanged on the UI
        // thread.
        ContentHelper.runOnMainThread(new AddCommentTask(this, comment));
    }

    @NonNull
    protected final CommentsAdapter getContentAdapter() {
        return (CommentsAdapter) super.a();
    }

    public final void setLoading(boolean active, boolean animate) {
        final CommentsAdapter adapter = getContentAdapter();
        adapter.commentsOpen = active;
        // The animator runs the fraction from 0 to 1 over 400 ms; the adapter receives every
        // update and redraws the post-comment row each frame.
        if (animate) {
            adapter.animationFraction = 0.0f;
            final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(400);
            animator.addUpdateListener(adapter);
            animator.addListener(adapter);
            animator.start();
            adapter.animator = animator;
        } else {
            // Without animation the fraction jumps straight to 1, its end state.
            adapter.animator = null;
            adapter.animationFraction = 1.0f;
        }
        adapter.notifyDataSetChanged();
    }

    @Nullable
    public final EditText getSearchText() {
        final CommentsAdapter adapter = getContentAdapter();
        return adapter.postCommentHolder != null ? adapter.postCommentHolder.entryBox : null;
    }

    public final void cancelAnimation() {
        final CommentsAdapter adapter = getContentAdapter();
        if (adapter.animator != null) {
            // Per the platform, cancel also calls onAnimationEnd on listeners, so the adapter
            // keeps the fraction reached so far.
            adapter.animator.cancel();
            adapter.animator = null;
        }
    }

    public interface PagingCallback {
        void onTotalCountChanged(int count);
        void onLoadingChanged(boolean isActive);
    }

    public static final class AddCommentTask implements Runnable {
        final CommentPagingAdapter outer;
        final Comment comment;

        public AddCommentTask(CommentPagingAdapter outer, Comment comment) {
            this.outer = outer;
            this.comment = comment;
        }

        @Override
        public final void run() {
            final CommentsAdapter contentAdapter = outer.getContentAdapter();
            // Index 0 in comments is list position 1, just under the post-comment row.
            contentAdapter.comments.add(0, comment);
            outer.notifyDataSetChanged();
        }
    }
}
