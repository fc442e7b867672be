/*
 * Turns the poll into a video overlay. When the controls appear in fullscreen, a badge is shown
 * and fades out after five seconds. Tapping the badge opens the poll body and disables playback,
 * and tapping the overlay closes it again. On attach it finds the enclosing VideoView and listens
 * to its controls and fullscreen events. It always lays tiles in three columns, caps their size by
 * the container height, and rescales text and padding on layout before rebinding.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.contentlist.a.PollOption;
import com.sellalia.common.media.video.VideoControlsView;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.util.Utils;

public class PollVideoView extends PollItemView implements Animation.AnimationListener, VideoControlsView.ControlsListener {

	public PollVideoView(@NonNull Context context) {
		super(context);
	}

	public PollVideoView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PollVideoView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final float density = getResources().getDisplayMetrics().density;
		bodyView = findViewById(R.id.poll_body);
		containerView = findViewById(R.id.poll_container);
		// Separate handlers let the badge and body callbacks be cleared independently with
		// removeCallbacksAndMessages(null).
		bodyHandler = new Handler();
		hideHandler = new Handler();
		badgeAnimation = new AlphaAnimation(1f, 0f);
		badgeAnimation.setDuration(500);
		badgeAnimation.setAnimationListener(this);
		// Fades the badge out; onAnimationEnd then hides it.
		hideBadgeTask = new Runnable() {
			@Override
			public void run() {
				badgeHiding = true;
				badgeView.startAnimation(badgeAnimation);
			}
		};
		// The badge click is routed to onClick, where it opens the poll body.
		badgeView.setOnClickListener(this);
		optionPadding = Math.round(4 * density);
		bottomPadding = Math.round(4 * density);
		// Sizes below are for a 360 dp high overlay and scale with the real height.
		designWidth = Math.round(360 * density);
		// These values are passed to setTextSize, so they are in sp and are scaled in onLayout.
		baseTextSize = 16f;
		baseOptionTextSize = 14f;
		// The layout's own paddings are kept as the base values for scaling.
		baseLeftPadding = titleView.getPaddingLeft();
		basePaddingHorizontal = resultsButton.getPaddingLeft();
		basePaddingVertical = resultsButton.getPaddingTop();
	}

	/** Placed over a VideoView, the poll follows its controls and fullscreen changes. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Walks up the parents to the nearest VideoView; if there is none, videoView stays null
		// and playback is left alone.
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof VideoView) {
				videoView = (VideoView) parent;
				videoView.setCustomControlsEventListener(this);
				break;
			}
		}
	}

	/**
	 * Cancels any pending auto-hide and running fade first, so a shown badge always gets a fresh
	 * 5000 ms before it fades.
	 */
	private void setBadgeVisibility(boolean visible) {
		hideHandler.removeCallbacksAndMessages(null);
		badgeHiding = false;
		badgeView.clearAnimation();
		if (visible) {
			badgeView.setVisibility(VISIBLE);
			hideHandler.postDelayed(hideBadgeTask, 5000);
		}
		else {
			badgeView.setVisibility(GONE);
		}
	}

	private void setBodyVisibility(final boolean visible) {
		bodyHandler.removeCallbacksAndMessages(null);
		bodyView.clearAnimation();
		// Making the overlay clickable lets a tap on it (view == this in onClick) close the body.
		setClickable(visible);
		Utils.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					// Video playback is disabled while the poll body is shown.
					videoView.setPlaybackEnabled(!visible);
				}
				bodyView.setVisibility(visible ? VISIBLE : GONE);
			}
		});
	}

	private boolean isBodyVisible() {
		return bodyView.getVisibility() == VISIBLE;
	}

	@Override
	public final void onControlsToggled(boolean visible) {
		// The badge appears only in fullscreen, with the body closed and a valid item.
		if (visible && inView && !isBodyVisible() && pollItem != null && pollItem.valid) {
			setBadgeVisibility(true);
		}
	}

	@Override
	public final void onFullscreenToggled(boolean fullscreen) {
		// inView follows fullscreen; leaving fullscreen hides both the badge and the body.
		if (fullscreen != inView) {
			inView = fullscreen;
			if (inView) {
				if (pollItem != null && pollItem.valid && !isBodyVisible()) {
					setBadgeVisibility(true);
				}
			}
			else {
				setBadgeVisibility(false);
				setBodyVisibility(false);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == badgeAnimation) {
			// The badge is hidden only if the fade is still wanted; setBadgeVisibility clears
			// badgeHiding when the badge is shown or hidden again.
			if (badgeHiding) {
				badgeView.setVisibility(GONE);
				badgeHiding = false;
			}
		}
		else {
			bodyView.setVisibility(GONE);
			setBodyVisibility(false);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void bind(@NonNull PollItem pollItem, int targetWidth) {
		// This is computed before super.bind, which stores the new item and options, after which
		// optionsChanged would report no change. The badge is also re-shown when the expiry state
		// differs from the last bind.
		final boolean shouldShowBadge = pollItem.valid
				&& inView
				&& !isBodyVisible()
				&& (optionsChanged(pollItem) || previousFlag != pollItem.isVoteExpired());
		super.bind(pollItem, targetWidth);

		if (shouldShowBadge) {
			setBadgeVisibility(true);
		}

		previousFlag = pollItem.isVoteExpired();

		if (pollItem.isPremium()) {
			// The premium marker is added as an inline image after the question, replacing the
			// plain text set by super.bind.
			titleView.setHtmlText(pollItem.question + " <img src=\"ic_premium\"/>");
		}
	}

	@Override
	@NonNull
	protected final PollOptionView createOptionView(@NonNull PollOption option) {
		final PollOptionView optionView = new PollOptionView(activity, true);
		optionView.setText(option.text);
		optionView.setTag(option.optionId);

		final int percentPaddingBottom = optionView.percentPaddingBottom;
		optionView.percentView.setPadding(optionView.percentView.getPaddingLeft(), optionView.percentView.getPaddingTop(),
				optionView.percentView.getPaddingRight(), percentPaddingBottom);
		// Bottom padding separates the rows of overlay tiles.
		optionView.setPadding(0, 0, 0, bottomPadding);
		return optionView;
	}

	@Override
	public void onClick(@NonNull View view) {
		if (view == badgeView) {
			setBadgeVisibility(false);
			setBodyVisibility(true);
		}
		else if (view == this) {
			setBodyVisibility(false);
		}
		else {
			super.onClick(view);
		}
	}

	@Override
	protected final int computeOptionWidth() {
		int width = super.computeOptionWidth();
		final int optionCount = getOptionCount();
		if (optionCount < 3) {
			width = (int)(width * 1.25f);
		}
		int bottomHeight = 0;
		if (containerView != null) {
			final float headerHeight = containerView.getHeight() * 0.7f;
			bottomHeight = Math.round((headerHeight - optionsContainer.getPaddingTop() - optionsContainer.getPaddingBottom()) / 2f) + optionPadding * 2;
			if (optionCount <= 3) {
				bottomHeight = (int)(bottomHeight * 1.33f);
			}
		}
		return Math.min(width, bottomHeight);
	}

	@Override
	protected final int getOptionHeight() {
		// Height is the width minus the option padding on both sides.
		return optionWidth - optionPadding * 2;
	}

	@Override
	protected final int getColumnCount(@NonNull Configuration conf) {
		return 3;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Scale is the view's height over the 360 dp reference. At density 2 a height of 720
			// px gives a scale of 1, and text and paddings keep their base values.
			float scale = (b - t) / ((float)designWidth);
			float textSize = Utils.clampMinSize(baseTextSize * scale, baseTextSize);
			titleView.setTextSize(textSize);
			textSize = Utils.clampMinSize(baseOptionTextSize * scale, baseOptionTextSize);
			resultsButton.setTextSize(textSize);
			titleView.setPadding((int) (baseLeftPadding * scale), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
			int horizontal = (int)(basePaddingHorizontal * scale);
			int vertical = (int)(basePaddingVertical * scale);
			resultsButton.setPadding(horizontal, vertical, horizontal, vertical);
			if (pollItem != null && containerView != null) {
				// Rebinds with the container's new width so tile sizes follow the layout.
				bind(pollItem, containerView.getWidth());
			}
		}
	}

	@Override
	protected final void setOptionsClickable(boolean clickable) {
		super.setOptionsClickable(clickable);

		if (optionViews != null) {
			// After the listeners are removed, the tiles stay clickable unless canVote() holds.
			if(!clickable) clickable = !canVote();

			for(final PollOptionView optionView : optionViews) {
				//noinspection ConstantConditions
				optionView.setClickable(clickable);
			}
		}
	}

	private float baseLeftPadding;
	private float basePaddingHorizontal;
	private float basePaddingVertical;
	private Handler bodyHandler;
	private Animation badgeAnimation;
	private boolean badgeHiding;
	private Handler hideHandler;
	private Runnable hideBadgeTask;
	private View bodyView;
	private View containerView;
	/**
	 * True while the video is fullscreen.
	 */
	private boolean inView;
	private int optionPadding;
	private int bottomPadding;
	/**
	 * The 360 dp reference in pixels; onLayout compares it with the view's height.
	 */
	private int designWidth;
	private VideoView videoView;
	private float baseTextSize;
	/**
	 * The item's expiry state at the last bind.
	 */
	private boolean previousFlag;
	private float baseOptionTextSize;
}
