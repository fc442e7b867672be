/*
 * Glide options subtype whose apply, clone and applyOptions return AppRequestOptions-typed
 * results, so that AppRequestManager can convert plain options.
 */
package com.sellalia.common.util;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

	@Override
	@CheckResult
	public final com.bumptech.glide.request.RequestOptions apply(@NonNull com.bumptech.glide.request.RequestOptions options) {
		// Routes the inherited apply through applyOptions, so both entry points share one cast.
		return applyOptions(options);
	}

	@Override
	@CheckResult
	public final AppRequestOptions clone() {
		return (AppRequestOptions) super.clone();
	}

	@CheckResult
	public final AppRequestOptions applyOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
		return (AppRequestOptions) super.apply(options);
	}

}
