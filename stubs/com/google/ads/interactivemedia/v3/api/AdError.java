// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): an error of an ad request or of ad playback.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {
	AdError(String message) {
		super(message);
	}
}
