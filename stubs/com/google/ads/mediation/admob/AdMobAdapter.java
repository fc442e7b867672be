// Stand-in for the AdMob mediation adapter class of Google Mobile Ads 11.x (not served): only its
// class is used, as the key of the network extras of a PublisherAdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
	private AdMobAdapter() {
	}
}
