// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the event that carries an AdError.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
	interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}

	AdError getError();
}
