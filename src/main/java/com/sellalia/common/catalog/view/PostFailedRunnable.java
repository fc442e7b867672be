/*
 * Failure path of a comment post: dismisses the progress dialog and shows a long failure toast,
 * leaving the typed text and expanded state unchanged so the post can be retried.
 */
package com.sellalia.common.catalog.view;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.Utils;

final class PostFailedRunnable implements Runnable {
	final PostCommentView view;
	final ProgressDialog dialog;

	PostFailedRunnable(PostCommentView view, ProgressDialog dialog) {
		this.view = view;
		this.dialog = dialog;
	}

	@Override public final void run() {

		// An IllegalArgumentException from dismiss is ignored so the toast still appears.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException ignored) {}

		Utils.showToastResource(R.string.content_details_post_comment_failed_message, Toast.LENGTH_LONG);
	}
}
