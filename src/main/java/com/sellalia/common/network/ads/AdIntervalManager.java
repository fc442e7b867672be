/*
 * Keeps ad intervals and ad pod counts in static fields, seeded once from shared preferences and
 * refreshed from a remote source at most every six hours. Each getter calls refreshIfStale, which
 * starts an asynchronous fetch either through the tag manager, when a container id exists, or
 * through an HTTP request to a resource URL. The instance created for that fetch gets the result
 * in handle, onSuccess or onError. Each of these clears the fetching flag, and the two success
 * paths write the values back to preferences so a later launch starts from them.
 */
package com.sellalia.common.network.ads;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.tagmanager.TagTracker;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public final class AdIntervalManager extends ApiClient implements TagManagerWorker.TagCallback {
	/**
	 * Debug builds read the request URL from a separate string resource.
	 */
	private static final int intervalStringRes = Utils.debug ? R.string.ad_interval_get_debug : R.string.ad_interval_get;
	
	private static boolean configLoaded;
	/**
	 * Zero means no fetch has finished yet, so the first refreshIfStale call always starts one.
	 */
	private static long lastFetchTime;
	private static boolean fetching;
	
	private static int galleryInterval;
	private static int prerollInterval;
	private static int prerollPodCount;
	private static int midrollPodCount;
	private static int inlineInterval;
	
	public static int getGalleryInterval() {
		refreshIfStale();
		return galleryInterval;
	}
	
	public static int getPrerollInterval() {
		refreshIfStale();
		return prerollInterval;
	}
	
	public static int getInlineInterval() {
		refreshIfStale();
		return inlineInterval;
	}
	
	/**
	 * This class should never be instantiated directly.
	 */
	private AdIntervalManager() {
		
	}
	
	/**
	 * The first call loads the stored values, or the defaults 20, 5, 2, 2 and 3 when nothing is
	 * stored yet.
	 */
	public static void refreshIfStale() {
		if (!configLoaded) {
			final SharedPreferences prefs = AppPreferences.prefs();
			galleryInterval = prefs.getInt("DfpGalleryInterval", 20);
			prerollInterval = prefs.getInt("DfpPrerollInterval", 5);
			prerollPodCount = prefs.getInt("DfpPrerollAdPodQuantity", 2);
			midrollPodCount = prefs.getInt("DfpMidrollAdPodQuantity", 2);
			inlineInterval = prefs.getInt("DfpInlineAdInterval", 3);
			
			configLoaded = true;
		}
		
		// Refetch at most every 6 hours
		if (!fetching && (lastFetchTime == 0 || SystemClock.elapsedRealtime() - lastFetchTime >= 21600000L)) {
			// Set before the request starts so that getters called while it runs do not start a
			// second fetch.
			fetching = true;
			
			if (TagManagerWorker.hasContainerId()) {
				TagTracker.trackDownloadAd(new AdIntervalManager());
			} else {
				String url = BaseApplication.getAppResources().getString(intervalStringRes);
				new AdIntervalManager().requestAsync(url, null, null);
			}
		}
	}
	
	/**
	 * Missing keys and negative values keep the current field; for example "preRollInterval" = "7"
	 * sets prerollInterval to 7. The tag key interstitialInterval feeds galleryInterval.
	 */
	@Override
	public void handle(final Map<String, Object> tagParams) {
		fetching = false;
		lastFetchTime = SystemClock.elapsedRealtime();
		
		int interval;
		
		interval = parseIntParam(tagParams, "preRollInterval");
		if (interval >= 0) {
			prerollInterval = interval;
		}
		
		interval = parseIntParam(tagParams, "interstitialInterval");
		if (interval >= 0) {
			galleryInterval = interval;
		}
		
		interval = parseIntParam(tagParams, "preRollAdPodCount");
		if (interval >= 0) {
			prerollPodCount = interval;
		}
		
		interval = parseIntParam(tagParams, "midRollAdPodCount");
		if (interval >= 0) {
			midrollPodCount = interval;
		}
		
		interval = parseIntParam(tagParams, "inlineInterval");
		if (interval >= 0) {
			inlineInterval = interval;
		}
		
		AppPreferences.prefs().edit()
			.putInt("DfpGalleryInterval", galleryInterval)
			.putInt("DfpPrerollInterval", prerollInterval)
			.putInt("DfpPrerollAdPodQuantity", prerollPodCount)
			.putInt("DfpMidrollAdPodQuantity", midrollPodCount)
			.putInt("DfpInlineAdInterval", inlineInterval)
			.apply();
	}
	
	/**
	 * Returns -1 for a null map or an empty value. A non-numeric string makes Integer.parseInt
	 * throw.
	 */
	private static int parseIntParam(Map<String, Object> params, String key) {
		int result = -1;
		
		if (params != null) {
			String str = (String) params.get(key);
			if (!TextUtils.isEmpty(str)) {
				result = Integer.parseInt(str);
			}
		}
		
		return result;
	}
	
	/**
	 * Only the "adRules" object is read, and optInt keeps the current value for absent keys.
	 * Unlike handle, negative values are stored here.
	 */
	@Override
	public void onSuccess(@NonNull JSONObject response, Object extra) {
		lastFetchTime = SystemClock.elapsedRealtime();
		fetching = false;
		
		JSONObject adData = response.optJSONObject("adRules");
		
		if (adData != null) {
			galleryInterval = adData.optInt("interstitialInterval", galleryInterval);
			prerollInterval = adData.optInt("preRollInterval", prerollInterval);
			prerollPodCount = adData.optInt("preRollAdPodCount", prerollPodCount);
			midrollPodCount = adData.optInt("midRollAdPodCount", midrollPodCount);
			inlineInterval = adData.optInt("inlineInterval", inlineInterval);
		}
		
		AppPreferences.prefs().edit()
			.putInt("DfpGalleryInterval", galleryInterval)
			.putInt("DfpPrerollInterval", prerollInterval)
			.putInt("DfpPrerollAdPodQuantity", prerollPodCount)
			.putInt("DfpMidrollAdPodQuantity", midrollPodCount)
			.putInt("DfpInlineAdInterval", inlineInterval)
			.apply();
	}
	
	/**
	 * lastFetchTime stays unchanged, so a stale or never-set time makes the next getter call fetch
	 * again.
	 */
	@Override
	public final void onError(String message, Object extra) {
		fetching = false;
	}
}
