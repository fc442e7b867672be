// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the ad player the app gives the SDK; the SDK loads and plays each ad through it and hears its
// playback through the callbacks.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
	/** Playback of the ad, told by the player to the SDK. */
	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onEnded();

		void onError();
	}

	VideoProgressUpdate getAdProgress();

	void loadAd(String url);

	void playAd();

	void stopAd();

	void pauseAd();

	void resumeAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);
}
