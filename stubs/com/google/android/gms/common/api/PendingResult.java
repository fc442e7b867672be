// Stand-in for the Play services 11.x common API PendingResult (not served): a result that arrives
// later, handed to a callback.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
	public abstract void setResultCallback(ResultCallback<? super R> callback);

	/**
	 * As setResultCallback(callback), but a result that has not come within the time is replaced by
	 * a failed one. Results that come at once need no timer, so this default ignores the time.
	 */
	public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units) {
		setResultCallback(callback);
	}
}
