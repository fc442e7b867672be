// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the receiver's media status as last reported to a RemoteMediaPlayer.
package com.google.android.gms.cast;

public final class MediaStatus {
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_ERROR = 4;

	private final int playerState;
	private final int idleReason;

	MediaStatus(int playerState, int idleReason) {
		this.playerState = playerState;
		this.idleReason = idleReason;
	}

	public int getPlayerState() {
		return playerState;
	}

	public int getIdleReason() {
		return idleReason;
	}
}
