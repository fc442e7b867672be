// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the media channel of a
// sender. Each request goes to the StandInReceiver of the client's device, which answers at once
// (the result reaches its callback on the main Looper) and from then on reports its status and
// metadata changes to this player's listeners on the main Looper.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer {
	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	/** The result of a media channel request. */
	public interface MediaChannelResult extends Result {
	}

	private volatile StandInReceiver receiver;
	private volatile OnStatusUpdatedListener statusListener;
	private volatile OnMetadataUpdatedListener metadataListener;

	public RemoteMediaPlayer() {
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		statusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		metadataListener = listener;
	}

	/** Loads the media and starts it at the position (ms) if autoplay, or leaves it paused there. */
	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
			long playPosition) {
		return answer(attach(client).load(mediaInfo, autoplay, playPosition));
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		return answer(attach(client).play());
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
		return answer(attach(client).pause());
	}

	/** resumeState: 0 keeps playing or paused as it is, 1 plays, 2 pauses. */
	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
		return answer(attach(client).seek(position, resumeState));
	}

	/** Asks the receiver for its status, which then reaches the listeners. */
	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
		return answer(attach(client).requestStatus(this));
	}

	/** The last status, or null when the receiver has no media (or none was asked for). */
	public MediaStatus getMediaStatus() {
		StandInReceiver r = receiver;
		return r == null ? null : r.getMediaStatus();
	}

	public MediaInfo getMediaInfo() {
		StandInReceiver r = receiver;
		return r == null ? null : r.getMediaInfo();
	}

	/** In ms; MediaInfo.UNKNOWN_DURATION for live media, 0 without media. */
	public long getStreamDuration() {
		StandInReceiver r = receiver;
		return r == null ? 0 : r.getStreamDuration();
	}

	/** The position the receiver has reached by now, in ms. */
	public long getApproximateStreamPosition() {
		StandInReceiver r = receiver;
		return r == null ? 0 : r.getStreamPosition();
	}

	// called by the receiver on the main Looper

	final void dispatchStatusUpdated() {
		OnStatusUpdatedListener listener = statusListener;
		if (listener != null) {
			listener.onStatusUpdated();
		}
	}

	final void dispatchMetadataUpdated() {
		OnMetadataUpdatedListener listener = metadataListener;
		if (listener != null) {
			listener.onMetadataUpdated();
		}
	}

	private StandInReceiver attach(GoogleApiClient client) {
		StandInReceiver r = Cast.receiverOf(client);
		if (receiver != r) {
			if (receiver != null) {
				receiver.removePlayer(this);
			}
			receiver = r;
			r.addPlayer(this);
		}
		return r;
	}

	private static PendingResult<MediaChannelResult> answer(int statusCode) {
		final Status status = new Status(statusCode);
		return new AnsweredResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}
}
