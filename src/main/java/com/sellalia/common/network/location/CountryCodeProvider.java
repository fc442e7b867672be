package com.sellalia.common.network.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.R;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Utils;

import java.util.Date;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Retrieves and caches the country code reported by the location API.
 */
public class CountryCodeProvider extends ApiClient {

    private static CountryCodeProvider instance;

    //Country code loaded from preferences, or the previously fetched one after resetCache()
    private static String cachedCountryCode;

    //Country code from the latest successful fetch; returned in preference to cachedCountryCode
    private static String pendingCountryCode;

    /**
     * @return The country code from the latest fetch if there is one.
     * Otherwise start a fetch (if none is running) and return the cached value.
     */
    @Nullable
    public static String getCountryCode() {
        // While a fetched code is held here, no new fetch is started; a fetch can only begin again
        // after resetCache() clears it.
        String result = pendingCountryCode;
        if (result == null) {
            if (instance == null) {
                synchronized (CountryCodeProvider.class) {
                    if (instance == null) {
                        // Constructing the instance sends the request. The field stays set until
                        // onSuccess or onError clears it, so only one fetch runs at a time.
                        instance = new CountryCodeProvider();
                    }
                }
            }
            // Preferences are read only while the cache is null. resetCache() nulls it again when
            // no fetch has succeeded, which forces a fresh read.
            if (cachedCountryCode == null) {
                cachedCountryCode = AppPreferences.getCountryCode();
            }
            result = cachedCountryCode;
        }
        return result;
    }

    /**
     * Moves the fetched country code into the cache, clears it and starts a new fetch if none is running.
     */
    public static void resetCache() {
        cachedCountryCode = pendingCountryCode;
        pendingCountryCode = null;
        getCountryCode();
    }

    private CountryCodeProvider() {
        requestWithJson(R.string.api_location_get, null, null);
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object extra) {
        try {
            if (response.optInt("success") == 1) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // A missing key stores null, and that null is also written to preferences.
                    pendingCountryCode = data.optString("countryCode", null);
                    AppPreferences.setCountryCode(pendingCountryCode);
                }
            }
        } finally {
            // Cleared in finally so a parse failure still lets the next getCountryCode() start a
            // fetch. The identity check leaves a newer request's instance alone.
            synchronized (CountryCodeProvider.class) {
                if (instance == this) {
                    instance = null;
                }
            }
        }
    }

    @Override
    public final void onError(String error, Object extra) {
        synchronized (CountryCodeProvider.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public final void updateSessionFromHeaders(Headers headers, Headers trailers) {
        super.updateSessionFromHeaders(headers, trailers);
        if (headers != null) {
            Date responseTime = Utils.parseDateWithFallback(headers.get("date"), false);
            if (responseTime != null) {
                // Positive when the server clock is ahead, e.g. a server Date of 12:00:07 against
                // a local 12:00:00 gives +7000 ms, which is applied; a 3000 ms drift is ignored.
                long offset = responseTime.getTime() - System.currentTimeMillis();
                //Only apply clock offsets larger than five seconds
                if (Math.abs(offset) > 5000) {
                    Utils.setTimeOffset(offset);
                }
            }
        }
    }
}
