// Stand-in for the Zendesk Support SDK 1.x (not served): the SDK configuration. init() sets it up
// with the Zendesk url that requests are sent to; the identity set is the requester of later
// requests.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
	INSTANCE;

	private ProviderStore providerStore;
	private Identity identity;

	public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
		providerStore = new ProviderStore(zendeskUrl);
	}

	public synchronized boolean isInitialized() {
		return providerStore != null;
	}

	public synchronized void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public synchronized Identity getIdentity() {
		return identity;
	}

	public synchronized ProviderStore provider() {
		return providerStore;
	}
}
