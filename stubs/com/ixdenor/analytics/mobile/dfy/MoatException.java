// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): its exception, and the handler that logs a caught one.
package com.ixdenor.analytics.mobile.dfy;

final class MoatException extends Exception {
	MoatException(String message) {
		super(message);
	}

	static void handleException(Exception e) {
		Logger.logException(null, null, null, e);
	}
}
