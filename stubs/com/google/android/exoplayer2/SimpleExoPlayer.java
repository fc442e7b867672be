// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the player. It decodes
// nothing. prepare() asks the source for its duration (STATE_BUFFERING, then STATE_READY, or
// STATE_IDLE and onPlayerError when the source fails); while ready with play requested, the
// position follows the clock until it reaches the duration (STATE_ENDED). seekTo, stop and
// release act on that state. Listeners are told on the main Looper through a Handler.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each prepare or stop bumps a generation count, so a pending answer from an older prepare is
 * dropped. A single delayed check is rescheduled on every change of state, play request or seek,
 * and moves playback to STATE_ENDED once the clock-driven position reaches the duration.
 */
public final class SimpleExoPlayer implements ExoPlayer {
	private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
	private final TrackSelector trackSelector;
	private VideoRendererEventListener videoDebugListener;
	private SurfaceView surfaceView;

	private int generation;
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private boolean videoEnabled;
	private boolean released;
	private long durationMs = C.TIME_UNSET;
	/** Position at positionClockMs; the position moves on from it only while playing. */
	private long positionMs;
	private long positionClockMs;

	private final Runnable endCheck = new Runnable() {
		@Override
		public void run() {
			if (!released && isAdvancing() && getCurrentPosition() >= durationMs) {
				setPlaybackState(STATE_ENDED);
			} else {
				scheduleEndCheck();
			}
		}
	};

	/**
	 * The context and load control are ignored in this stub, unlike ExoPlayer, which builds its
	 * renderers from the context and buffers as the load control decides.
	 */
	SimpleExoPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl) {
		this.trackSelector = trackSelector;
	}

	public void addListener(EventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void setVideoSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	public void setVideoDebugListener(VideoRendererEventListener listener) {
		videoDebugListener = listener;
	}

	/**
	 * This stub has two renderers, video then audio, unlike ExoPlayer, whose SimpleExoPlayer also
	 * has text and metadata renderers.
	 */
	public int getRendererCount() {
		return RENDERER_TYPES.length;
	}

	public int getRendererType(int index) {
		return RENDERER_TYPES[index];
	}

	public void prepare(MediaSource mediaSource) {
		prepare(mediaSource, true, true);
	}

	public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
		if (released) {
			return;
		}
		syncPosition();
		disableVideo();
		final int preparation = ++generation;
		if (resetPosition) {
			positionMs = 0;
		}
		durationMs = C.TIME_UNSET;
		setPlaybackState(STATE_BUFFERING);
		notifyLoadingChanged(true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released && preparation == generation) {
					onSourcePrepared(mediaSource);
				}
			}
		});
	}

	private void onSourcePrepared(MediaSource mediaSource) {
		long duration;
		try {
			duration = mediaSource.prepareSource();
		} catch (IOException e) {
			notifyLoadingChanged(false);
			setPlaybackState(STATE_IDLE);
			final ExoPlaybackException error = ExoPlaybackException.createForSource(e);
			post(new Event() {
				@Override
				public void send(EventListener listener) {
					listener.onPlayerError(error);
				}
			});
			return;
		}
		durationMs = duration;
		if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
			positionMs = durationMs;
		}
		final Timeline timeline = new Timeline();
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				// The manifest is always null in this stub, unlike ExoPlayer, which passes the
				// manifest the source gives.
				listener.onTimelineChanged(timeline, null);
			}
		});
		// The stand-in sources tell no tracks, so every renderer gets an empty group array.
		TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[RENDERER_TYPES.length];
		for (int i = 0; i < rendererTrackGroups.length; i++) {
			rendererTrackGroups[i] = TrackGroupArray.EMPTY;
		}
		final TrackSelectionArray selections = trackSelector.selectTracks(rendererTrackGroups);
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				listener.onTracksChanged(TrackGroupArray.EMPTY, selections);
			}
		});
		// The video renderer is enabled when there is a surface to show the video on.
		if (surfaceView != null && videoDebugListener != null) {
			videoEnabled = true;
			final VideoRendererEventListener videoListener = videoDebugListener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!released) {
						videoListener.onVideoEnabled(new DecoderCounters());
					}
				}
			});
		}
		notifyLoadingChanged(false);
		setPlaybackState(durationMs != C.TIME_UNSET && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
	}

	public void setPlayWhenReady(final boolean playWhenReady) {
		if (released || this.playWhenReady == playWhenReady) {
			return;
		}
		syncPosition();
		this.playWhenReady = playWhenReady;
		final int state = playbackState;
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
		scheduleEndCheck();
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void seekTo(long positionMs) {
		if (released) {
			return;
		}
		syncPosition();
		long target = Math.max(0, positionMs);
		if (durationMs != C.TIME_UNSET) {
			target = Math.min(target, durationMs);
		}
		this.positionMs = target;
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				listener.onPositionDiscontinuity();
			}
		});
		if (durationMs != C.TIME_UNSET) {
			if (playbackState == STATE_ENDED && target < durationMs) {
				setPlaybackState(STATE_READY);
			} else if (playbackState == STATE_READY && target >= durationMs) {
				setPlaybackState(STATE_ENDED);
			}
		}
		scheduleEndCheck();
	}

	public long getCurrentPosition() {
		if (isAdvancing()) {
			long position = positionMs + SystemClock.elapsedRealtime() - positionClockMs;
			return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
		}
		return positionMs;
	}

	public long getDuration() {
		return durationMs;
	}

	/** Nothing is loaded, so a prepared source counts as fully buffered. */
	public int getBufferedPercentage() {
		if (durationMs == C.TIME_UNSET || durationMs <= 0) {
			return 0;
		}
		return (playbackState == STATE_READY || playbackState == STATE_ENDED) ? 100 : 0;
	}

	public int getPlaybackState() {
		return playbackState;
	}

	public void stop() {
		if (released) {
			return;
		}
		syncPosition();
		generation++;
		disableVideo();
		setPlaybackState(STATE_IDLE);
	}

	public void release() {
		if (released) {
			return;
		}
		syncPosition();
		disableVideo();
		released = true;
		generation++;
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
		videoDebugListener = null;
		surfaceView = null;
	}

	// internal

	private interface Event {
		void send(EventListener listener);
	}

	private void post(final Event event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					for (EventListener listener : listeners) {
						event.send(listener);
					}
				}
			}
		});
	}

	private void notifyLoadingChanged(final boolean loading) {
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				listener.onLoadingChanged(loading);
			}
		});
	}

	private void setPlaybackState(final int state) {
		if (playbackState == state) {
			return;
		}
		syncPosition();
		playbackState = state;
		final boolean play = playWhenReady;
		post(new Event() {
			@Override
			public void send(EventListener listener) {
				listener.onPlayerStateChanged(play, state);
			}
		});
		scheduleEndCheck();
	}

	private void disableVideo() {
		if (videoEnabled) {
			videoEnabled = false;
			final VideoRendererEventListener videoListener = videoDebugListener;
			if (videoListener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						videoListener.onVideoDisabled(new DecoderCounters());
					}
				});
			}
		}
	}

	private boolean isAdvancing() {
		return playbackState == STATE_READY && playWhenReady;
	}

	/** Moves the position to now, so a change of state starts from it. */
	private void syncPosition() {
		positionMs = getCurrentPosition();
		positionClockMs = SystemClock.elapsedRealtime();
	}

	private void scheduleEndCheck() {
		handler.removeCallbacks(endCheck);
		if (!released && isAdvancing() && durationMs != C.TIME_UNSET) {
			handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
		}
	}
}
