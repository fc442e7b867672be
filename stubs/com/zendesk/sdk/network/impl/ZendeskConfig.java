// Stand-in for the Zendesk Support SDK 1.x (not served): the SDK configuration, set up once with
// the Zendesk URL, application id and OAuth client id, and the identity requests are sent as.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
	INSTANCE;

	private Context context;
	private String zendeskUrl;
	private String applicationId;
	private String oauthClientId;
	private Identity identity;
	private ProviderStore providerStore;

	public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
		this.context = context.getApplicationContext();
		this.zendeskUrl = zendeskUrl;
		this.applicationId = applicationId;
		this.oauthClientId = oauthClientId;
		providerStore = new ProviderStore();
	}

	public synchronized boolean isInitialized() {
		return providerStore != null;
	}

	public synchronized void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public synchronized ProviderStore provider() {
		return providerStore;
	}
}
