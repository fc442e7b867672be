// Stand-in for the DFP PublisherAdRequest of Google Mobile Ads 11.x (not served): holds the
// network extras (targeting key-values) of one ad request.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest {
	final Map<Class<?>, Bundle> networkExtras;

	private PublisherAdRequest(Builder builder) {
		networkExtras = Collections.unmodifiableMap(new HashMap<>(builder.networkExtras));
	}

	public static final class Builder {
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(this);
		}
	}
}
