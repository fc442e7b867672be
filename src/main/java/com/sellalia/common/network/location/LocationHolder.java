package com.sellalia.common.network.location;

import android.location.Location;
import android.support.annotation.Nullable;

import com.sellalia.common.BaseApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Holds the Play services location client and the last location fix, for ad targeting. The client
 * is built and connected when the holder is first asked for; the fix is refreshed by whoever reads
 * it while the client is connected.
 */
public final class LocationHolder {

    private static LocationHolder instance;

    @Nullable
    public GoogleApiClient googleApiClient;

    /**
     * The last known location, or null while none is known.
     */
    @Nullable
    public Location lastLocation;

    private LocationHolder() {
        googleApiClient = new GoogleApiClient.Builder(BaseApplication.getInstance())
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public static synchronized LocationHolder getInstance() {
        if (instance == null) {
            instance = new LocationHolder();
        }
        return instance;
    }
}
