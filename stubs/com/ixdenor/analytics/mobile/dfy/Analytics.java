// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): the MoatAnalytics instance. start keeps the options and the context, and turns the
// SDK on.
package com.ixdenor.analytics.mobile.dfy;

import android.app.Application;

final class Analytics extends MoatAnalytics {
	MoatOptions options = new MoatOptions();
	private boolean unityBuild;

	@Override
	public void start(MoatOptions options, Application application) {
		this.options = options;
		MoatUtils.context = application.getApplicationContext();
		StateManager.getInstance().state = StateManager.State.ON;
	}

	boolean isUnityBuild() {
		return unityBuild;
	}
}
