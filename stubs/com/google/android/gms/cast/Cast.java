// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the Cast API. A
// GoogleApiClient built with Cast.API and the CastOptions of a device talks to that device's
// StandInReceiver: it launches and stops the receiver application and reads and sets the volume.
// Calls on a client that is not connected throw IllegalStateException, as the API does.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class Cast {
	public static final Api<CastOptions> API = new Api<>("Cast.API");

	public static final CastApi CastApi = new CastApi() {
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
			CastOptions options = optionsOf(client);
			options.device.receiver.launch(applicationId, options.listener);
			final Status status = new Status(0);
			return new AnsweredResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return status;
				}
			});
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			optionsOf(client).device.receiver.stop();
			return new AnsweredResult<>(new Status(0));
		}

		@Override
		public double getVolume(GoogleApiClient client) {
			return optionsOf(client).device.receiver.getVolume();
		}

		@Override
		public void setVolume(GoogleApiClient client, double volume) {
			optionsOf(client).device.receiver.setVolume(volume);
		}
	};

	private Cast() {
	}

	/** The device a connected client was built for. */
	static StandInReceiver receiverOf(GoogleApiClient client) {
		return optionsOf(client).device.receiver;
	}

	private static CastOptions optionsOf(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		CastOptions options = client.getApiOptions(API);
		if (options == null) {
			throw new IllegalStateException("GoogleApiClient is not configured to use Cast.API");
		}
		return options;
	}

	public interface CastApi {
		/** Starts the receiver application. */
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

		/** Stops the receiver application, which unloads its media. */
		PendingResult<Status> stopApplication(GoogleApiClient client);

		/** The device volume, 0 to 1. */
		double getVolume(GoogleApiClient client);

		void setVolume(GoogleApiClient client, double volume);
	}

	public interface ApplicationConnectionResult extends Result {
	}

	/** Device events of one connected client. */
	public abstract static class Listener {
		/** The receiver application stopped or another sender replaced it. */
		public void onApplicationDisconnected(int statusCode) {
		}

		public void onVolumeChanged() {
		}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions {
		final CastDevice device;
		final Listener listener;

		private CastOptions(CastDevice device, Listener listener) {
			this.device = device;
			this.listener = listener;
		}

		public static Builder builder(CastDevice device, Listener listener) {
			return new Builder(device, listener);
		}

		public static final class Builder {
			private final CastDevice device;
			private final Listener listener;

			private Builder(CastDevice device, Listener listener) {
				if (device == null) {
					throw new NullPointerException("CastDevice parameter cannot be null");
				}
				this.device = device;
				this.listener = listener;
			}

			public CastOptions build() {
				return new CastOptions(device, listener);
			}
		}
	}
}
