package com.sellalia.common.network.location;

import android.location.LocationListener;
import android.support.annotation.Nullable;

/**
 * Holds the one party that wants to hear of location fixes for ad targeting. The main activity
 * clears it once the splash is gone, so no screen is kept waiting for a fix.
 */
public final class LocationManager {

    private static LocationManager instance;

    /**
     * The party to tell of the next fix, or null for none.
     */
    @Nullable
    public LocationListener listener;

    private LocationManager() {
    }

    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }
}
