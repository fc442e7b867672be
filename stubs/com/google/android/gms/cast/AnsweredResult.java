// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): a PendingResult that the stand-in receiver has already answered; the callback gets it on the
// main Looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class AnsweredResult<R extends Result> extends PendingResult<R> {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final R result;

	AnsweredResult(R result) {
		this.result = result;
	}

	@Override
	public void setResultCallback(final ResultCallback<? super R> callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
