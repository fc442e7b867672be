// Stand-in for the Play services 11.x GoogleApiClient (not served): the client the Builder makes.
// connect() succeeds on the main Looper (onConnected); disconnect() ends the connection at once.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInApiClient extends GoogleApiClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Api<?>, Api.ApiOptions> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private volatile boolean connected;
	private volatile boolean connecting;
	private int attempt;

	StandInApiClient(Map<Api<?>, Api.ApiOptions> apis, List<ConnectionCallbacks> connectionCallbacks) {
		this.apis = new HashMap<>(apis);
		this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		final int current = ++attempt;
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (StandInApiClient.this) {
					if (current != attempt || !connecting) {
						return;
					}
					connecting = false;
					connected = true;
				}
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					// Connecting always succeeds here, with a null hint, and
					// OnConnectionFailedListener is never called, unlike the real client, which
					// can fail to connect.
					callbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public synchronized void disconnect() {
		attempt++;
		connecting = false;
		connected = false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <O extends Api.ApiOptions> O getApiOptions(Api<O> api) {
		return (O) apis.get(api);
	}
}
