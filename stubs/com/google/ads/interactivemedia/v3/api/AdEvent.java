// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): an event of an ad break.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
	interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	enum AdEventType {
		LOADED,
		CONTENT_PAUSE_REQUESTED,
		STARTED,
		SKIPPED,
		COMPLETED,
		ALL_ADS_COMPLETED,
		CONTENT_RESUME_REQUESTED
	}

	AdEventType getType();

	/** The ad the event is about, or null. */
	Ad getAd();
}
