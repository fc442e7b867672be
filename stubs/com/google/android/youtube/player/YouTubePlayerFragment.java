// Stand-in for the YouTube Android Player API (a jar not served by any registry): the player
// fragment (a framework Fragment). initialize() runs once the fragment is started: it checks the
// YouTube API service like YouTubeApiServiceUtil and answers the listener with the failure, or
// with its StandInYouTubePlayer (a new one unless it still has an unreleased one; never a
// restored one). The fragment releases its player when it is destroyed.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private YouTubePlayer.OnInitializedListener pendingListener;
	private StandInYouTubePlayer player;

	public YouTubePlayerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The player view: a frame holding the (blank) video surface.
		FrameLayout playerView = new FrameLayout(inflater.getContext());
		playerView.addView(new View(inflater.getContext()), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return playerView;
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		if (TextUtils.isEmpty(developerKey)) {
			throw new IllegalArgumentException("Developer key cannot be null or empty");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		pendingListener = listener;
		if (getActivity() != null && getView() != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					initializePending();
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		initializePending();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		pendingListener = null;
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private void initializePending() {
		YouTubePlayer.OnInitializedListener listener = pendingListener;
		Context context = getActivity();
		if (listener == null || context == null) {
			return;
		}
		pendingListener = null;
		YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
		if (result != YouTubeInitializationResult.SUCCESS) {
			listener.onInitializationFailure(this, result);
			return;
		}
		// A fragment initialized again gives out its player again while that is not released.
		if (player == null || player.isReleased()) {
			player = new StandInYouTubePlayer();
		}
		listener.onInitializationSuccess(this, player, false);
	}
}
