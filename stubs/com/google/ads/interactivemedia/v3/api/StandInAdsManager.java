// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the ads
// manager of one answered request, with one short ad served on this machine. init() loads it into
// the display container's VideoAdPlayer and sends LOADED; start() sends CONTENT_PAUSE_REQUESTED and
// plays it. The player's callbacks drive the rest: the first onPlay sends STARTED, onEnded sends
// COMPLETED, ALL_ADS_COMPLETED and CONTENT_RESUME_REQUESTED, onError sends an error event. Events
// arrive on the main Looper.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

final class StandInAdsManager implements AdsManager, VideoAdPlayer.VideoAdPlayerCallback {
	/** The media of the one ad. */
	static final String AD_MEDIA_URL = "http://127.0.0.1:8089/ad.mp4";

	private final Handler handler;
	private final ImaSdkFactory.DisplayContainer container;
	private final Ad ad;
	private final CopyOnWriteArrayList<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
	private VideoAdPlayer player;
	private boolean loaded;
	private boolean started;
	private boolean playing;
	private boolean finished;
	private boolean destroyed;

	StandInAdsManager(Handler handler, ImaSdkFactory.DisplayContainer container, final String adId) {
		this.handler = handler;
		this.container = container;
		this.ad = new Ad() {
			@Override
			public String getAdId() {
				return adId;
			}
		};
	}

	@Override
	public void addAdEventListener(AdEvent.AdEventListener listener) {
		eventListeners.addIfAbsent(listener);
	}

	@Override
	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.addIfAbsent(listener);
	}

	@Override
	public void init() {
		if (destroyed || loaded) {
			return;
		}
		player = container == null ? null : container.player;
		if (player == null) {
			finished = true;
			sendError("No VideoAdPlayer in the ad display container");
			return;
		}
		loaded = true;
		player.addCallback(this);
		player.loadAd(AD_MEDIA_URL);
		send(AdEvent.AdEventType.LOADED);
	}

	@Override
	public void start() {
		if (destroyed || !loaded || started) {
			return;
		}
		started = true;
		send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					player.playAd();
				}
			}
		});
	}

	@Override
	public void destroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		if (player != null) {
			player.removeCallback(this);
			if (started && !finished) {
				player.stopAd();
			}
		}
		eventListeners.clear();
		errorListeners.clear();
	}

	// VideoAdPlayerCallback: the player may call these on any thread, so they are handled on the
	// main Looper.

	@Override
	public void onPlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && started && !finished && !playing) {
					playing = true;
					send(AdEvent.AdEventType.STARTED);
				}
			}
		});
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onEnded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && started && !finished) {
					finished = true;
					send(AdEvent.AdEventType.COMPLETED);
					send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
					send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
				}
			}
		});
	}

	@Override
	public void onError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && !finished) {
					finished = true;
					sendError("Ad playback failed: " + AD_MEDIA_URL);
				}
			}
		});
	}

	private void send(final AdEvent.AdEventType type) {
		final AdEvent event = new AdEvent() {
			@Override
			public AdEventType getType() {
				return type;
			}

			@Override
			public Ad getAd() {
				// Events about the whole break carry no ad.
				return (type == AdEventType.ALL_ADS_COMPLETED || type == AdEventType.CONTENT_PAUSE_REQUESTED
						|| type == AdEventType.CONTENT_RESUME_REQUESTED) ? null : ad;
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					for (AdEvent.AdEventListener listener : eventListeners) {
						listener.onAdEvent(event);
					}
				}
			}
		});
	}

	private void sendError(String message) {
		final AdError error = new AdError(message);
		final AdErrorEvent event = new AdErrorEvent() {
			@Override
			public AdError getError() {
				return error;
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					for (AdErrorEvent.AdErrorListener listener : errorListeners) {
						listener.onAdError(event);
					}
				}
			}
		});
	}
}
