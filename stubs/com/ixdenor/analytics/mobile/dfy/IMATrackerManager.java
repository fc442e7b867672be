// Stand-in for the Moat IMA plugin (the app uses it under this package; not served): tracks the
// ad container of each new IMA AdsManager, and sends nothing.
package com.ixdenor.analytics.mobile.dfy;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdsManager;

public class IMATrackerManager {
	private AdSession session;

	IMATrackerManager() {
	}

	public void onNewAdsManager(AdsManager manager, ViewGroup adContainer) {
		if (session != null)
			SessionManager.getInstance().unregisterAd(session);
		session = new AdSession(adContainer);
		session.setTracking(true);
		SessionManager.getInstance().registerAd(MoatUtils.getContext(), session);
	}
}
