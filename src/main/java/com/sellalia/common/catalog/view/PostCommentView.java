/*
 * A vertical layout holding a link that shows or hides a comment entry area with a height
 * animation, and a button that submits the entry. Pressing the button while an auth token exists
 * shows a progress dialog and starts CommentPostRunnable on a new thread. That worker reports back
 * through PostSuccessRunnable or PostFailedRunnable, which read the package-level activity,
 * commentBox and listener fields directly. setContent must be called before a post can start, and
 * activity is only set when the view is built with a MainActivity context.
 */
package com.sellalia.common.catalog.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.LeanAdCallback;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

/**
 * This view is inserted into the scrolling content list and manages the state of the comment posting UI.
 * It, together with {@link CommentPostRunnable}, {@link PostFailedRunnable} and {@link PostSuccessRunnable}, encapsulates the logic of posting a comment.
 */

@SuppressWarnings("PublicField")
public class PostCommentView extends LinearLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener {


	/**
	 * The requested state, not the visual one; updateHeight and onAnimationEnd read it to pick the
	 * animation direction and the final visibility.
	 */
	private boolean expanded;

	/**
	 * Stays null for a non-MainActivity context; onClick and the runnables test it with
	 * Utils.isActivityAlive before using it.
	 */
	MainActivity activity;
	/**
	 * Until setContent is called, the post button returns without doing anything.
	 */
	Content content;

	EditText commentBox;
	private View commentButton;
	private TextView postCommentLink;
	/**
	 * Full pixel height of the entry area, scaled by the animation fraction in updateHeight.
	 */
	private int entryHeight;
	private ViewGroup commentEntryRoot;

	/**
	 * Kept so a running animation can be cancelled by the next toggle or when the view is
	 * detached.
	 */
	private ValueAnimator animator;

	/**
	 * Optional; told about toggles here and about successful posts by PostSuccessRunnable.
	 */
	PostCommentListener listener;


	public PostCommentView(Context context, @Nullable AttributeSet attrs) {

		super(context, attrs);
		init(context);
	}

	public PostCommentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {

		if (context instanceof MainActivity) {
			this.activity = (MainActivity)context;
		} else {
			Logger.error(getClass(), "Activity context required for posting comments to work");
		}

		Resources resources = getResources();
		entryHeight = resources.getDimensionPixelSize(R.dimen.content_details_comment_entry_height);

		setOrientation(VERTICAL);
		// Children are attached to this view inside the constructor, which is why findViewById in
		// onFinishInflate can find them once this view is inflated from XML.
		LayoutInflater.from(context).inflate(R.layout.post_comment, this, true);
	}


	// Stop animator to not leak animated view
	@Override protected void onDetachedFromWindow() {

		if (animator != null) {
			animator.cancel();
			animator = null;
		}

		super.onDetachedFromWindow();
	}


	@Override protected void onFinishInflate() {

		super.onFinishInflate();

		postCommentLink = (TextView)findViewById(R.id.content_details_post_comment);
		postCommentLink.setOnClickListener(this);

		commentEntryRoot = (ViewGroup)findViewById(R.id.comment_entry_root);
		commentBox = (EditText)findViewById(R.id.comment_entry_box);

		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override public final boolean onSingleTapConfirmed(MotionEvent e) {

				if (layoutManager != null) {
					// The offset is negated: with scrollOffset 120 the item at scrollPosition
					// starts 120 px above the list's top edge, restoring a saved scroll state.
					layoutManager.scrollToPositionWithOffset(scrollPosition, -scrollOffset);
				}
				return false;
			}
		});

		commentBox.setOnTouchListener(new View.OnTouchListener() {

			@Override public final boolean onTouch(View view, MotionEvent motionEvent) {

				gestureDetector.onTouchEvent(motionEvent);
				// The detector only observes; the EditText's own handling still runs and decides
				// the return value, so focus and cursor placement keep working.
				return view.onTouchEvent(motionEvent);
			}
		});

		commentButton = findViewById(R.id.comment_entry_button);
		commentButton.setOnClickListener(this);
	}

	public void setPostCommentListener(PostCommentListener listener) {
		this.listener = listener;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	@Override public void onClick(View view) {

		if (view == postCommentLink) {
			// The listener is told the new state only after setExpanded has stored it.
			setExpanded(!expanded, true);
			if (listener != null) {
				listener.onCommentsToggled(expanded);
			}

		} else if (view == commentButton) {

			// Guard
			if (!Utils.isActivityAlive(activity) || content == null) {
				return;
			}

			Tracker.trackAction("Comments", "post_click");

			// Check login state
			if (AccountSession.hasAuthToken()) {
				String uploadingComment = activity.getString(R.string.upload_comment);
				final ProgressDialog dialog = ProgressDialog.show(activity, "Uploading", uploadingComment);

				// The dialog goes to the worker so the success or failure runnable can dismiss it.
				Thread thread = new Thread(null, new CommentPostRunnable(this, dialog), "CommentSubmitThread");
				thread.start();

			} else {
				activity.loginWithAuth((LeanAdCallback)activity);
			}
		}
	}

	/**
	 * Called from onClick and PostSuccessRunnable. An animated change runs from 0 to full height
	 * when expanding and from full height to 0 when collapsing. A non-animated change jumps
	 * straight to the end state.
	 */
	@UiThread public final void setExpanded(boolean expanded, boolean animated) {

		// End any running animation while the old state is still set, so its end callback
		// finishes the previous transition before the new one begins.
		if (this.animator != null) {
			this.animator.cancel();
		}

		this.expanded = expanded;
		postCommentLink.setText(expanded ?
				R.string.content_details_comments_link_cancel :
				R.string.content_details_comments_link_post);

		if (!expanded) {
			// The keyboard is hidden as soon as collapsing starts, not after the animation ends.
			Utils.hideKeyboard(getContext(), commentEntryRoot);
		}

		if (animated) {
			// Applies the starting height at once so the first frame does not show the old size: 0
			// px when expanding, entryHeight when collapsing.
			updateHeight(0.0f);
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.setDuration(400);
			animator.addUpdateListener(this);
			animator.addListener(this);
			animator.start();
			this.animator = animator;

			// Make visible before animation starts but not at end after animation ends
			if (expanded) {
				commentEntryRoot.setVisibility(VISIBLE);
			}

		} else {
			this.animator = null;
			// Fraction 1 gives entryHeight when expanded and 0 when collapsed.
			updateHeight(1.0f);
			commentEntryRoot.setVisibility(expanded ? VISIBLE : GONE);
		}
	}

	/**
	 * Maps a 0..1 animation fraction to a height, reversed when collapsing. For example, with
	 * entryHeight 200 a fraction of 0.25 gives 50 px while expanding and 150 px while collapsing.
	 */
	private void updateHeight(float animationValue) {

		float value = animationValue;
		if (!expanded) {
			value = 1 - value;
		}

		Utils.setHeight(commentEntryRoot, (int)(entryHeight * value));
		commentEntryRoot.requestLayout();
		commentEntryRoot.invalidate();
	}

	@Override public void onAnimationUpdate(@NonNull ValueAnimator animation) {

		updateHeight(animation.getAnimatedFraction());
	}

	@Override public void onAnimationEnd(@NonNull Animator animation) {

		// Also runs after cancel(), with whatever fraction was reached, so a cancelled transition
		// keeps a partial height until the next updateHeight call.
		updateHeight(((ValueAnimator)animation).getAnimatedFraction());

		// Make invisible at the end of collapsing animation
		if (!expanded) {
			commentEntryRoot.setVisibility(GONE);
		}
	}

	@Override public void onAnimationStart(Animator animation) {}
	@Override public void onAnimationCancel(Animator animation) {}
	@Override public void onAnimationRepeat(Animator animation) {}


	/**
	 * onCommentPosted receives the Comment built locally by CommentPostRunnable, not one returned
	 * by the server.
	 */
	public interface PostCommentListener {

		void onCommentPosted(@NonNull Comment comment);
		void onCommentsToggled(boolean expanded);
	}


	/**
	 * Scroll target restored when the comment box is tapped, used together with the layout manager
	 * below.
	 */
	public int scrollPosition;
	public int scrollOffset;
	/**
	 * Optional; when it is null, taps in the comment box do not scroll the list.
	 */
	private LinearLayoutManager layoutManager;

	public void setLinearLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}
}
