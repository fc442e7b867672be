/*
 * Posts the text typed into a PostCommentView on a worker thread and reports the outcome through
 * Utils.post. It builds a local Comment from the box text, the content id, the current time and
 * the stored user's avatar and name. It then calls CommentLoader.postComment and queues
 * PostSuccessRunnable with that Comment when the call returns true. It queues PostFailedRunnable
 * when the call returns false or anything throws.
 */
package com.sellalia.common.catalog.view;

import android.app.ProgressDialog;

import com.sellalia.common.catalog.network.feed.CommentLoader;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.network.Member;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.Date;

/**
 * This is a {@link Runnable} performing the actual network action of posting a comment and then
 * posting {@link PostFailedRunnable} or {@link PostSuccessRunnable} into the UI thread in {@link PostCommentView}.
 */

final class CommentPostRunnable implements Runnable {
	final PostCommentView view;
	final ProgressDialog dialog;

	CommentPostRunnable(PostCommentView view, ProgressDialog dialog) {
		this.view = view;
		this.dialog = dialog;
	}

	@Override public final void run() {

		// When the activity is no longer alive, nothing is posted and the progress dialog shown by
		// the caller is never dismissed from here.
		if (!Utils.isActivityAlive(view.activity)) {
			return;
		}

		try {
			String body = view.commentBox.getText().toString();

			final Comment comment = new Comment();
			comment.body = body;
			comment.contentId = view.content.id;
			comment.createdAt = new Date();

			// With no stored user the author fields stay unset, but the comment is still sent.
			Member user = AppPreferences.getUser();
			if (user != null) {
				comment.avatarUrl = user.avatarUrl;
				comment.authorName = user.username;
			}

			// The Comment above is never sent; only the raw body and ids go to the server, and the
			// local object is what the listener later receives.
			boolean posted = CommentLoader.postComment(view.content.id, view.content.siteId, body);
			if (posted) {
				try {
					Utils.post(new PostSuccessRunnable(view, comment, dialog));
				} catch (Exception ignored) {}
			} else {
				try {
					Utils.post(new PostFailedRunnable(view, dialog));
				} catch (Exception ignored) {}
			}

		} catch (final Exception e) {
			Logger.warn(view.getClass(), "Unable to post comment. ", e);
			try {
				Utils.post(new PostFailedRunnable(view, dialog));
			} catch (Exception ignored) {}
		}
	}
}
