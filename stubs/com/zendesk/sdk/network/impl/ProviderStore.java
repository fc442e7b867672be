// Stand-in for the Zendesk Support SDK 1.x (not served): the providers of the configured SDK.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

public class ProviderStore {
	private final RequestProvider requestProvider;

	ProviderStore(String zendeskUrl) {
		requestProvider = new RequestProvider(zendeskUrl);
	}

	public RequestProvider requestProvider() {
		return requestProvider;
	}
}
