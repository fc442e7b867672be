// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the receiver of the
// stand-in Cast device. It runs one receiver application at a time and plays the media loaded onto
// it without fetching it: the duration is a plain 30 s (live media has no duration and never
// ends), and the position follows the clock while playing until the media ends (idle, finished).
// Media requests answer with a status code; every change reaches the attached RemoteMediaPlayers
// on the main Looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

final class StandInReceiver {
	/**
	 * Every media that is not live gets this fixed 30 s duration, since nothing is fetched,
	 * whereas a real Cast receiver reports the duration of the actual stream.
	 */
	private static final long DEFAULT_DURATION_MS = 30000L;
	private static final int STATUS_SUCCESS = 0;
	/** The request does not fit the media state (no media, or it is idle). */
	private static final int STATUS_INVALID_REQUEST = 2001;
	/** No receiver application runs. */
	private static final int STATUS_APPLICATION_NOT_RUNNING = 2005;
	private static final int RESUME_STATE_PLAY = 1;
	private static final int RESUME_STATE_PAUSE = 2;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<RemoteMediaPlayer> players = Collections.newSetFromMap(new WeakHashMap<RemoteMediaPlayer, Boolean>());

	private String applicationId;
	private Cast.Listener sessionListener;
	private double volume = 1.0;

	private MediaInfo mediaInfo;
	private int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private int idleReason = MediaStatus.IDLE_REASON_NONE;
	private long durationMs;
	/** Position at positionClockMs; it moves on from there only while playing. */
	private long positionMs;
	private long positionClockMs;

	private final Runnable endCheck = new Runnable() {
		@Override
		public void run() {
			synchronized (StandInReceiver.this) {
				if (playerState != MediaStatus.PLAYER_STATE_PLAYING || durationMs < 0) {
					return;
				}
				if (getStreamPosition() < durationMs) {
					scheduleEndCheck();
					return;
				}
				positionMs = durationMs;
				positionClockMs = SystemClock.elapsedRealtime();
				playerState = MediaStatus.PLAYER_STATE_IDLE;
				idleReason = MediaStatus.IDLE_REASON_FINISHED;
			}
			notifyPlayers(false);
		}
	};

	synchronized void addPlayer(RemoteMediaPlayer player) {
		players.add(player);
	}

	synchronized void removePlayer(RemoteMediaPlayer player) {
		players.remove(player);
	}

	/** Starts the application, replacing a running one. */
	void launch(String applicationId, Cast.Listener listener) {
		Cast.Listener replaced;
		boolean unloaded;
		synchronized (this) {
			replaced = sessionListener;
			unloaded = mediaInfo != null;
			unloadMedia();
			this.applicationId = applicationId;
			sessionListener = listener;
		}
		if (unloaded) {
			notifyPlayers(true);
		}
		if (replaced != null && replaced != listener) {
			tellDisconnected(replaced);
		}
	}

	void stop() {
		Cast.Listener listener;
		synchronized (this) {
			if (applicationId == null) {
				return;
			}
			listener = sessionListener;
			applicationId = null;
			sessionListener = null;
			unloadMedia();
		}
		notifyPlayers(true);
		if (listener != null) {
			tellDisconnected(listener);
		}
	}

	synchronized double getVolume() {
		return volume;
	}

	void setVolume(double level) {
		final Cast.Listener listener;
		synchronized (this) {
			double clamped = Math.max(0.0, Math.min(1.0, level));
			if (clamped == volume) {
				return;
			}
			volume = clamped;
			listener = sessionListener;
		}
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onVolumeChanged();
				}
			});
		}
	}

	/**
	 * The media is never fetched, so any content loads with success while an application runs; a
	 * real receiver can fail the load when the media cannot be played.
	 */
	int load(MediaInfo info, boolean autoplay, long position) {
		synchronized (this) {
			if (applicationId == null) {
				return STATUS_APPLICATION_NOT_RUNNING;
			}
			if (info == null) {
				return STATUS_INVALID_REQUEST;
			}
			// Live media (or a load at Long.MAX_VALUE, the live edge) has no duration.
			boolean live = info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE || position == Long.MAX_VALUE;
			mediaInfo = info;
			if (live) {
				durationMs = MediaInfo.UNKNOWN_DURATION;
				positionMs = 0;
			} else {
				durationMs = DEFAULT_DURATION_MS;
				positionMs = Math.max(0, Math.min(position, durationMs));
			}
			positionClockMs = SystemClock.elapsedRealtime();
			playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
			idleReason = MediaStatus.IDLE_REASON_NONE;
			scheduleEndCheck();
		}
		notifyPlayers(true);
		return STATUS_SUCCESS;
	}

	int play() {
		synchronized (this) {
			int check = checkMedia();
			if (check != STATUS_SUCCESS) {
				return check;
			}
			setPlaying(true);
		}
		notifyPlayers(false);
		return STATUS_SUCCESS;
	}

	int pause() {
		synchronized (this) {
			int check = checkMedia();
			if (check != STATUS_SUCCESS) {
				return check;
			}
			setPlaying(false);
		}
		notifyPlayers(false);
		return STATUS_SUCCESS;
	}

	int seek(long position, int resumeState) {
		synchronized (this) {
			int check = checkMedia();
			if (check != STATUS_SUCCESS) {
				return check;
			}
			positionMs = Math.max(0, durationMs < 0 ? position : Math.min(position, durationMs));
			positionClockMs = SystemClock.elapsedRealtime();
			if (resumeState == RESUME_STATE_PLAY) {
				playerState = MediaStatus.PLAYER_STATE_PLAYING;
			} else if (resumeState == RESUME_STATE_PAUSE) {
				playerState = MediaStatus.PLAYER_STATE_PAUSED;
			}
			scheduleEndCheck();
		}
		notifyPlayers(false);
		return STATUS_SUCCESS;
	}

	int requestStatus(final RemoteMediaPlayer player) {
		synchronized (this) {
			if (applicationId == null) {
				return STATUS_APPLICATION_NOT_RUNNING;
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				player.dispatchStatusUpdated();
				player.dispatchMetadataUpdated();
			}
		});
		return STATUS_SUCCESS;
	}

	synchronized MediaStatus getMediaStatus() {
		if (mediaInfo == null) {
			return null;
		}
		return new MediaStatus(playerState, idleReason);
	}

	synchronized MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	synchronized long getStreamDuration() {
		return mediaInfo == null ? 0 : durationMs;
	}

	synchronized long getStreamPosition() {
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
			long position = positionMs + SystemClock.elapsedRealtime() - positionClockMs;
			return durationMs < 0 ? position : Math.min(position, durationMs);
		}
		return positionMs;
	}

	// internal, called with the lock held

	private int checkMedia() {
		if (applicationId == null) {
			return STATUS_APPLICATION_NOT_RUNNING;
		}
		if (mediaInfo == null || playerState == MediaStatus.PLAYER_STATE_IDLE) {
			return STATUS_INVALID_REQUEST;
		}
		return STATUS_SUCCESS;
	}

	private void setPlaying(boolean playing) {
		positionMs = getStreamPosition();
		positionClockMs = SystemClock.elapsedRealtime();
		playerState = playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
		scheduleEndCheck();
	}

	private void unloadMedia() {
		mediaInfo = null;
		playerState = MediaStatus.PLAYER_STATE_IDLE;
		idleReason = MediaStatus.IDLE_REASON_NONE;
		positionMs = 0;
		durationMs = 0;
		handler.removeCallbacks(endCheck);
	}

	private void scheduleEndCheck() {
		handler.removeCallbacks(endCheck);
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING && durationMs >= 0) {
			handler.postDelayed(endCheck, Math.max(0, durationMs - getStreamPosition()));
		}
	}

	// notifications, on the main Looper

	private void notifyPlayers(final boolean metadataChanged) {
		final List<RemoteMediaPlayer> targets;
		synchronized (this) {
			targets = new ArrayList<>(players);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (RemoteMediaPlayer player : targets) {
					if (metadataChanged) {
						player.dispatchMetadataUpdated();
					}
					player.dispatchStatusUpdated();
				}
			}
		});
	}

	private void tellDisconnected(final Cast.Listener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onApplicationDisconnected(STATUS_SUCCESS);
			}
		});
	}
}
