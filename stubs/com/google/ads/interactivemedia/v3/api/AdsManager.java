// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): runs the ad break of one answered request.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
	void addAdEventListener(AdEvent.AdEventListener listener);

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	/** Loads the ad into the container's player; LOADED follows. */
	void init();

	/** Plays the loaded ad. */
	void start();

	void destroy();
}
