/*
 * Shows an overlay of video playback controls above a player surface and drives that player
 * through the PlaybackControl interface. attachTo inflates one of two layouts, wires its buttons
 * in bindControls and adds this view to the parent hidden; setMediaPlayer must supply a player
 * before showControls runs. Touches, keys and button clicks change visibility, play state, seek
 * position, fullscreen and a resolution menu. ControlsHandler runs the delayed fade-out and a
 * repeating progress refresh. Fullscreen events from WindowToggleView, insets from the hosting
 * activity and cast session changes from CastManager adjust layout, padding and the cast button,
 * and ControlsListener receives visibility and fullscreen toggles.
 */
package com.sellalia.common.media.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.util.AnchoredDialog;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.TransparentTextView;
import com.sellalia.common.view.WindowToggleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VideoControlsView extends FrameLayout
		implements View.OnClickListener, SplashSideDrawerActivity.WindowInsetsListener,
		CastManager.CastListener, WindowToggleView.FullscreenEventListener {

	private final Class<?> logTag = getClass();
	/**
	 * The handler holds this view only weakly, so delayed fade and progress messages still queued
	 * do not keep a detached view alive.
	 */
	private final ControlsHandler handler = new ControlsHandler(this);

	private ControlsListener eventListener;

	private final Activity activity;
	private final WindowToggleView fullscreenToggleView;
	private final String autoResolutionLabel;
	private final int controlsHeight, swipeGap;
	private ViewGroup parentView;

	private Animation fadeOutAnimation;
	private boolean fadingOut, controlsShown, resumeAfterSeek;
	/**
	 * Package-private because ControlsHandler reads it; while true, updateProgress leaves the seek
	 * bar and time labels alone so a drag is not overwritten.
	 */
	boolean seeking;
	/**
	 * Set when a quality-button tap arrives while the dialog is showing or was just cancelled, so
	 * the following tap opens the dialog without the 250 ms wait.
	 */
	private boolean qualityClickPending;

	/**
	 * seekMax caches the seek bar's maximum from bindControls and scales between player positions
	 * and bar progress in both directions.
	 */
	private int seekMax, selectedResolution;
	private View controlsLayout;

	/**
	 * The next button is shown only when a listener has been set and hasNext is true;
	 * fullscreenState is the last fullscreen value applied in onFullscreenChanged, used to detect
	 * real changes.
	 */
	private boolean fullscreenButtonEnabled, fullscreenState, hasNext, nextListenerSet;
	private View musicButton;
	private String musicStoreUrl;

	private ImageView playButton, pauseButton, fastForwardButton, rewindButton;
	private ImageView fullscreenStretchButton, nextButton, fullscreenShrinkButton;
	private ProgressBar seekBar;
	private TextView durationView, positionView;
	private TransparentTextView qualityButton;
	private AnchoredDialog qualityDialog;
	private MediaRouteButton castButton;
	private List<String> resolutionLabels;
	private View.OnClickListener nextListener;
	private PlaybackControl player;
	private WindowInsets windowInsets;

	interface PlaybackControl {
		void seekTo(long pos);

		long getCurrentPosition();

		long getDuration();

		boolean isPlaying();

		void start();

		boolean isFullscreen();

		void pause();

		void pauseForSeek();

		int getBufferPercentage();

		void toggleFullscreen();

		void setResolution(int res);
	}

	public VideoControlsView(@NonNull Activity activity, @NonNull WindowToggleView fullscreenToggleView) {
		super(activity);
		Resources res = getResources();
		this.activity = activity;
		// Insets are delivered only by that activity type and only on API levels that have
		// WindowInsets, so the listener is registered only when both hold.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
				this.activity instanceof SplashSideDrawerActivity) {
			((SplashSideDrawerActivity) this.activity).addWindowInsetsListener(this);
		}
		this.fullscreenToggleView = fullscreenToggleView;
		this.fullscreenToggleView.addFullscreenChangedListener(this);
		resolutionLabels = null;
		selectedResolution = 0;
		autoResolutionLabel = res.getString(R.string.video_ctrl_resolution_auto);
		fullscreenButtonEnabled = true;
		controlsHeight = res.getDimensionPixelSize(R.dimen.native_controls_height);
		swipeGap = res.getDimensionPixelSize(R.dimen.video_swipe_controls_gap);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Re-binds only if attachTo has already inflated the controls layout; otherwise there is
		// nothing to bind yet.
		if (controlsLayout != null) {
			bindControls(controlsLayout);
		}
	}

	/**
	 * Syncs the play/pause buttons and the fullscreen-dependent controls with the new player's
	 * current state.
	 */
	public void setMediaPlayer(PlaybackControl player) {
		this.player = player;
		updatePlayPauseButton();
		onFullscreenChanged(isFullscreen());
	}

	@Override
	public void onFullscreenChanged(boolean fullscreen) {
		// Does nothing until attachTo has inflated the controls, because every step below touches
		// controlsLayout or buttons found in it.
		if (controlsLayout != null) {
			boolean changed = fullscreenState != fullscreen;
			fullscreenState = fullscreen;
			// Passes the fullscreen flag, so the stretch button shows outside fullscreen and the
			// shrink button inside it.
			onControlsVisibilityChanged(fullscreen);
			if (CastManager.isCastAvailable() && castButton != null) {
				// The cast button is visible only in fullscreen with a connected cast session; in
				// any other state it is GONE.
				castButton.setVisibility(fullscreen && CastManager.getInstance().isConnected()
						? VISIBLE : GONE);
			}
			if (changed) {
				// Layout params and listener notification run only when the state actually
				// flipped, so repeated calls with the same value do not relayout.
				setLayoutParams(getRelativeLayoutParams());
				if (eventListener != null) {
					eventListener.onFullscreenToggled(fullscreen);
				}
				if (windowInsets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					// Padding follows the player's own fullscreen state rather than the parameter:
					// system-window insets in fullscreen, zero otherwise.
					if (isFullscreen()) {
						controlsLayout.setPadding(
								windowInsets.getSystemWindowInsetLeft(),
								windowInsets.getSystemWindowInsetTop(),
								windowInsets.getSystemWindowInsetRight(),
								windowInsets.getSystemWindowInsetBottom());
					} else {
						controlsLayout.setPadding(0, 0, 0, 0);
					}
				}
			}
		}
	}

	@Override
	public void onAutoExitFullscreen() { }

	/**
	 * Called with the fullscreen flag; each fullscreen button shows only while
	 * fullscreenButtonEnabled is true.
	 */
	private void onControlsVisibilityChanged(boolean shown) {
		if (fullscreenStretchButton != null) {
			fullscreenStretchButton.setVisibility(
					fullscreenButtonEnabled && !shown ? VISIBLE : GONE);
		}
		if (fullscreenShrinkButton != null) {
			fullscreenShrinkButton.setVisibility(
					fullscreenButtonEnabled && shown ? VISIBLE : GONE);
		}
	}

	/**
	 * Create the view that houses the playback controls panel.
	 */
	public final void attachTo(ViewGroup parentView, boolean canCast) {
		// Detaches from any earlier parent first, so calling attachTo again moves the view instead
		// of adding it twice.
		if (this.parentView != null) {
			this.parentView.removeView(this);
		}
		this.parentView = parentView;
		removeAllViews();

		// canCast selects the layout variant; bindControls tolerates buttons missing from either
		// layout by null-checking each one.
		int layoutId = canCast
				? R.layout.video_controls_live : R.layout.video_controls;
		LayoutInflater inflater = LayoutInflater.from(activity);
		controlsLayout = inflater.inflate(layoutId, parentView, false);
		bindControls(controlsLayout);
		addView(controlsLayout);

		// Added as GONE, so nothing shows until showControls; with a null parent the controls are
		// inflated but never placed, and show/hide stay no-ops.
		if (this.parentView != null) {
			setVisibility(GONE);
			parentView.addView(this, getRelativeLayoutParams());
			applyInsetPadding();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public final void onApplyInsets(WindowInsets windowInsets) {
		this.windowInsets = windowInsets;
		applyInsetPadding();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private void applyInsetPadding() {
		if (windowInsets != null && controlsLayout != null) {
			if (isFullscreen()) {
				controlsLayout.setPadding(
						windowInsets.getSystemWindowInsetLeft(),
						windowInsets.getSystemWindowInsetTop(),
						windowInsets.getSystemWindowInsetRight(),
						windowInsets.getSystemWindowInsetBottom());
			} else {
				controlsLayout.setPadding(0, 0, 0, 0);
			}
		}
	}

	@NonNull
	private RelativeLayout.LayoutParams getRelativeLayoutParams() {
		// Height 0 is only a starting value: in fullscreen it becomes MATCH_PARENT, otherwise the
		// top and bottom rules stretch this view over the sibling with id video_overlay_frame.
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);

		ViewGroup.MarginLayoutParams marginParams =
				(ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams();

		if (fullscreenToggleView.isFullscreen()) {
			params.height = LayoutParams.MATCH_PARENT;
		} else {
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_overlay_frame);
			params.addRule(RelativeLayout.ALIGN_TOP, R.id.video_overlay_frame);
		}

		controlsLayout.setLayoutParams(marginParams);
		return params;
	}

	@SuppressLint("WrongViewCast")
	private void bindControls(@NonNull View ctrlLayout) {
		// Looked up by id and cast directly; a layout without this id leaves castButton null and
		// the cast steps are skipped.
		castButton = (MediaRouteButton) ctrlLayout.findViewById(R.id.cast_btn);
		if (castButton != null) {
			if (CastManager.isCastAvailable()) {
				CastManager manager = CastManager.getInstance();
				castButton.setRouteSelector(manager.routeSelector);
				// register this view once
				synchronized (manager.castListeners) {
					boolean registered = false;
					Iterator<WeakReference<CastManager.CastListener>> iterator = manager.castListeners.iterator();
					while (iterator.hasNext()) {
						WeakReference<CastManager.CastListener> ref = iterator.next();
						if (ref != null && equals(ref.get())) {
							registered = true;
							break;
						}
					}
					if (!registered) {
						manager.castListeners.add(new WeakReference<CastManager.CastListener>(this));
					}
				}
			} else {
				castButton.setVisibility(GONE);
			}
		}

		fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.video_ctrl_fadeout);
		// The fade-out hides the controls only if fadingOut is still set when the animation ends;
		// cancelFadeOut clears that flag first, so a cancelled fade leaves the controls visible.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public final void onAnimationStart(Animation animation) {}
			@Override
			public final void onAnimationEnd(Animation animation) {
				if (fadingOut) {
					hideControls();
					fadingOut = false;
				}
			}
			@Override
			public final void onAnimationRepeat(Animation animation) {}
		});

		View bar = ctrlLayout.findViewById(R.id.video_ctrl_bar);
		if (bar != null) {
			bar.setOnClickListener(this);
		}

		playButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_play_btn);
		pauseButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_pause_btn);
		// Only playButton is null-checked, so layouts are expected to contain both play and pause
		// buttons or neither.
		if (playButton != null) {
			pauseButton.requestFocus();
			playButton.setOnClickListener(this);
			pauseButton.setOnClickListener(this);
		}

		fullscreenStretchButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_fullscreen_stretch_btn);
		fullscreenShrinkButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_fullscreen_shrink_btn);
		if (fullscreenStretchButton != null && fullscreenShrinkButton != null) {
			fullscreenStretchButton.requestFocus();
			fullscreenStretchButton.setOnClickListener(this);
			fullscreenShrinkButton.setOnClickListener(this);
			onControlsVisibilityChanged(isFullscreen());
		}

		fastForwardButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_fast_forward_btn);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(this);
		}

		rewindButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_rewind_btn);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(this);
		}

		nextButton = (ImageView) ctrlLayout.findViewById(R.id.video_ctrl_next_btn);
		// A next button found during a rebind stays hidden unless setNextListener has been called
		// and hasNext is true.
		if (nextButton != null && (!nextListenerSet || !hasNext)) {
			nextButton.setVisibility(GONE);
		}

		if (AppFeatures.instance.musicEnabled) {
			musicButton = ctrlLayout.findViewById(R.id.video_ctrl_music_btn);
			if (musicButton != null) {
				musicButton.setOnClickListener(this);
				musicButton.setVisibility(!TextUtils.isEmpty(musicStoreUrl) ? VISIBLE : GONE);
			}
		}

		qualityButton = (TransparentTextView) ctrlLayout.findViewById(R.id.video_ctrl_quality_btn);
		if (qualityButton != null) {
			qualityButton.setOnClickListener(this);
			// With no resolution list of two or more entries, the quality button stays hidden.
			if (resolutionLabels == null) {
				qualityButton.setVisibility(GONE);
			}
		}
		// A rebind drops any dialog tied to the previous layout; the next quality tap builds a
		// fresh one.
		qualityDialog = null;
		qualityClickPending = false;

		seekBar = (ProgressBar) ctrlLayout.findViewById(R.id.video_ctrl_seekbar);
		if (seekBar != null) {
			// Only a real SeekBar can be dragged; a plain ProgressBar just displays progress
			// without the seek listener.
			if (seekBar instanceof SeekBar) {
				SeekBar thumbSeekBar = (SeekBar) seekBar;
				thumbSeekBar.setOnSeekBarChangeListener(seekBarListener);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					thumbSeekBar.setSplitTrack(false);
				}
			}
			// Progress resets to 0 so a newly bound bar does not show an earlier position before
			// the first update.
			if (seekBar.getProgress() > 0) {
				seekBar.setProgress(0);
			}
			seekMax = seekBar.getMax();
		}
		durationView = (TextView) ctrlLayout.findViewById(R.id.video_ctrl_time_duration);
		positionView = (TextView) ctrlLayout.findViewById(R.id.video_ctrl_time_position);

		updateNextButton();
	}

	/**
	 * Removes the first list entry whose referent equals this view, matching the one-time
	 * registration in bindControls.
	 */
	public final void unregisterCastListener() {
		CastManager manager = CastManager.getInstance();
		synchronized (manager.castListeners) {
			Iterator<WeakReference<CastManager.CastListener>> iterator = manager.castListeners.iterator();
			while (iterator.hasNext()) {
				WeakReference<CastManager.CastListener> ref = iterator.next();
				if (ref != null && equals(ref.get())) {
					iterator.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Show the controller on screen. While playing, it fades out after 3
	 * seconds if auto-hide is allowed.
	 * @param allowAutoHide whether to schedule the fade-out
	 */
	public final void showControls(boolean allowAutoHide) {
		cancelFadeOut();
		// The first-show work runs only when hidden and attached; later calls only refresh the
		// buttons and reschedule messages.
		if (!controlsShown && parentView != null) {
			updateProgress();
			if (playButton != null) {
				if (playButton.getVisibility() == VISIBLE) {
					playButton.requestFocus();
				} else {
					pauseButton.requestFocus();
				}
			}
			setVisibility(VISIBLE);
			controlsShown = true;
			if (eventListener != null) {
				eventListener.onControlsToggled(true);
			}
		}
		updatePlayPauseButton();
		// Message 2 starts the progress refresh loop; message 1 is the pending fade-out, always
		// cancelled and then re-armed for 3000 ms only when auto-hide is allowed and the player is
		// playing.
		handler.sendEmptyMessage(2);
		handler.removeMessages(1);
		// player is dereferenced without a null check, so setMediaPlayer must run before this
		// method.
		if (allowAutoHide && player.isPlaying()) {
			Message msg = handler.obtainMessage(1);
			handler.sendMessageDelayed(msg, 3000);
		}
	}

	public final boolean isControlsShown() {
		// Returns false during a fade-out, so a tap while fading brings the controls back instead
		// of hiding them.
		return controlsShown && !fadingOut;
	}

	public final void hideControls() {
		if (parentView != null) {
			cancelFadeOut();
			if (qualityDialog != null) {
				qualityDialog.dismiss();
			}
			// An IllegalArgumentException from hiding or from removing the progress messages is
			// logged and hiding continues.
			try {
				setVisibility(GONE);
				handler.removeMessages(2);
			} catch (IllegalArgumentException ex) {
				Logger.warn(logTag, "already removed");
			}
			// The listener hears about hiding only when the controls were marked shown, so
			// repeated hides notify once.
			if (controlsShown) {
				if (eventListener != null) {
					eventListener.onControlsToggled(false);
				}
				controlsShown = false;
			}
		}
	}

	/**
	 * The music button is visible only for a non-empty URL; if the button is not bound yet,
	 * bindControls applies the same rule later.
	 */
	public void setMusicStoreUrl(String url) {
		musicStoreUrl = url;
		if (musicButton != null) {
			musicButton.setVisibility(!TextUtils.isEmpty(musicStoreUrl) ? VISIBLE : GONE);
		}
	}

	private void cancelFadeOut() {
		// Clearing the flag before clearAnimation stops the fade's end callback from hiding the
		// controls.
		if (fadingOut) {
			fadingOut = false;
			clearAnimation();
		}
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();
		if (qualityDialog != null) {
			qualityDialog.layout.clearAnimation();
		}
	}

	/**
	 * Returns the position shown, or 0 when there is no player or a drag is in progress, in which
	 * case nothing is updated.
	 */
	private long updateProgress() {
		long position = 0;
		if (player != null && !seeking) {
			position = Math.max(0, player.getCurrentPosition());
			long duration = player.getDuration();
			if (seekBar != null) {
				if (duration > 0) {
					// Scales the position onto the bar; e.g. seekMax 1000, position 30000 and
					// duration 120000 give progress 250. A duration of 0 or less skips this to
					// avoid dividing by zero.
					long pos = seekMax * position / duration;
					seekBar.setProgress((int) pos);
				}
				int percent = player.getBufferPercentage();
				// Buffer percentage is multiplied by ten whatever seekMax is; 40 percent sets
				// secondary progress 400.
				seekBar.setSecondaryProgress(percent * 10);
			}

			if (durationView != null) {
				durationView.setText(Utils.formatDuration(duration));
			}
			if (positionView != null) {
				positionView.setText(Utils.formatDuration(position));
			}
		}
		return position;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_UP:
				if (isControlsShown()) {
					hideControls();
				} else {
					showControls(true);
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(@NonNull MotionEvent event) {
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_UP:
				if (isControlsShown()) {
					hideControls();
				} else {
					showControls(true);
				}
				break;
		}
		// Trackball release also toggles the controls, but the event is reported as not handled.
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		boolean result = true;
		// With no player, every key is swallowed: result stays true and nothing else runs.
		if (player != null)
		{
			int keyCode = event.getKeyCode();
			// Only the first down of a key press acts, so auto-repeat and the up event do not
			// toggle play twice.
			final boolean uniqueDown = event.getRepeatCount() == 0
					&& event.getAction() == KeyEvent.ACTION_DOWN;
			switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_SPACE:
					if (uniqueDown) {
						togglePlayPause();
						showControls(true);
						if (playButton != null) {
							if (playButton.getVisibility() == VISIBLE) {
								playButton.requestFocus();
							} else {
								pauseButton.requestFocus();
							}
						}
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (uniqueDown && !player.isPlaying()) {
						player.start();
						updatePlayPauseButton();
						showControls(true);
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (uniqueDown && player.isPlaying()) {
						player.pause();
						updatePlayPauseButton();
						showControls(true);
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					// Volume keys go to the default handling without showing the controls.
					result = super.dispatchKeyEvent(event);
					break;
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:
					if (uniqueDown) {
						hideControls();
					}
					break;
				default:
					// Any other key shows the controls and then gets normal dispatch, which lets
					// focus move between the buttons.
					showControls(true);
					result = super.dispatchKeyEvent(event);
					break;
			}
		}
		return result;
	}

	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onStartTrackingTouch(SeekBar bar) {
			// A playing player is paused for the drag and marked to resume once the finger lifts.
			if (player != null && player.isPlaying()) {
				resumeAfterSeek = true;
				player.pauseForSeek();
			}
			// showControls(false) keeps the controls up with no auto-hide for the whole drag;
			// removing message 2 stops the progress loop from moving the thumb.
			showControls(false);
			seeking = true;
			handler.removeMessages(2);
		}

		@Override
		public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (player != null && fromUser) {
				long duration = player.getDuration();
				if (duration > 0) {
					// Maps bar progress back to a position; with duration 120000, progress 250 and
					// seekMax 1000 the player seeks to 30000. Seeks happen during the drag, not
					// only on release.
					long position = (duration * progress) / seekMax;
					player.seekTo(position);

					if (positionView != null) {
						positionView.setText(Utils.formatDuration(position));
					}
				} else {
					Logger.warn(logTag, "User seek ignored. Duration invalid");
				}
			}
		}

		@Override
		public final void onStopTrackingTouch(SeekBar bar) {
			// seeking must be cleared before updateProgress, or that call would return without
			// refreshing the bar.
			seeking = false;
			if (player != null && resumeAfterSeek) {
				player.start();
				resumeAfterSeek = false;
			}
			updateProgress();
			updatePlayPauseButton();
			showControls(true);
			handler.sendEmptyMessage(2);
		}
	};

	public final void updatePlayPauseButton() {
		// Nothing happens until the layout is bound and a player is set; exactly one of play and
		// pause is visible afterward.
		if (controlsLayout != null && playButton != null && player != null) {
			if (player.isPlaying()) {
				playButton.setVisibility(GONE);
				pauseButton.setVisibility(VISIBLE);
			} else {
				playButton.setVisibility(VISIBLE);
				pauseButton.setVisibility(GONE);
			}
		}
	}

	@Override
	public final void onCastSessionChanged(boolean connected) {
		if (CastManager.isCastAvailable() && castButton != null) {
			castButton.setVisibility(isFullscreen() && connected ? VISIBLE : GONE);
		}
	}

	private void togglePlayPause() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			} else {
				player.start();
			}
			updatePlayPauseButton();
		}
	}

	private boolean isFullscreen() {
		return player != null && player.isFullscreen();
	}

	/**
	 * Reapplies visibility right away, so disabling hides both fullscreen buttons whatever the
	 * current state.
	 */
	void setFullscreenButtonEnabled(boolean enabled) {
		fullscreenButtonEnabled = enabled;
		onControlsVisibilityChanged(isFullscreen());
	}

	private void populateQualityMenu() {
		// Needs both a built dialog and labels; setResolutionList and the first quality tap each
		// call this, so whichever runs second fills the menu.
		if (qualityDialog != null && resolutionLabels != null) {
			View dialogView = qualityDialog.layout.content;
			if (dialogView instanceof LinearLayout) {
				LinearLayout dialogLayout = (LinearLayout) dialogView;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int oldCount = dialogLayout.getChildCount();
				// Keeps the dialog content's first child and replaces every later row with one
				// TextView per label; each row clicks back into onClick.
				dialogLayout.removeViews(1, oldCount - 1);
				for (String label : resolutionLabels) {
					TextView view = new TextView(qualityDialog.getContext());
					view.setPadding(0, 1, 0, 1);
					view.setGravity(Gravity.CENTER);
					view.setText(label);
					view.setLayoutParams(layoutParams);
					view.setOnClickListener(this);
					dialogLayout.addView(view);
				}
			}
		}
	}

	protected void setResolutionList(List<Integer> resList) {
		// A list of zero or one entries offers no choice, so the quality button is hidden and
		// labels are cleared.
		if (resList != null && resList.size() > 1) {
			if (qualityButton != null) {
				qualityButton.setVisibility(VISIBLE);
			}
			// Works on a copy, so the caller's list is neither sorted nor changed.
			resList = new ArrayList<>(resList);
			Collections.sort(resList, Collections.reverseOrder());
			// 0 stands for automatic resolution and is moved to the front; e.g. [480, 0, 1080,
			// 720] sorts to [1080, 720, 480, 0] and becomes [0, 1080, 720, 480], labelled auto,
			// 1080, 720, 480.
			int index = resList.indexOf(0);
			if (index > 0) {
				resList.remove(index);
				resList.add(0, 0);
			}
			resolutionLabels = new ArrayList<>(resList.size());
			for (int res : resList) {
				resolutionLabels.add(res == 0 ? autoResolutionLabel : Integer.toString(res));
			}
			populateQualityMenu();
		} else {
			resolutionLabels = null;
			if (qualityButton != null) {
				qualityButton.setVisibility(GONE);
			}
		}
	}

	void setSelectedResolution(int resolution) {
		selectedResolution = resolution;
		if (qualityButton != null) {
			// Zero or negative shows the auto label; 720 or more adds the HD icon on the right, so
			// 1080 gets the icon and 480 does not.
			qualityButton.setText(resolution <= 0
					? autoResolutionLabel : String.valueOf(resolution));
			if (resolution >= 720) {
				qualityButton.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.player_ctrl_hd_invert, 0);
			} else {
				qualityButton.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (playButton != null) {
			playButton.setEnabled(enabled);
		}
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (fastForwardButton != null) {
			fastForwardButton.setEnabled(enabled);
		}
		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			// Next stays disabled without a listener, even when the whole control set is enabled.
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		if (qualityButton != null) {
			qualityButton.setEnabled(enabled);
		}
		if (fullscreenStretchButton != null) {
			fullscreenStretchButton.setEnabled(enabled);
		}
		if (fullscreenShrinkButton != null) {
			fullscreenShrinkButton.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	@Override
	public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(VideoControlsView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(VideoControlsView.class.getName());
	}

	private void updateNextButton() {
		if (nextButton != null) {
			// A null listener disables the button as well as clearing its click handler.
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}
	}

	public void setNextListener(View.OnClickListener listener) {
		nextListener = listener;
		nextListenerSet = true;
		if (controlsLayout != null) {
			updateNextButton();
			// Visibility needs hasNext as well; setHasNext covers the case where the listener
			// comes first.
			if (nextButton != null && hasNext) {
				nextButton.setVisibility(VISIBLE);
			}
		}
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
		// hasNext has no effect on visibility until a next listener has been set.
		if (nextButton != null && nextListenerSet) {
			nextButton.setVisibility(this.hasNext ? VISIBLE : GONE);
		}
	}

	@Override
	public void onClick(@NonNull View view) {
		int id = view.getId();
		if (id == R.id.video_ctrl_bar) {
			// Tapping the bar background only extends the controls when a fade is running or
			// scheduled; otherwise it is ignored.
			if (fadingOut || handler.hasMessages(1)) {
				showControls(true);
			}
		} else if (id == R.id.video_ctrl_play_btn ||
				id == R.id.video_ctrl_pause_btn) {
			togglePlayPause();
			showControls(true);

		} else if (id == R.id.video_ctrl_fullscreen_stretch_btn ||
				id == R.id.video_ctrl_fullscreen_shrink_btn) {
			if (player != null) {
				player.toggleFullscreen();
			}
			showControls(true);

		} else if (id == R.id.video_ctrl_rewind_btn) {
			if (player != null) {
				// Moves 10000 back from the current position, and the forward button moves 15000
				// ahead; the new value goes to seekTo without clamping here.
				player.seekTo(player.getCurrentPosition() - 10000);
				updateProgress();
				showControls(true);
			}
		} else if (view == fastForwardButton) {
			if (player != null) {
				player.seekTo(player.getCurrentPosition() + 15000);
				updateProgress();
				showControls(true);
			}
		} else if (view == musicButton) {
			if (TextUtils.isEmpty(musicStoreUrl)) {
				musicButton.setVisibility(GONE);
			} else {
				try {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(musicStoreUrl)));
				} catch (ActivityNotFoundException ex) {
					Logger.error(logTag, "Unable to handle intent for music store URL: " + musicStoreUrl);
				}
			}
		} else if (id == R.id.video_ctrl_quality_btn) {
			int[] viewPos = new int[2];
			view.getLocationInWindow(viewPos);
			// Anchors the dialog at the horizontal center of the button, vertically at the seek
			// bar's top plus padding when a seek bar exists, otherwise at the button's top.
			int x = viewPos[0] + view.getMeasuredWidth() / 2;
			int y = viewPos[1];
			if (seekBar != null) {
				int[] seekPos = new int[2];
				seekBar.getLocationInWindow(seekPos);
				y = seekPos[1] + (int) getResources().
						getDimension(R.dimen.video_ctrl_quality_dialog_flag_padding);
			}
			if (qualityDialog == null) {
				AnchoredDialog.Builder builder = new AnchoredDialog.Builder(activity,
						R.layout.video_quality);
				builder.width = LayoutParams.WRAP_CONTENT;
				builder.height = LayoutParams.WRAP_CONTENT;
				builder.arrowImages[3] = R.drawable.player_ctrl_quality_dialog_flag;
				builder.arrowOffsets[3] = getResources().getDimensionPixelSize(R.dimen.video_ctrl_quality_dialog_flag_padding);
				builder.anchorX = x;
				builder.anchorY = y;
				builder.offset = getResources().getDimensionPixelSize(R.dimen.video_ctrl_quality_dialog_flag_padding);
				qualityDialog = builder.build();
				populateQualityMenu();
			}
			// A tap within 250 ms after the dialog was cancelled, or while it is showing, only
			// sets the pending flag; e.g. cancelled at 1000 and tapped at 1100 waits, and the next
			// tap opens it.
			if (!qualityDialog.isShowing() && (qualityClickPending ||
					SystemClock.elapsedRealtime() - qualityDialog.cancelledAt >= 250)) {
				qualityClickPending = false;
				qualityDialog.showAt(x, y,
						getResources().getDimensionPixelSize(R.dimen.video_ctrl_quality_dialog_flag_padding));
				qualityDialog.show();
			} else {
				qualityClickPending = true;
			}
			showControls(true);

		} else if (view instanceof TextView) {
			CharSequence label = ((TextView) view).getText();
			// The auto label, or any label that is not an integer, maps to 0; the player is told
			// only when the value differs from the current selection.
			int resolution = 0;
			if (!label.toString().equalsIgnoreCase(autoResolutionLabel)) {
				try {
					resolution = Integer.parseInt(label.toString());
				} catch (NumberFormatException ignored) {}
			}
			if (player != null && resolution != selectedResolution) {
				setSelectedResolution(resolution);
				player.setResolution(resolution);
			}
			if (qualityDialog != null) {
				qualityDialog.dismiss();
			}
			showControls(true);
		}
	}

	final void dismissQualityDialog() {
		if (qualityDialog != null) {
			qualityDialog.dismiss();
		}
	}

	public void setEventListener(ControlsListener eventListener) {
		this.eventListener = eventListener;
	}

	private static final class ControlsHandler extends Handler {

		/**
		 * Messages can outlive the view, so each one first checks that the view still exists and
		 * has a player.
		 */
		private final WeakReference<VideoControlsView> viewRef;

		ControlsHandler(VideoControlsView view) {
			viewRef = new WeakReference<>(view);
		}

		@Override
		public final void handleMessage(@NonNull Message msg) {
			VideoControlsView view = viewRef.get();
			if (view != null && view.player != null) {
				long pos;
				switch (msg.what) {
					// Message 1 starts the fade-out only if the view is visible; setting fadingOut
					// lets the animation's end callback hide the controls.
					case 1:
						if (view.getVisibility() == VISIBLE) {
							Animation animation = view.fadeOutAnimation;
							animation.reset();
							view.fadingOut = true;
							view.startAnimation(animation);
							if (view.qualityDialog != null) {
								view.qualityDialog.layout.startAnimation(animation);
							}
						}
						break;
					case 2:
						pos = view.updateProgress();
						if (!view.seeking && view.controlsShown && view.player.isPlaying()) {
							msg = obtainMessage(2);
							// Reschedules only while shown, playing and not dragging, timed for
							// the next whole multiple of 1000; position 12350 gives a 650 delay.
							sendMessageDelayed(msg, 1000 - (pos % 1000));
						}
						break;
				}
			}
		}
	}

	/**
	 * Check if touch coordinates are considered to be on top of the video's controls.
	 * @param dispY The touch's vertical position.
	 */
	public final boolean isTouchOnControls(float dispY) {
		// The touch counts when it lies in a band from controlsHeight plus swipeGap above the
		// controls' visible bottom down to swipeGap below it; bottom 1000, height 120 and gap 20
		// give 860 to 1020.
		if (controlsLayout != null && controlsShown) {
			Rect globalRect = new Rect();
			controlsLayout.getGlobalVisibleRect(globalRect);
			if (dispY >= globalRect.bottom - controlsHeight - swipeGap &&
					dispY <= globalRect.bottom + swipeGap) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives onControlsToggled only when visibility really flips, and onFullscreenToggled only
	 * on an actual fullscreen change.
	 */
	public interface ControlsListener {
		void onControlsToggled(boolean visible);
		void onFullscreenToggled(boolean fullscreen);
	}
}
