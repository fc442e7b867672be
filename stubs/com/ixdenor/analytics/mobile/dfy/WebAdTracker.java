// Stand-in for the Moat viewability SDK's public API (the app uses it under this package; not
// served): tracks one ad view between startTracking and stopTracking, and sends nothing.
package com.ixdenor.analytics.mobile.dfy;

import android.view.View;

public class WebAdTracker {
	private final AdSession session;

	WebAdTracker(View adView) {
		session = new AdSession(adView);
	}

	public void startTracking() {
		session.setTracking(true);
		SessionManager.getInstance().registerAd(MoatUtils.getContext(), session);
	}

	public void stopTracking() {
		session.setTracking(false);
		SessionManager.getInstance().unregisterAd(session);
	}
}
