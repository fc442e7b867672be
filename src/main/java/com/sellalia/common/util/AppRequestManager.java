package com.sellalia.common.util;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.e_2;

public final class AppRequestManager extends com.bumptech.glide.i {

	public AppRequestManager(e_2 glide, com.bumptech.glide.c.h lifecycle, com.bumptech.glide.c.m treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@CheckResult
	@SuppressWarnings("unchecked")
	public final com.bumptech.glide.h a(Class resourceClass) {
		// Every builder from this manager is an AppRequestBuilder.
		return new AppRequestBuilder<>(a, this, resourceClass, b);
	}

	@Override
	protected final void a(@NonNull com.bumptech.glide.request.e options) {
		// Wraps plain options, so this override only ever passes AppRequestOptions to the
		// superclass. Existing instances pass through unchanged.
		if (options instanceof AppRequestOptions) {
			super.a(options);
		} else {
			super.a(new AppRequestOptions().applyOptions(options));
		}
	}

}
