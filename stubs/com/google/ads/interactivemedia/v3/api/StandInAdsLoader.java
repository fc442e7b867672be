// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the ads
// loader behind ImaSdkFactory.createAdsLoader. A request whose ad response is empty (blank, or a
// VAST document without an <Ad> element) is answered with an error event; any other request gets
// an AdsManager for one ad, whose id is taken from the response's <Ad id="...">. Answers arrive on
// the main Looper.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInAdsLoader implements AdsLoader {
	private static final Pattern AD_ELEMENT = Pattern.compile("<Ad(\\s[^>]*)?>");
	private static final Pattern AD_ID = Pattern.compile("\\bid\\s*=\\s*[\"']([^\"']*)[\"']");

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

	StandInAdsLoader() {
	}

	@Override
	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.addIfAbsent(listener);
	}

	@Override
	public void addAdsLoadedListener(AdsLoadedListener listener) {
		loadedListeners.addIfAbsent(listener);
	}

	@Override
	public void requestAds(AdsRequest request) {
		final ImaSdkFactory.Request adsRequest = (ImaSdkFactory.Request) request;
		final String response = adsRequest.adsResponse;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Matcher ad = response == null ? null : AD_ELEMENT.matcher(response);
				if (ad == null || !ad.find()) {
					final AdError error = new AdError("The ad response is empty: no ad to play");
					AdErrorEvent event = new AdErrorEvent() {
						@Override
						public AdError getError() {
							return error;
						}
					};
					for (AdErrorEvent.AdErrorListener listener : errorListeners) {
						listener.onAdError(event);
					}
					return;
				}
				String adId = "";
				if (ad.group(1) != null) {
					Matcher id = AD_ID.matcher(ad.group(1));
					if (id.find()) {
						adId = id.group(1);
					}
				}
				final AdsManager manager = new StandInAdsManager(handler, adsRequest.container, adId);
				AdsManagerLoadedEvent event = new AdsManagerLoadedEvent() {
					@Override
					public AdsManager getAdsManager() {
						return manager;
					}
				};
				for (AdsLoadedListener listener : loadedListeners) {
					listener.onAdsManagerLoaded(event);
				}
			}
		});
	}

	@Override
	public void contentComplete() {
	}
}
