// Stand-in for the Play services 11.x common API ResultCallback (not served): receives the result
// of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
