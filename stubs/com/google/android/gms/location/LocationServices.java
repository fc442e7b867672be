// Stand-in for the Play services 11.x location API entry point (not served): the API a
// GoogleApiClient is built with, and its fused location provider, which knows no location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			// No location has been fixed on this host.
			return null;
		}
	};

	private LocationServices() {
	}
}
