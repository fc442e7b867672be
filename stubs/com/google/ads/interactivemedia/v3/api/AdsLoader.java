// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): answers ad requests with an AdsManager, or with an error event when the ad response is empty.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
	interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdsLoadedListener(AdsLoadedListener listener);

	void requestAds(AdsRequest request);

	/** The content has ended. The stand-in's ad break has no ad after the content. */
	void contentComplete();
}
