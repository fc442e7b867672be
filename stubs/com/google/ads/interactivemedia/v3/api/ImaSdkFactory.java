// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): makes the loader, requests and display containers.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Makes the loader, requests and display containers from one shared factory; setAdContainer
 * ignores its view in this stub, unlike IMA, which draws its ad UI in it.
 */
public final class ImaSdkFactory {
	private static ImaSdkFactory instance;

	private ImaSdkFactory() {
	}

	public static synchronized ImaSdkFactory getInstance() {
		if (instance == null) {
			instance = new ImaSdkFactory();
		}
		return instance;
	}

	public AdsLoader createAdsLoader(Context context) {
		return new StandInAdsLoader();
	}

	public AdsRequest createAdsRequest() {
		return new Request();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new DisplayContainer();
	}

	static final class Request implements AdsRequest {
		volatile DisplayContainer container;
		volatile String adsResponse;

		@Override
		public void setAdDisplayContainer(AdDisplayContainer container) {
			this.container = (DisplayContainer) container;
		}

		@Override
		public void setAdsResponse(String response) {
			adsResponse = response;
		}
	}

	static final class DisplayContainer implements AdDisplayContainer {
		volatile VideoAdPlayer player;

		@Override
		public void setPlayer(VideoAdPlayer player) {
			this.player = player;
		}

		@Override
		public void setAdContainer(ViewGroup container) {
		}
	}
}
