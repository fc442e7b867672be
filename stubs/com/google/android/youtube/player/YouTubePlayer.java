// Stand-in for the YouTube Android Player API (a jar not served by any registry): the player of one YouTube video, with its listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	/** The app, not the player, lays the player out in fullscreen. */
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

	/** Gives out players (the player fragment). */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum ErrorReason {
		UNAUTHORIZED_OVERLAY,
		PLAYER_VIEW_TOO_SMALL,
		PLAYER_VIEW_NOT_VISIBLE,
		NETWORK_ERROR,
		NOT_PLAYABLE
	}

	/** Loads the video and plays it. */
	void loadVideo(String videoId);

	/** Loads the video without playing it. */
	void cueVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	void seekToMillis(int millis);

	int getCurrentTimeMillis();

	int getDurationMillis();

	void setFullscreen(boolean fullscreen);

	void setShowFullscreenButton(boolean show);

	void setFullscreenControlFlags(int flags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	/** Calls after release throw IllegalStateException. */
	void release();
}
