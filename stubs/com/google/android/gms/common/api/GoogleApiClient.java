// Stand-in for the Play services 11.x GoogleApiClient (not served): the connection to Play
// services that API calls take. The Builder's client connects at once (on the main Looper) to
// every API it was given, since the stand-in services are always there.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleApiClient {
	public abstract boolean isConnected();

	public abstract void connect();

	public abstract void disconnect();

	/**
	 * Stand-in hook: the options this client was built with for an API, or null; the stand-in
	 * APIs read them (Cast reads its CastOptions).
	 */
	public <O extends Api.ApiOptions> O getApiOptions(Api<O> api) {
		return null;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Map<Api<?>, Api.ApiOptions> apis = new HashMap<>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			apis.put(api, null);
			return this;
		}

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
			if (options == null) {
				throw new NullPointerException("Null options are not permitted for this Api");
			}
			apis.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new StandInApiClient(apis, connectionCallbacks);
		}
	}
}
