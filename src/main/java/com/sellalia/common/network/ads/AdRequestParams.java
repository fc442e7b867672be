package com.sellalia.common.network.ads;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.location.LocationHolder;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.google.android.gms.location.LocationServices;

import java.util.Map;

/**
 * Builds the per-request targeting key-values, which vary with location, content and subscription.
 */
public final class AdRequestParams {

	/**
	 * Called back when request params are prepared.
	 */
	public interface ParamsCallback {
		/**
		 * @param params The set of dynamic DFP request parameters.
		 */
		void onParams(@NonNull Map<String, String> params);
	}

	/**
	 * Collect the request parameters for the ad call that may vary with the user's location, subscription, content,
	 * etc., on a background thread, and send them back via the provided ParamsCallback.
	 *
	 * @param params The map into which to put parameters.
	 * @param content (Optional) Content object for which the ad is requested.
	 * @param paramsCallback Called with the request parameters when ready
	 */
	public static void requestDynamicParams(final Map<String, String> params, @Nullable final Content content, @NonNull final ParamsCallback paramsCallback) {
		// Both the collection and the callback run on a background thread, so callers must switch
		// threads themselves for any UI work.
		Utils.runInBackground(new Runnable() {
			@WorkerThread
			@Override
			public void run() {

				LocationHolder holder = LocationHolder.getInstance();
				// Refresh the last known location when connected and permitted
				if (holder.googleApiClient != null && holder.googleApiClient.isConnected()
						&& ActivityCompat.checkSelfPermission(BaseApplication.getInstance(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
					holder.lastLocation = LocationServices.FusedLocationApi.getLastLocation(holder.googleApiClient);
				}
				Location location = holder.lastLocation;
				if (location != null) {
					params.put("lat", String.valueOf(location.getLatitude()));
					params.put("lon", String.valueOf(location.getLongitude()));
				}

				Integer versionInt = BaseApplication.getAppResources().getInteger(R.integer.google_play_services_version);
				// For example, a version resource of 12345 sends "apv,12345".
				params.put("c12", "apv," + versionInt);

				boolean premiumContent = AppFeatures.instance.searchEnabled;
				if (content != null) {
					// IDs of zero or less are left out. When content is given, sponsored is always
					// sent as "1" or "0".
					if (content.seriesId > 0) {
						params.put("seriescontentid", String.valueOf(content.seriesId));
					}

					if (content.id > 0) {
						params.put("cntid", String.valueOf(content.id));
					}

					if (!Utils.isBlankOrNull(content.audienceRating)) {
						params.put("mr", content.audienceRating);
					}

					if (!Utils.isBlankOrNull(content.partnerName)) {
						params.put("partner", content.partnerName);
					}

					params.put("sponsored", content.sponsored ? "1" : "0");

					if (premiumContent) {
						// A locked flag takes precedence over premium. If neither applies, no
						// content key is sent.
						if (content.locked) {
							params.put("content", "alternate");
						} else if (content.isPremium()) {
							params.put("content", "premium");
						}
					}
				}

				if (premiumContent) {
					params.put("subscriptionplan", String.valueOf(AppPreferences.getSubscriptionCode()));
				}
				if (DebugPreferenceFragment.BooleanPreference.QA_ADS.get()) {
					params.put("env", "qa");
				}

				// The callback receives the same map that was passed in, now filled.
				paramsCallback.onParams(params);
			}
		}, "constructDynamicDFPParameter");
	}

}
