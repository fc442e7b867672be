// Stand-in for the Zendesk Support SDK 1.x (not served): the SDK configuration. init() sets it up;
// it keeps nothing it is given.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
	INSTANCE;

	private ProviderStore providerStore;

	public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
		providerStore = new ProviderStore();
	}

	public synchronized boolean isInitialized() {
		return providerStore != null;
	}

	public synchronized void setIdentity(Identity identity) {
	}

	public synchronized ProviderStore provider() {
		return providerStore;
	}
}
