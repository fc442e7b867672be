// Stand-in for the Play services 11.x fused location provider API (not served): the last known
// location, if any.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
	Location getLastLocation(GoogleApiClient client);
}
