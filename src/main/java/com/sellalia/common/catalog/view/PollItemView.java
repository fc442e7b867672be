/*
 * Renders a poll question with a grid of option tiles, records a tapped option as a vote, and
 * shows or hides animated result bars. bind() takes a PollItem and a target width and decides
 * whether the option views must be rebuilt. It then lays the tiles into rows of columnCount and
 * restarts or resumes the bar fill animation. Option taps either submit the vote, defer it behind
 * a subscription screen, or defer it behind a login dialog. Most view updates are posted through
 * Utils.post, and the shared animator is only swapped or cleared while holding animatorLock.
 * onFinishInflate must have found the child views before bind runs, and bind needs the context to
 * be a MainActivity.
 */
package com.sellalia.common.catalog.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.LeanAdCallback;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.LoginResultListener;
import com.sellalia.common.catalog.activity.SubscriptionWorker;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.contentlist.a.PollItemBase;
import com.sellalia.common.catalog.contentlist.a.PollOption;
import com.sellalia.common.catalog.network.api.RetryHelper;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.TextImageView;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/**
 * A view used for both the rich poll items on normal pages and the poll in the video overlay
 */
public class PollItemView extends FrameLayout
			implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener,
					   ActivityContent.LifecycleCallbacks, LeanAdCallback {

	public PollItemView(@NonNull Context context) {
		super(context);
	}

	public PollItemView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PollItemView(@NonNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Built from R.layout.poll_item or R.layout.poll_video inside the main activity.
		if (getContext() instanceof MainActivity) {
			activity = (MainActivity) getContext();
		}
		premiumView = findViewById(R.id.poll_premium);
		titleView = (TextImageView) findViewById(R.id.poll_title);
		errorView = findViewById(R.id.error_loading);
		resultsButton = (Button) findViewById(R.id.poll_view_results);
		thanksView = findViewById(R.id.poll_thanks);
		thanksImageView = (ImageView) findViewById(R.id.poll_thanks_image);
		badgeView = findViewById(R.id.poll_badge);
		optionsContainer = (ViewGroup) findViewById(R.id.poll_options);
		animationView = (AnimationImageView) findViewById(R.id.poll_loading);
		thumbnailView = (DownloadedImageView) findViewById(R.id.poll_thumbnail);
		// Taps on the results button reach onClick, which toggles the item's vote-recorded flag to
		// show or hide the bars.
		resultsButton.setOnClickListener(this);
	}

	/**
	 * Replaces the item without touching any views; the button, bar and badge logic read this
	 * field on their next call.
	 */
	public void setPollItem(PollItem item) {
		pollItem = item;
	}

	public void bind(@NonNull PollItem item, int targetWidth) {
		final boolean refresh = optionsChanged(item);
		final float animationProgress;
		viewWidth = targetWidth;
		// A fresh or changed item restarts the bars from 0. Otherwise a running animator's
		// fraction is kept, so rebinding mid-animation does not jump; with no animator the bars
		// are drawn full at 1.
		if (!item.getVoteRecorded() || refresh) {
			cancelAnimation();
			animationProgress = 0f;
		}
		else {
			if (animator != null) {
				// The animator is checked again under the lock because posted cancelAnimation and
				// onAnimationEnd runnables can null it between the outer check and here.
				synchronized (animatorLock) {
					animationProgress = animator != null ? animator.getAnimatedFraction() : 1f;
				}
			}
			else {
				animationProgress = 1f;
			}
		}
		if (item instanceof PollItemBase) {
			final PollItemBase base = (PollItemBase)item;
			// The lifecycleRegistered flag on the item limits its lifecycle registration to once per
			// item instance, however often it is rebound.
			if (!base.lifecycleRegistered) {
				base.lifecycleRegistered = true;
				activity.addLifecycleListener(base);
			}
		}
		pollItem = item;
		selection = item.selectedOptionId;
		resultsVisible = item.showResultsDuringVote;
		// show or hide the premium flag
		final View premiumView = this.premiumView;
		if (premiumView != null) {
			premiumView.setVisibility(item.isPremium() ? VISIBLE : GONE);
		}
		// A stored selection above 0 or an expired vote counts as recorded, so results show
		// instead of the tiles staying votable.
		if (!item.getVoteRecorded()) {
			item.setVoteRecorded(selection > 0 || item.isVoteExpired());
		}
		updateResultsButton();
		updateThanksVisibility();

		final Configuration conf = activity.getResources().getConfiguration();
		// columnCount must be set before computeOptionWidth, which divides by it.
		columnCount = getColumnCount(conf);
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (thanksImageView != null) {
				thanksImageView.setImageResource(R.drawable.poll_vote_thanks_wide);
			}
		}
		else if (thanksImageView != null) {
			thanksImageView.setImageResource(R.drawable.poll_vote_thanks_narrow);
		}
		titleView.setText(item.question);

		// Width comes first because the default getOptionHeight returns optionWidth.
		optionWidth = computeOptionWidth();
		optionHeight = getOptionHeight();

		if (animationView != null) {
			// The loading animation runs while a vote is pending or while selection is negative
			// (no data yet, or the -2 error state).
			if (item.hasPendingVote()) {
				if (thanksView != null) {
					thanksView.setVisibility(View.VISIBLE);
				}
				animationView.showAnimation(true);
			}
			else {
				if (thanksView != null) {
					thanksView.setVisibility(View.GONE);
				}
				if (selection < 0) {
					animationView.showAnimation(true);
				}
				else {
					animationView.showAnimation(false);
				}
			}
		}

		if (refresh) {
			final ArrayList<PollOption> options = item.options;
			// A null option list is treated as empty, which gives zero option views and an empty
			// grid.
			final int optionCount = options == null ? 0 : options.size();
			if(optionCount == 0) {
				this.options = new PollOption[0];
			} else {
				this.options = options.toArray(new PollOption[optionCount]);
			}
			this.optionViews = new PollOptionView[optionCount];
			for (int i = 0; i < optionCount; i++) {
				optionViews[i] = createOptionView(options.get(i));
			}
			if (!item.getVoteRecorded()) {
				setOptionsClickable(true);
			}
			rebuildOptions();
			if (thumbnailView != null) {
				final String url = item.getThumbnail(activity, 0, 1);
				thumbnailView.download(url, 0, null, null);
			}
		}
		else {
			// With unchanged options the existing tiles are reused. A null array becomes empty so
			// that getOptionCount and the loops below still work.
			if (this.options == null) {
				this.options = new PollOption[0];
			}
			rebuildOptions();
		}

		updateOptionBars(animationProgress);
	}

	/**
	 * The option id is stored as the tile's tag; onClick casts it back to Integer to get the
	 * selection.
	 */
	protected PollOptionView createOptionView(@NonNull PollOption option) {
		final PollOptionView optionView = new PollOptionView(activity, false);
		optionView.setText(option.text);
		optionView.setTag(option.optionId);
		return optionView;
	}

	/**
	 * Clears every row first so the reused option views lose their parent; Android refuses to add
	 * a view that still has one.
	 */
	private void rebuildOptions() {
		for (int i = 0; i < optionsContainer.getChildCount(); i++) {
			((ViewGroup)optionsContainer.getChildAt(i)).removeAllViews();
		}
		optionsContainer.removeAllViews();
		// Tiles stay hidden while selection is negative (loading or error), but still take up
		// their space.
		optionsContainer.setVisibility(selection >= 0 ? VISIBLE : INVISIBLE);
		if (errorView != null) {
			// A selection of -2 marks a load error: the error view becomes tappable to retry and
			// the spinner stops.
			if (selection == -2) {
				errorView.setOnClickListener(this);
				errorView.setVisibility(VISIBLE);
				if (animationView != null) {
					animationView.showAnimation(false);
				}
			}
			else {
				errorView.setVisibility(GONE);
			}
		}
		if (optionWidth > 0) {
			LinearLayout rowLayout = null;
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(optionWidth, optionHeight);
			// A new row starts at each multiple of columnCount, and a row is added when the next
			// one begins. With 5 options and 2 columns this gives rows [0,1], [2,3], and [4], the
			// last added after the loop.
			for (int i = 0; i < options.length; i++) {
				if (i % columnCount == 0) {
					if (rowLayout != null) {
						optionsContainer.addView(rowLayout);
					}
					rowLayout = new LinearLayout(activity);
					rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
															 ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				// One LayoutParams instance is shared by every tile, so all tiles get the same
				// size.
				optionViews[i].setLayoutParams(params);
				//noinspection ConstantConditions
				rowLayout.addView(optionViews[i], params);
			}
			if (rowLayout != null) {
				optionsContainer.addView(rowLayout);
			}
		}
		// Tiles accept taps only before a vote is recorded and while nothing is selected.
		setOptionsClickable(!pollItem.getVoteRecorded() && selection == 0);
	}

	protected int computeOptionWidth() {
		final MarginLayoutParams o = (MarginLayoutParams)optionsContainer.getLayoutParams();
		// Splits the inner width evenly between the columns. For example, viewWidth 1080 with
		// margins of 20+20 and padding of 10+10 gives (1080-40-20)/2 = 510.
		return (viewWidth - o.leftMargin - o.rightMargin - optionsContainer.getPaddingLeft() - optionsContainer.getPaddingRight()) / columnCount;
	}

	protected int getOptionHeight() {
		return optionWidth;
	}

	protected int getColumnCount(@NonNull Configuration conf) {
		return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
	}

	/**
	 * Reports a change when there was no previous item, or the id differs, or no options are held,
	 * or the question is null or differs. It also reports one when the new item has an option id
	 * not in the current array. Options that were only removed do not count as a change.
	 */
	protected final boolean optionsChanged(@NonNull PollItem item) {
		boolean optionsChanged = pollItem == null || pollItem.id != item.id || options == null
				|| pollItem.question == null || !pollItem.question.equals(item.question);
		if (!optionsChanged && item.options != null) {
			for(final PollOption newOption : item.options) {
				boolean found = false;
				for(final PollOption option : options) {
					if(newOption.optionId != option.optionId) {
						continue;
					}
					found = true;
					break;
				}
				if(!found) {
					optionsChanged = true;
					break;
				}
			}
		}
		return optionsChanged;
	}

	public PollItem getItem() {
		return pollItem;
	}

	/**
	 * Each bar's share is its votes divided by the total. With votes 3 and 1 and a fraction of
	 * 0.5, the first tile gets level round(0.75*10000*0.5) = 3750 of the Drawable maximum of 10000
	 * and the label " 38%".
	 */
	private void updateOptionBars(final float fraction) {
		if (pollItem.getVoteRecorded() && (resultsVisible || pollItem.isVoteExpired())) {
			if (getOptionCount() > 0) {
				final PollOption[] array = options;
				int voteSum = 0;
				for(final PollOption optionItem : array) {
					voteSum += optionItem.votes;
				}
				for (int i = 0; i < options.length; i++) {
					final PollOptionView optionView = optionViews[i];
					// A zero total gives every option a 0 share instead of dividing by zero.
					final float finalShare = voteSum <= 0 ? 0f : (float)options[i].votes / voteSum;
					final boolean finalVoted = options[i].optionId == selection;
					Utils.post(new Runnable() {
						public void run() {
							optionView.progress = finalShare;
							optionView.fillDrawable.setLevel(Math.round(optionView.progress * 10000f * fraction));
							optionView.fillView.setVisibility(VISIBLE);
							optionView.percentView.setText(" " + Math.round(fraction * optionView.progress * 100f) + "%");
							optionView.percentView.setVisibility(VISIBLE);
							optionView.setVoted(finalVoted);
						}
					});
				}
				// A fraction of 0 starts a new 900 ms animation from 0 to 1. On the UI thread, any
				// running animator is cancelled and replaced under the lock.
				if (fraction == 0f) {
					final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
					fadeAnimator.setDuration(900);
					fadeAnimator.addUpdateListener(this);
					fadeAnimator.addListener(this);
					Utils.post(new Runnable() {
						public void run() {
							synchronized (animatorLock) {
								if (animator != null) {
									animator.cancel();
								}
								animator = fadeAnimator;
								animator.start();
							}
						}
					});
				}
				else if (animator == null) {
					for(final PollOptionView optionView : optionViews) {
						optionView.updatePercentLabel();
					}
				}
			}
		}
		else {
			// Without results to show, bars, percentages and voted marks are hidden and any fill
			// animation is stopped.
			if (getOptionCount() > 0) {
				cancelAnimation();
				for (final PollOptionView optionView : optionViews) {
					Utils.post(new Runnable() {
						public void run() {
							optionView.fillView.setVisibility(GONE);
							optionView.percentView.setVisibility(GONE);
							optionView.setVoted(false);
						}
					});
				}
			}
		}
		Utils.post(new Runnable() {
			public void run() {
				// The badge shows the results drawable once a vote is recorded and the vote
				// drawable otherwise.
				badgeView.setBackgroundResource(pollItem.getVoteRecorded() ? R.drawable.poll_badge_results : R.drawable.poll_badge_vote);
			}
		});
	}

	private void updateThanksVisibility() {
		if (thanksImageView != null) {
			// The thanks image shows only when canVote() holds: a vote is recorded, results are
			// not being shown, and voting has not expired.
			final int visibility = canVote() ? View.VISIBLE : View.GONE;
			Utils.post(new Runnable() {
				public void run() {
					thanksImageView.setVisibility(visibility);
				}
			});
		}
	}

	private void updateResultsButton() {
		if (resultsButton != null) {
			boolean visible = true;
			int message = 0;
			// Before a vote, "show results" appears only when results may be shown and no option
			// is selected. After a vote, "hide results" appears when the selection is 0 or below
			// and voting has not expired. In every other case the button is hidden.
			if (!pollItem.getVoteRecorded() && resultsVisible) {
				message = R.string.poll_results_show;
				if (selection != 0) {
					visible = false;
				}
			}
			else if (pollItem.getVoteRecorded() && selection <= 0 && !pollItem.isVoteExpired()) {
				message = R.string.poll_results_hide;
			}
			else {
				visible = false;
			}
			final boolean finalVisible = visible;
			final int finalMessage = message;
			Utils.post(new Runnable() {
				public void run() {
					if(!finalVisible) {
						resultsButton.setVisibility(View.GONE);
					}
					else {
						resultsButton.setText(finalMessage);
						resultsButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Passing false removes the click listener instead of disabling the tiles.
	 */
	protected void setOptionsClickable(boolean clickable) {
		if (optionViews != null) {
			final View.OnClickListener listener = clickable ? this : null;
			for (final PollOptionView optionView : optionViews) {
				if (optionView != null) {
					optionView.setOnClickListener(listener);
				}
			}
		}
	}

	/**
	 * The cancel is posted and re-checked under the lock, because the animator may already have
	 * ended by the time the runnable runs.
	 */
	private void cancelAnimation() {
		if (animator != null) {
			Utils.post(new Runnable() {
				public void run() {
					synchronized (animatorLock) {
						if (animator != null) {
							animator.cancel();
							animator = null;
						}
					}
				}
			});
		}
	}

	@Override
	public void onClick(@NonNull View view) {
		final int id = view.getId();
		// The results button toggles the recorded flag. Setting it true shows the bars and locks
		// the tiles; setting it false hides the bars and reopens voting.
		if (id == R.id.poll_view_results) {
			if (!pollItem.getVoteRecorded()) {
				Tracker.trackAction("Poll", "view_results");
				pollItem.setVoteRecorded(true);
				setOptionsClickable(false);
				if (options != null) {
					updateResultsButton();
					updateThanksVisibility();
					updateOptionBars(0f);
				}
			}
			else {
				Tracker.trackAction("Poll", "hide_results");
				pollItem.setVoteRecorded(false);
				setOptionsClickable(true);
				updateResultsButton();
				updateOptionBars(0f);
			}
		}
		else if (id == R.id.error_loading) {
			// The error view asks for a refresh; the poll is only rebound once new data arrives.
			RetryHelper.notifyRefresh();
		}
		else {
			final Object tag = view.getTag();
			// Any other clicked view is a tile whose tag holds the option id.
			selection = ((Integer)tag).intValue();
			setOptionsClickable(false);
			// A logged-in user with access votes at once. Without access, the vote is deferred and
			// the subscription screen opens. With no auth token, the vote is deferred and a login
			// dialog is shown, whose listener calls back into onFinished and onResult.
			if (AccountSession.hasAuthToken()) {
				if (AccountSession.canAccess(pollItem)) {
					pollItem.submitVote(selection, activity);
				}
				else {
					pollItem.deferVote(selection, activity, true);
					activity.openSubscription(SubscriptionWorker.SubscriptionSource.POLL);
				}
			}
			else {
				pollItem.deferVote(selection, activity, false);
				try {
					activity.hideChannelFragmentState();
					LoginDialog dialog = LoginDialog.create(activity);
					dialog.setLoginSource(LoginDialog.LoginSource.POLL);
					dialog.setListener(new LoginResultListener(activity, this));
				} catch (Exception e) {
					ContentHelper.showToast("Unable to login", Toast.LENGTH_LONG);
					// If the dialog cannot be shown, the selection is reset and the tiles become
					// tappable again.
					onResult(false);
				}
			}
		}
	}

	/**
	 * Runs after login; a user who is now logged in but still lacks access is sent to
	 * subscription, with retryPending set on the item.
	 */
	@Override
	public final void onFinished() {
		activity.onFinished();
		if (AccountSession.hasAuthToken() && !AccountSession.canAccess(pollItem)) {
			pollItem.retryPending = true;
			activity.openSubscription(SubscriptionWorker.SubscriptionSource.POLL);
		}
	}

	/**
	 * Clears the selection and the deferred vote, forwards the result to the activity and reopens
	 * the tiles.
	 */
	@Override
	public final void onResult(boolean watched) {
		selection = 0;
		pollItem.deferVote(selection, null, false);
		activity.onResult(watched);
		setOptionsClickable(true);
	}

	@Override
	public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
		// Uses the same level and percentage formula as updateOptionBars, driven by the animator's
		// fraction.
		for(final PollOptionView optionView : optionViews) {
			final float fraction = valueAnimator.getAnimatedFraction();
			optionView.fillDrawable.setLevel(Math.round(optionView.progress * 10000f * fraction));
			optionView.percentView.setText(" " + Math.round(optionView.progress * fraction * 100f) + "%");
		}
	}

	@Override
	public void onAnimationStart(Animator animator) {
		animationCancelled = false;
	}

	/**
	 * A cancelled ValueAnimator also calls onAnimationEnd, so the cancelled flag set in
	 * onAnimationCancel keeps the labels from being finalised after a cancel.
	 */
	@Override
	public void onAnimationEnd(Animator animator) {
		synchronized (animatorLock) {
			this.animator = null;
		}
		if (!animationCancelled) {
			for (final PollOptionView optionView : optionViews) {
				optionView.updatePercentLabel();
			}
		}
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		animationCancelled = true;
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	/**
	 * Lifecycle events are forwarded to the item when it implements the callbacks itself.
	 */
	@Override
	public void setTopContent(boolean top) {
		if (pollItem instanceof ActivityContent.LifecycleCallbacks) {
			((ActivityContent.LifecycleCallbacks)pollItem).setTopContent(top);
		}
	}

	@Override
	public void onDetach() {
		if (pollItem instanceof ActivityContent.LifecycleCallbacks) {
			((ActivityContent.LifecycleCallbacks)pollItem).onDetach();
		}
	}

	protected final boolean canVote() {
		return pollItem != null && pollItem.getVoteRecorded() && !resultsVisible && !pollItem.isVoteExpired();
	}

	protected int getOptionCount() {
		return options != null ? options.length : 0;
	}

	/**
	 * This is static, so the value from the most recent bind is shared by every instance.
	 */
	protected static int columnCount;
	protected MainActivity activity;
	protected PollItem pollItem;
	/**
	 * Holds 0 when nothing is chosen, above 0 for an option id, and below 0 while loading, with -2
	 * meaning a load error.
	 */
	private int selection;
	private boolean resultsVisible;
	private PollOption[] options;
	protected PollOptionView[] optionViews;
	private View premiumView;
	protected TextImageView titleView;
	private View errorView;
	protected Button resultsButton;
	private View thanksView;
	protected ImageView thanksImageView;
	protected View badgeView;
	protected ViewGroup optionsContainer;
	/**
	 * Swapped and cleared only under animatorLock, mostly from posted runnables.
	 */
	private ValueAnimator animator;
	private final Object animatorLock = new Object();
	private boolean animationCancelled;
	private AnimationImageView animationView;
	private DownloadedImageView thumbnailView;
	protected int optionWidth;
	protected int optionHeight;
	private int viewWidth;
}
