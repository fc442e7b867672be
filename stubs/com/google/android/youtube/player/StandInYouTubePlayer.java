// Stand-in for the YouTube Android Player API (a jar not served by any registry): the player the
// fragment gives out. It streams nothing: it keeps the video id, a plain 30 s duration once the
// video is loaded, the position (which follows the clock while playing) and the play state, and
// tells its listeners on the main Looper. Every call after release() throws IllegalStateException.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Simulates a player that streams and draws nothing: loadVideo and cueVideo post onLoading then
 * onLoaded on the main Looper, playback only moves a clock-based position, and a delayed end check
 * sends onVideoEnded. Every loaded video gets the fixed 30 s VIDEO_DURATION_MILLIS, unlike the
 * YouTube player, which reports each video's own length.
 */
final class StandInYouTubePlayer implements YouTubePlayer {
	/** The duration of every video. */
	static final int VIDEO_DURATION_MILLIS = 30000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnFullscreenListener fullscreenListener;
	private PlaybackEventListener playbackEventListener;
	private PlayerStateChangeListener stateChangeListener;
	private boolean fullscreen;
	private boolean released;

	private String videoId;
	private int loadGeneration;
	private boolean loaded;
	private boolean playWhenLoaded;
	private boolean playing;
	private boolean started;
	private boolean ended;
	private int durationMillis;
	/** Position at positionClockMillis; it moves on from there only while playing. */
	private int positionMillis;
	private long positionClockMillis;

	private final Runnable endCheck = new Runnable() {
		@Override
		public void run() {
			if (!released && playing && getPosition() >= durationMillis) {
				positionMillis = durationMillis;
				playing = false;
				ended = true;
				PlayerStateChangeListener listener = stateChangeListener;
				if (listener != null) {
					listener.onVideoEnded();
				}
			} else {
				scheduleEndCheck();
			}
		}
	};

	@Override
	public void loadVideo(String videoId) {
		load(videoId, true);
	}

	@Override
	public void cueVideo(String videoId) {
		load(videoId, false);
	}

	private void load(final String id, boolean play) {
		checkReleased();
		syncPosition();
		final int generation = ++loadGeneration;
		videoId = id;
		loaded = false;
		playWhenLoaded = play;
		playing = false;
		started = false;
		ended = false;
		durationMillis = 0;
		positionMillis = 0;
		handler.removeCallbacks(endCheck);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released || generation != loadGeneration) {
					return;
				}
				PlayerStateChangeListener listener = stateChangeListener;
				if (listener != null) {
					listener.onLoading();
				}
				if (TextUtils.isEmpty(id)) {
					playWhenLoaded = false;
					if (stateChangeListener != null) {
						stateChangeListener.onError(ErrorReason.NOT_PLAYABLE);
					}
					return;
				}
				loaded = true;
				durationMillis = VIDEO_DURATION_MILLIS;
				positionMillis = Math.min(positionMillis, durationMillis);
				if (stateChangeListener != null) {
					stateChangeListener.onLoaded(id);
				}
				if (playWhenLoaded && !released && generation == loadGeneration) {
					startPlaying();
				}
			}
		});
	}

	@Override
	public void play() {
		checkReleased();
		if (videoId == null) {
			return;
		}
		if (!loaded) {
			playWhenLoaded = true;
			return;
		}
		startPlaying();
	}

	private void startPlaying() {
		if (playing) {
			return;
		}
		if (ended) {
			ended = false;
			positionMillis = 0;
		}
		syncPosition();
		playing = true;
		final boolean first = !started;
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				if (playbackEventListener != null) {
					playbackEventListener.onPlaying();
				}
				if (first && stateChangeListener != null) {
					stateChangeListener.onVideoStarted();
				}
			}
		});
		scheduleEndCheck();
	}

	@Override
	public void pause() {
		checkReleased();
		playWhenLoaded = false;
		if (playing) {
			syncPosition();
			playing = false;
			handler.removeCallbacks(endCheck);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!released && playbackEventListener != null) {
						playbackEventListener.onPaused();
					}
				}
			});
		}
	}

	@Override
	public boolean isPlaying() {
		checkReleased();
		return playing;
	}

	@Override
	public void seekToMillis(int millis) {
		checkReleased();
		syncPosition();
		int target = Math.max(0, millis);
		if (loaded) {
			target = Math.min(target, durationMillis);
			if (ended && target < durationMillis) {
				ended = false;
			}
		}
		positionMillis = target;
		final int position = target;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released && playbackEventListener != null) {
					playbackEventListener.onSeekTo(position);
				}
			}
		});
		scheduleEndCheck();
	}

	@Override
	public int getCurrentTimeMillis() {
		checkReleased();
		return getPosition();
	}

	@Override
	public int getDurationMillis() {
		checkReleased();
		return durationMillis;
	}

	@Override
	public void setFullscreen(final boolean fullscreen) {
		checkReleased();
		if (this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!released && fullscreenListener != null) {
						fullscreenListener.onFullscreen(fullscreen);
					}
				}
			});
		}
	}

	@Override
	public void setShowFullscreenButton(boolean show) {
		// The argument is ignored and no button exists here, unlike the YouTube player, which
		// shows or hides its fullscreen button.
		checkReleased();
	}

	@Override
	public void setFullscreenControlFlags(int flags) {
		// The flags are ignored here, unlike the YouTube player, which uses them to decide how
		// fullscreen changes are handled.
		checkReleased();
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		checkReleased();
		fullscreenListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		checkReleased();
		playbackEventListener = listener;
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		checkReleased();
		stateChangeListener = listener;
	}

	@Override
	public void release() {
		if (!released) {
			released = true;
			playing = false;
			handler.removeCallbacksAndMessages(null);
			fullscreenListener = null;
			playbackEventListener = null;
			stateChangeListener = null;
		}
	}

	boolean isReleased() {
		return released;
	}

	// internal

	private void checkReleased() {
		if (released) {
			throw new IllegalStateException("This YouTubePlayer has been released");
		}
	}

	private int getPosition() {
		if (playing) {
			long position = positionMillis + SystemClock.elapsedRealtime() - positionClockMillis;
			return (int) Math.min(position, durationMillis);
		}
		return positionMillis;
	}

	private void syncPosition() {
		positionMillis = getPosition();
		positionClockMillis = SystemClock.elapsedRealtime();
	}

	private void scheduleEndCheck() {
		handler.removeCallbacks(endCheck);
		if (!released && playing && loaded) {
			handler.postDelayed(endCheck, Math.max(0, durationMillis - getPosition()));
		}
	}
}
