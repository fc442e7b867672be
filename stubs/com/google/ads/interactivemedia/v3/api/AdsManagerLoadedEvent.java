// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the answer to an ad request that has an ad.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
	AdsManager getAdsManager();
}
