package com.sellalia.common.util;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

/**
 * Subclass used so option chains return this type, which the casts below need.
 */
public final class AppRequestOptions extends com.bumptech.glide.request.e implements Cloneable {

	@Override
	@CheckResult
	public final com.bumptech.glide.request.e a(@NonNull com.bumptech.glide.request.e options) {
		return applyOptions(options);
	}

	@Override
	@CheckResult
	public final Object clone() throws CloneNotSupportedException {
		// ClassCastException if the inherited call returns anything but an AppRequestOptions.
		return (AppRequestOptions) super.a();
	}

	@CheckResult
	public final AppRequestOptions applyOptions(@NonNull com.bumptech.glide.request.e options) {
		return (AppRequestOptions) super.a(options);
	}

}
