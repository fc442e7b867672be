// Stand-in for the Moat viewability SDK's public API (the app uses it under this package; not
// served): the one instance, started once by the application.
package com.ixdenor.analytics.mobile.dfy;

import android.app.Application;

public abstract class MoatAnalytics {
	private static final MoatAnalytics instance = new Analytics();

	public static MoatAnalytics getInstance() {
		return instance;
	}

	public abstract void start(MoatOptions options, Application application);
}
