/*
 * Decides whether video can play at all, and whether a content item has to go through the YouTube
 * player. Three static flags fill lazily and cache their results: the YouTube API service check,
 * the Google Play check, and the two combined. init refreshes all three, while the other getters
 * fill a flag once under the class lock and then reuse it. needsYouTubePlayer looks only at the
 * item, and isPlayable joins that result with the cached video flag.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.pagebuilder.Content;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class PlaybackSupport {
	private static Boolean defaultSupported;
	private static Boolean youTubeApiAvailable;
	private static Boolean videoSupported;

	public static synchronized void init(Context context) {
		// Both checks bypass their caches here, so init also refreshes youTubeApiAvailable and
		// defaultSupported. Because of the |=, video counts as supported when either check passes,
		// and the device check still runs when the API check has already passed.
		videoSupported = checkYouTubeApi(context, true);
		videoSupported |= checkDevice(true);
	}

	public static boolean isVideoSupported(Context context) {
		if (videoSupported == null) {
			synchronized (PlaybackSupport.class) {
				if (videoSupported == null) {
					init(context);
				}
			}
		}

		return videoSupported;
	}

	public static boolean isYouTubeAvailable(Context context) {
		return checkYouTubeApi(context, false);
	}

	public static boolean checkYouTubeApi(Context context, boolean ignoreCached) {
		// With true the service is queried on every call; with false it is queried once and the
		// stored result is returned from then on.
		if (ignoreCached || youTubeApiAvailable == null) {
			synchronized (PlaybackSupport.class) {
				if (ignoreCached || youTubeApiAvailable == null) {
					YouTubeInitializationResult result =
							YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
					if (result == YouTubeInitializationResult.SUCCESS) {
						youTubeApiAvailable = true;
						AnalyticsTracker.sendEvent("YouTubeApi", "verified");
					} else {
						youTubeApiAvailable = false;
						Logger.error(PlaybackSupport.class, "YouTube API error: " + result);
					}
				}
			}
		}

		return youTubeApiAvailable;
	}

	public static boolean isAvailable() {
		return checkDevice(false);
	}

	private static boolean checkDevice(boolean ignoreCached) {
		if (ignoreCached || defaultSupported == null) {
			synchronized (PlaybackSupport.class) {
				if (ignoreCached || defaultSupported == null) {
					defaultSupported = Utils.isGooglePlayInstalled();
				}
			}
		}

		return defaultSupported;
	}

	/**
	 * Determines whether given item must be played through YouTube Player.
	 * @return true if item is a YouTube video without a direct MP4 or HLS stream
	 */
	public static boolean needsYouTubePlayer(@NonNull Content item) {
		if (item.embedSource == Content.EmbedSource.YOU_TUBE && !Utils.isBlankOrNull(item.embedId)) {
			String streamUrl = item.getStreamUrl();
			// The URL is lowercased with Locale.US, so an upper-case extension also matches. It
			// counts as a direct stream only if it starts with http, has at least eleven
			// characters other than '?' before a .mp4 or .m3u8 ending, and has nothing after that
			// but an optional query string.
			return Utils.isBlankOrNull(streamUrl) ||
					!Pattern.matches("http[^?]{11,}\\.m(?:p4|3u8)(?:\\?.*)?", streamUrl.toLowerCase(Locale.US));
		}
		return false;
	}

	/**
	 * A list item plays on tap when it needs the YouTube player and video is supported, the same
	 * test the video row applies before passing its thumbnail tap on.
	 */
	public static boolean isPlayable(@NonNull Content item) {
		return needsYouTubePlayer(item) && isVideoSupported(BaseApplication.getInstance());
	}
}
