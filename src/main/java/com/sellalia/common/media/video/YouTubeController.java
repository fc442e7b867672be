/*
 * Drives embedded YouTube playback inside a VideoView by placing a YouTube player fragment into
 * the view's youtube_frame, initializing it with a developer key, and then loading or cueing the
 * current media's embed id. The player arrives asynchronously through onInitializationSuccess.
 * Until then, calls only record what is wanted in autoPlay, media and pendingSeekMillis, which
 * that callback and onLoaded apply later. Player callbacks drive a small state machine in
 * playbackState that turns raw YouTube events into single started, resumed, paused, completed and
 * error reports to the VideoView. Several paths that find the player missing or unusable clear the
 * reference and call initPlayer again.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;
import com.sellalia.common.util.ZendeskFeedback;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

final class YouTubeController implements VideoPlayback, YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {
	/**
	 * Integer states held in playbackState. They gate the callbacks so each transition is reported
	 * to the VideoView once; for example, onPaused acts only when leaving PLAYING or BUFFERING.
	 */
	private static final class PlaybackState {
		static final int IDLE = 0;
		static final int BUFFERING = 1;
		static final int PLAYING = 2;
		static final int PAUSED = 3;
		static final int ENDED = 4;
		static final int ERROR = 5;
	}

	private final Class<?> logTag = getClass();
	private final Activity activity;
	private final VideoView videoView;
	/**
	 * True only on tablet displays; otherwise the player's own fullscreen button is hidden after
	 * initialization.
	 */
	private final boolean hasFullscreenButton;
	/**
	 * Pixel sizes read once from resources; setPlaybackSpeed uses them to define a touch band at
	 * the bottom of the frame.
	 */
	private final int controlsHeight;
	private final int swipeGap;

	private String developerKey;
	private ViewGroup frame;
	private YouTubeFragment fragment;
	private YouTubePlayer player;
	private MediaHolder media;
	/**
	 * Holds one of the PlaybackState values and is reset to IDLE when a fresh, non-restored player
	 * is initialized.
	 */
	private int playbackState;
	/**
	 * Whether onPlayerStarted has been sent for the current media. loadMedia and onVideoEnded
	 * clear it, so the next PLAYING event reports a start instead of a resume.
	 */
	private boolean hasStarted;
	private boolean autoPlay;
	/**
	 * Position to restore once the next video loads. It is set by detachPlayer, or by seekTo while
	 * no player exists, and is consumed and zeroed in onLoaded.
	 */
	private int pendingSeekMillis;
	/**
	 * Stops a second initialization from starting while one is in flight. Both initialization
	 * callbacks clear it, and so does a failed initPlayer.
	 */
	private boolean initializing;
	private boolean hidden;
	/**
	 * Package-visible flag set by reportError; it is true only when the last reported error was a
	 * network error.
	 */
	boolean useFallback;
	private boolean fullscreen;
	/**
	 * Set by release when the player must leave fullscreen first; onFullscreen then releases the
	 * player instead of forwarding the change.
	 */
	private boolean exitingFullscreen;

	/**
	 * Player setup starts here only when the YouTube API check passes and a developer key is
	 * configured. Otherwise frame stays null, which makes hasFrame false and turns every later
	 * initPlayer call into a no-op.
	 */
	public YouTubeController(Activity activity, @NonNull VideoView videoView) {
		this.activity = activity;
		this.videoView = videoView;
		hasFullscreenButton = Utils.isTabletDisplay();

		Resources res = BaseApplication.getAppResources();
		controlsHeight = res.getDimensionPixelSize(R.dimen.youtube_controls_height);
		swipeGap = res.getDimensionPixelSize(R.dimen.video_swipe_controls_gap);

		if (PlaybackSupport.checkYouTubeApi(BaseApplication.getInstance(), true)) {
			developerKey = res.getString(R.string.youtube_developer_key);
			if (TextUtils.isEmpty(developerKey)) {
				Logger.error(logTag, "No YouTube developer key specified, even though a YouTubePlayerSupportFragment was found");
			} else {
				frame = (ViewGroup)videoView.findViewById(R.id.youtube_frame);
				initPlayer();
			}

		} else  {
			// With no media loaded yet, the feedback report carries content id 0 and a null URL.
			reportError(false);
			videoView.onPlayerError(this, "YouTube videos not supported.", true);
		}
	}

	/**
	 * Creates and attaches a fresh YouTubeFragment when needed, then asks it to initialize; the
	 * result comes back through onInitializationSuccess or onInitializationFailure. Nothing
	 * happens while an initialization is already running or when there is no frame.
	 */
	private void initPlayer() {
		if (!initializing && frame != null) {
			initializing = true;
			try {
				// A fragment with id 0 is not attached to a container, so a new one is committed
				// into youtube_frame in its place.
				if ((fragment == null) || (fragment.getId() == 0)) {
					YouTubeFragment ytFragment = YouTubeFragment.newInstance();
					if (Utils.isActivityAlive(activity)) {
						activity.getFragmentManager().beginTransaction().replace(R.id.youtube_frame, ytFragment).commit();
						fragment = ytFragment;
					}
				}
				fragment.initialize(developerKey, this);
			} catch (Exception ex) {
				// Any exception during setup is logged and initializing is cleared, so a later
				// call can try again.
				Logger.warn(logTag, "Unable to initialize player", ex);
				initializing = false;
			}
		}
	}

	private boolean hasFrame() {
		return (frame != null);
	}

	/**
	 * Releases the player but keeps its current position in pendingSeekMillis, so the next
	 * initialized player resumes there through onLoaded.
	 */
	@Override
	public final void detachPlayer() {
		if (player != null) {
			pendingSeekMillis = player.getCurrentTimeMillis();
			player.release();
			player = null;
		}
	}

	/**
	 * Records the media and the autoplay choice even while hidden, so onInitializationSuccess or
	 * setSuspended can apply them later. With a live player, loadVideo starts playback while
	 * cueVideo only prepares the video.
	 */
	@Override
	public final void loadMedia(@NonNull MediaHolder media, boolean autoPlay) {
		this.media = media;
		if ((frame != null) && !hidden) {
			frame.setVisibility(View.VISIBLE);
		}

		this.autoPlay = autoPlay;
		hasStarted = false;
		if (!hidden) {
			if (player != null) {
				try {
					if (autoPlay) {
						player.loadVideo(media.content.embedId);
					} else {
						player.cueVideo(media.content.embedId);
					}
				} catch (IllegalStateException ex) {
					// The player has become unusable; dropping the reference lets the check below
					// start a new initialization.
					player = null;
				}
			}
			if ((player == null) && hasFrame() && !initializing) {
				initPlayer();
			}
		}
	}

	@Override
	public final void pause() {
		autoPlay = false;
		if (player != null) {
			try {
				player.pause();
			} catch (IllegalStateException ignore) {}
		}
	}

	/**
	 * Forgets the media, disposes of the player and hides the frame. An IllegalStateException from
	 * the player is ignored, so the frame is still hidden.
	 */
	@Override
	public final void release() {
		media = null;
		if (player != null) {
			try {
				if (fullscreen) {
					// The player is released once the fullscreen exit is reported in onFullscreen()
					fullscreen = false;
					exitingFullscreen = true;
					player.setFullscreen(false);

				} else {
					YouTubePlayer youTubePlayer = player;
					player = null;
					youTubePlayer.release();
				}

			} catch (IllegalStateException ignore) {}
		}

		if (frame != null) {
			frame.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a change of hidden state acts. Hiding just records the flag, which makes loadMedia and
	 * play skip the player. Unhiding shows the frame and either initializes a player or reloads
	 * the current media. The stored autoPlay becomes true whatever is passed, while the argument
	 * picks loadVideo or cueVideo for an existing player.
	 */
	@Override
	public final void setSuspended(boolean hidden, boolean autoPlay) {
		if (hidden != this.hidden) {
			this.hidden = hidden;
			if (!this.hidden) {
				if (frame != null) {
					frame.setVisibility(View.VISIBLE);
				}
				this.autoPlay = true;
				if (player == null) {
					if (hasFrame() && !initializing) {
						initPlayer();
					}
				} else if (media != null) {
					if (autoPlay) {
						player.loadVideo(media.content.embedId);
					} else {
						player.cueVideo(media.content.embedId);
					}
				}
			}
		}
	}

	/**
	 * These interface callbacks have empty bodies here, so calls to them leave the player
	 * untouched.
	 */
	@Override
	public final void setSurfaceHidden(boolean hidden) {}

	@Override
	public final void showControls() {}

	@Override
	public final void onIdle() {}

	@Override
	public final boolean isControlsShown() {
		return false;
	}

	@Override
	public final boolean isPlaying() {
		if (player != null) {
			try {
				return player.isPlaying();
			} catch (IllegalStateException ignore) {}
		}
		return false;
	}

	@Override
	public final boolean supportsSeek() {
		return true;
	}

	@Override
	public final void togglePlayback() {}

	@Override
	public final void onProgressUpdate(long currentMillis, long totalMillis) {}

	/**
	 * Re-cues the current media without autoplay, or initializes a player if none exists; it does
	 * nothing when there is no media.
	 */
	@Override
	public final void reload() {
		if (media != null) {
			loadMedia(media, false);
		}
	}

	@Override
	public final void setHasNext(boolean hasNext) {}

	@Override
	public final void setControlsLocked(boolean locked) {}

	@Override
	public final void setFullscreenEnabled(boolean enabled) {}

	/**
	 * Pushes a fullscreen change from the VideoView to the player. The equality check keeps a
	 * value that already matches from being sent again.
	 */
	@Override
	public final void onFullscreenChanged(boolean fullscreen) {
		if ((player != null) && (this.fullscreen != fullscreen)) {
			this.fullscreen = fullscreen;
			try {
				player.setFullscreen(fullscreen);
			} catch (IllegalStateException ignore) {}
		}
	}

	/**
	 * Both getters report 0 while no player exists, even if detachPlayer saved a position in
	 * pendingSeekMillis.
	 */
	@Override
	public final long getCurrentPosition() {
		return ((player == null) ? 0 : player.getCurrentTimeMillis());
	}

	@Override
	public final long getDuration() {
		return ((player == null) ? 0 : player.getDurationMillis());
	}

	/**
	 * Adopts the new player after detaching listeners from, and releasing, any different previous
	 * one, then sets up fullscreen handling and listeners. A fresh player loads or cues the
	 * current media and receives a 16 by 9 size. A restored player only resumes if the last state
	 * was PLAYING or BUFFERING.
	 */
	@Override
	public final void onInitializationSuccess(YouTubePlayer.Provider provider, @NonNull YouTubePlayer youTubePlayer, boolean restored) {
		Logger.info(logTag, "YouTube player initialized");
		if ((player != null) && (player != youTubePlayer)) {
			YouTubePlayer oldPlayer = player;
			player = null;
			oldPlayer.setOnFullscreenListener(null);
			oldPlayer.setPlayerStateChangeListener(null);
			oldPlayer.setPlaybackEventListener(null);
			oldPlayer.release();
		}

		player = youTubePlayer;
		initializing = false;

		if (!hasFullscreenButton) {
			youTubePlayer.setShowFullscreenButton(false);
		}
		// With FULLSCREEN_FLAG_CUSTOM_LAYOUT the app handles the fullscreen layout; changes reach
		// the VideoView through onFullscreen.
		youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		// Cleared first so the onFullscreenChanged call below passes its inequality check and puts
		// the new player into fullscreen to match the view.
		fullscreen = false;
		if (videoView.isFullscreen()) {
			onFullscreenChanged(true);
		}
		youTubePlayer.setOnFullscreenListener(this);

		youTubePlayer.setPlayerStateChangeListener(this);
		youTubePlayer.setPlaybackEventListener(this);

		if (!restored) {
			playbackState = PlaybackState.IDLE;
			String videoId = ((media == null) ? null : media.content.embedId);
			if (!TextUtils.isEmpty(videoId)) {
				if (autoPlay) {
					youTubePlayer.loadVideo(videoId);
				} else {
					youTubePlayer.cueVideo(videoId);
				}
			}
			videoView.setPlayerSize(16, 9);

		} else if ((playbackState == PlaybackState.PLAYING) || (playbackState == PlaybackState.BUFFERING)) {
			youTubePlayer.play();
		}
	}

	/**
	 * Hides the frame. If the user can resolve the error, the library's error dialog is shown
	 * while the activity is alive; any other error is reported as a non-fallback error to feedback
	 * and to the VideoView.
	 */
	@Override
	public final void onInitializationFailure(YouTubePlayer.Provider provider, @NonNull YouTubeInitializationResult errorReason) {
		Logger.warn(logTag, "YouTube player initialization failed: " + errorReason);
		initializing = false;
		frame.setVisibility(View.GONE);

		if (errorReason.isUserRecoverableError()) {
			if (Utils.isActivityAlive(activity)) {
				errorReason.getErrorDialog(activity, 0).show();
			}
		} else {
			reportError(false);
			videoView.onPlayerError(this, "Unable to initialize YouTube video player.", false);
		}
	}

	@Override
	public final void onFullscreen(boolean fullscreen) {
		if (exitingFullscreen) {
			YouTubePlayer youTubePlayer = player;
			player = null;
			youTubePlayer.release();
			exitingFullscreen = false;
		} else {
			videoView.onPlayerFullscreenChanged(this, fullscreen);
		}
	}

	/**
	 * Seeks to the start and plays. With no player, the zero seek leaves pendingSeekMillis at 0
	 * and play starts an initialization.
	 */
	@Override
	public final void restart() {
		seekTo(0);
		play();
	}

	/**
	 * With no player the position is stored for onLoaded, but onLoaded only acts on values above
	 * 0. The long is narrowed to int, which holds positions up to Integer.MAX_VALUE ms, about 24.8
	 * days.
	 */
	@Override
	public final void seekTo(long millis) {
		if (player != null) {
			player.seekToMillis((int)millis);
		} else {
			pendingSeekMillis = (int)millis;
		}
	}

	/**
	 * Marks autoplay so a player still being initialized loads the media rather than cueing it;
	 * nothing happens while hidden.
	 */
	@Override
	public final void play() {
		if (!hidden) {
			autoPlay = true;
			if (player == null) {
				if (hasFrame() && !initializing) {
					initPlayer();
				}
			} else {
				player.play();
			}
		}
	}

	@Override
	public final void onAdStarted() {
		AnalyticsTracker.sendEvent("YouTubeApi", "ad_started");
	}

	/**
	 * Sends a pause if playback was active and resets overlays, then reports the error.
	 * NETWORK_ERROR sets useFallback and every other reason clears it. In debug builds, the three
	 * visibility-related reasons are also logged with the content id.
	 */
	@Override
	public final void onError(@NonNull YouTubePlayer.ErrorReason errorReason) {
		onPaused();
		videoView.overlays.reset();

		if (Logger.debug && ((errorReason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY)
				|| (errorReason == YouTubePlayer.ErrorReason.PLAYER_VIEW_NOT_VISIBLE)
				|| (errorReason == YouTubePlayer.ErrorReason.PLAYER_VIEW_TOO_SMALL))) {
			Logger.error(logTag, "Native YouTube playback paused as player is not 100% visible (Content ID: " + ((media == null) ? "0" : media.getContentId()) + ")");
		}

		reportError(errorReason == YouTubePlayer.ErrorReason.NETWORK_ERROR);
		videoView.onPlayerError(this, "Playback error: " + errorReason.name(), false);
	}

	/**
	 * Applies a position saved by detachPlayer or seekTo. For example, detaching at 42000 ms
	 * leaves pendingSeekMillis at 42000, so when the next video loads it seeks there, zeroes the
	 * field and plays; a saved 0 does nothing.
	 */
	@Override
	public final void onLoaded(String videoId) {
		if (pendingSeekMillis > 0) {
			seekTo(pendingSeekMillis);
			pendingSeekMillis = 0;
			play();
		}
	}

	@Override
	public final void onLoading() {
		videoView.overlays.reset();
	}

	/**
	 * Reports completion once per ENDED state and releases the player, so a later play or
	 * loadMedia creates a new one through initPlayer.
	 */
	@Override
	public final void onVideoEnded() {
		if (playbackState != PlaybackState.ENDED) {
			playbackState = PlaybackState.ENDED;
			hasStarted = false;
			videoView.onPlayerCompleted(this);
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	/**
	 * Playback that has already begun goes through onPlaying; otherwise the state becomes
	 * BUFFERING, so a later pause or PLAYING event is handled.
	 */
	@Override
	public final void onVideoStarted() {
		if (isPlaying()) {
			onPlaying();
		} else {
			videoView.overlays.reset();
			playbackState = PlaybackState.BUFFERING;
		}
	}

	@Override
	public final void onBuffering(boolean started) {}

	/**
	 * Only a drop from PLAYING or BUFFERING notifies the VideoView, so repeated pause or stop
	 * events produce one report.
	 */
	@Override
	public final void onPaused() {
		if ((playbackState == PlaybackState.PLAYING) || (playbackState == PlaybackState.BUFFERING)) {
			playbackState = PlaybackState.PAUSED;
			videoView.onPlayerPaused(this);
		}
	}

	/**
	 * The first PLAYING after a media load reports a start with the content id, or 0 without
	 * media; later ones report a resume.
	 */
	@Override
	public final void onPlaying() {
		if (playbackState != PlaybackState.PLAYING) {
			if (!hasStarted) {
				hasStarted = true;
				videoView.onPlayerStarted(this, ((media == null) ? 0 : media.getContentId()));
			} else {
				videoView.onPlayerResumed(this);
			}
			playbackState = PlaybackState.PLAYING;
		}
	}

	@Override
	public final void onSeekTo(int newPositionMillis) {}

	@Override
	public final void onStopped() {
		onPaused();
	}

	/**
	 * Records whether the error allows a fallback, then files automated feedback with the content
	 * id and URL. While the state stays ERROR, repeated errors skip the feedback; a fresh player
	 * initialization resets the state to IDLE.
	 */
	private void reportError(boolean isFallback) {
		useFallback = isFallback;
		if (playbackState != PlaybackState.ERROR) {
			playbackState = PlaybackState.ERROR;
			Resources res = BaseApplication.getAppResources();
			ZendeskFeedback.submitAutomatedFeedback(res.getString(R.string.zendesk_youtube_error_subject),
					res.getString(R.string.zendesk_youtube_error_body,
							((media == null) ? 0 : media.getContentId()),
							((media == null) ? null : media.getContentUrl())));
		}
	}

	/**
	 * Tests whether a vertical screen coordinate falls in a band around the bottom of the frame,
	 * from controlsHeight plus swipeGap above the bottom to swipeGap below it. With bottom 1000,
	 * controlsHeight 120 and swipeGap 40, y from 840 to 1040 returns true.
	 */
	@Override
	public final boolean setPlaybackSpeed(float y) {
		if (frame != null) {
			Rect rect = new Rect();
			frame.getGlobalVisibleRect(rect);
			return ((y >= rect.bottom - controlsHeight - swipeGap) && (y <= rect.bottom + swipeGap));
		}
		return false;
	}

	/**
	 * Fragment hosting the player; initPlayer creates it through newInstance and places it in
	 * youtube_frame.
	 */
	public static final class YouTubeFragment extends YouTubePlayerFragment {
		public static YouTubeFragment newInstance() {
			return new YouTubeFragment();
		}

		@Override
		public final void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Keep the player's child views from saving their own state
			View view = getView();
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)view;
				for (int i = 0; i < group.getChildCount(); i++) {
					group.getChildAt(i).setSaveFromParentEnabled(false);
				}
			}
		}
	}
}
