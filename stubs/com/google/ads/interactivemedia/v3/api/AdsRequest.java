// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): an ad request: the display container and the ad response (VAST) the app fetched itself.
package com.google.ads.interactivemedia.v3.api;

public interface AdsRequest {
	void setAdDisplayContainer(AdDisplayContainer container);

	void setAdsResponse(String response);
}
