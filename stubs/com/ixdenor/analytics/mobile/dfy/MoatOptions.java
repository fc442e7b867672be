// Stand-in for the Moat viewability SDK's public API (the app uses it under this package; not
// served): the start options.
package com.ixdenor.analytics.mobile.dfy;

public class MoatOptions {
	public boolean loggingEnabled;

	public MoatOptions() {
	}
}
