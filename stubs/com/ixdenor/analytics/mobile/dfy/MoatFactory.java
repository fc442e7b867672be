// Stand-in for the Moat viewability SDK's public API (the app uses it under this package; not
// served): makes the trackers.
package com.ixdenor.analytics.mobile.dfy;

import android.view.ViewGroup;

public class MoatFactory {
	private MoatFactory() {
	}

	public static MoatFactory create() {
		return new MoatFactory();
	}

	public WebAdTracker createWebAdTracker(ViewGroup adView) {
		return new WebAdTracker(adView);
	}

	public IMATrackerManager createCustomTracker(IMAMoatPlugin plugin) {
		return new IMATrackerManager();
	}
}
