package com.sellalia.common.catalog.activity.adapters;

import com.sellalia.common.catalog.models.Comment;

public final class CommentPagingAdapter$2 implements Runnable {
    final CommentPagingAdapter outer;
    final Comment comment;

    public CommentPagingAdapter$2(CommentPagingAdapter outer, Comment comment) {
        this.outer = outer;
        this.comment = comment;
    }

    @Override
    public final void run() {
        final CommentsAdapter contentAdapter = outer.getContentAdapter();
        Comment comment = this.comment;
        // Puts the comment first, directly below the post row, and then refreshes the outer
        // adapter.
        contentAdapter.comments.add(0, comment);
        outer.notifyDataSetChanged();
    }
}
