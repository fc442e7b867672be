// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): one ad of an ad response.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
	String getAdId();
}
