// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): keeps the registered WebView bridges and ad sessions.
package com.ixdenor.analytics.mobile.dfy;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private final Set<WebViewBridge> bridges = Collections.newSetFromMap(new WeakHashMap<WebViewBridge, Boolean>());
	private final Set<AdSession> ads = Collections.newSetFromMap(new WeakHashMap<AdSession, Boolean>());

	static SessionManager getInstance() {
		return instance;
	}

	synchronized void registerBridge(Context context, WebViewBridge bridge) {
		bridges.add(bridge);
	}

	synchronized void unregisterBridge(WebViewBridge bridge) {
		bridges.remove(bridge);
	}

	synchronized void registerAd(Context context, AdSession adSession) {
		ads.add(adSession);
	}

	synchronized void unregisterAd(AdSession adSession) {
		ads.remove(adSession);
	}
}
