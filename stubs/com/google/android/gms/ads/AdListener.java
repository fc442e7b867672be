// Stand-in for the Google Mobile Ads 11.x AdListener (Play services of that era are not served):
// the two load callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
