package com.sellalia.common.network.ads;

import android.content.SharedPreferences;

import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;

/**
 * This class handles the ad frequency for the 2 supported ad types (preroll and gallery ads)
 */
public class AdFrequencyLimiter {
	/**
	 * The counters live in preferences and survive restarts. The flags and prerollSuppression live
	 * only in memory.
	 */
	private static boolean suppressionEnabled = true;
	private static int prerollSuppression;
	
	private static boolean forcePrerollFlag;
	private static boolean forceGalleryAd;
	
	/**
	 * Increment the gallery pages seen counter
	 */
	public static int incrementGalleryPages() {
		SharedPreferences prefs = AppPreferences.prefs();
		int newValue = prefs.getInt("DfpGalleryPages", 0) + 1;
		prefs.edit().putInt("DfpGalleryPages", newValue).apply();
		return newValue;
	}
	
	/**
	 * Force the next gallery ad
	 */
	public static void forceNextGalleryAd() {
		forceGalleryAd = true;
	}
	
	/**
	 * Get the number of pages away until the next gallery ad is triggered
	 */
	public static int getGalleryPagesUntilAd() {
		int galleryPages = AppPreferences.prefs().getInt("DfpGalleryPages", 0);
		int threshold = AdIntervalManager.getGalleryInterval();
		int result = 0;
		if (threshold >= 0 && !forceGalleryAd) {
			result = Math.max(threshold - galleryPages, 0);
		}
		
		// With an interval of 20 and 15 pages seen, this returns 5. A forced ad returns 1, meaning
		// the ad comes on the next page.
		return forceGalleryAd ? result + 1 : result;
	}
	
	/**
	 * Check whether another gallery ad is due to be shown, and reset the forced ad flag
	 */
	public static boolean shouldShowGalleryAd(int pageNumber) {
		final int threshold = AdIntervalManager.getGalleryInterval();
		// With an interval of 20 this is true from page 15 on, and a negative interval disables
		// gallery ads unless one is forced. The forced flag is cleared on every call, whatever the result.
		boolean result = forceGalleryAd || (threshold >= 0 && pageNumber >= threshold - 5);
		forceGalleryAd = false;
		return result;
	}
	
	/**
	 * Reset the count for number of gallery pages seen.
	 */
	public static void resetGalleryPages() {
		AppPreferences.prefs().edit().putInt("DfpGalleryPages", 0).apply();
	}
	
	/**
	 * Reset the preroll view count and forced ad flag.
	 */
	public static void resetPrerollCount() {
		forcePrerollFlag = false;
		AppPreferences.prefs().edit().putInt("DfpPrerollVideos", 0).apply();
	}
	/**
	 * Increase the preroll view count.
	 */
	public static void incrementPrerollCount() {
		// Suppression counts down by one per preroll view and stops at zero.
		if (prerollSuppression > 0) {
			--prerollSuppression;
		}
		
		SharedPreferences prefs = AppPreferences.prefs();
		// The missing-key default of 1 matches shouldPlayPreroll, so the first increment on a
		// fresh install stores 2.
		int newValue = prefs.getInt("DfpPrerollVideos", 1) + 1;
		prefs.edit().putInt("DfpPrerollVideos", newValue).apply();
	}

	public static void setPrerollSuppression(int count) {
		// This only ever raises the suppression, never shortens it. A positive value cancels a
		// pending forced preroll.
		prerollSuppression = Math.max(prerollSuppression, count);
		
		if (prerollSuppression > 0) {
			forcePrerollFlag = false;
		}
	}
	
	/**
	 * Force the next video attempt to show a preroll ad. Note: any active suppression will be ignored this once.
	 */
	public static void forcePrerollVideo() {
		forcePrerollFlag = true;
		prerollSuppression = 0;
	}
	
	/**
	 * Check whether a preroll ad should be played
	 */
	public static boolean shouldPlayPreroll() {
		boolean result;
		
		// A forced preroll wins over suppression, and suppression wins over the count. With an
		// interval of 5, a preroll plays once the stored count reaches 5. A negative interval
		// never plays.
		if (forcePrerollFlag) {
			result = true;
			
			Logger.info(AdFrequencyLimiter.class, "Force preroll");
		} else if (suppressionEnabled && prerollSuppression > 0) {
			result = false;
			Logger.info(AdFrequencyLimiter.class, "Suppress preroll");
		} else {
			int videoCount = AdIntervalManager.getPrerollInterval();
			int prerollVideos = AppPreferences.prefs().getInt("DfpPrerollVideos", 1);
			Logger.info(AdFrequencyLimiter.class, "Preroll video Count: "+ prerollVideos);
			result = prerollVideos >= videoCount && videoCount >= 0;
		}
		
		return result;
	}
}
