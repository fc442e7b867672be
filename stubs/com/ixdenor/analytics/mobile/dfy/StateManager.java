// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): whether the SDK is on; it is off until MoatAnalytics.start.
package com.ixdenor.analytics.mobile.dfy;

final class StateManager {
	enum State {
		OFF,
		ON
	}

	private static final StateManager instance = new StateManager();

	volatile State state = State.OFF;

	static StateManager getInstance() {
		return instance;
	}
}
