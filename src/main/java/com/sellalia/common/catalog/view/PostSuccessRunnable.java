/*
 * Success path of a comment post. It clears the box, collapses the entry area with animation,
 * hides the keyboard and hands the new Comment to the listener. It then dismisses the progress
 * dialog and shows a success toast.
 */
package com.sellalia.common.catalog.view;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.util.Utils;

final class PostSuccessRunnable implements Runnable {
	final PostCommentView view;
	final Comment comment;
	final ProgressDialog dialog;

	PostSuccessRunnable(PostCommentView view, Comment comment, ProgressDialog dialog) {
		this.view = view;
		this.comment = comment;
		this.dialog = dialog;
	}

	@Override public final void run() {

		// If the activity is gone the whole update is skipped, including dismissing the dialog.
		if (!Utils.isActivityAlive(view.activity)) {
			return;
		}

		// The text is cleared before collapsing so the box is empty when it is next opened.
		view.commentBox.setText("");
		view.setExpanded(false, true);
		Utils.hideKeyboard(view.activity, view.commentBox);
		if (view.listener != null) {
			view.listener.onCommentPosted(comment);
		}

		try {
			dialog.dismiss();
		} catch (IllegalArgumentException ignored) {}

		Utils.showToastResource(R.string.content_details_post_comment_success_message, Toast.LENGTH_LONG);
	}
}
