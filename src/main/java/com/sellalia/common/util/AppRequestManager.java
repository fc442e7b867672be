/*
 * Glide request manager that makes loads use the app's own subclasses. as() builds an
 * AppRequestBuilder for any resource class. setRequestOptions keeps options that are already
 * AppRequestOptions and copies any other options onto a new AppRequestOptions first, so the
 * options it passes up always have that type.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class AppRequestManager extends com.bumptech.glide.RequestManager {

	public AppRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@CheckResult
	@SuppressWarnings("unchecked")
	public final com.bumptech.glide.RequestBuilder as(Class resourceClass) {
		return new AppRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	protected final void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
		if (options instanceof AppRequestOptions) {
			super.setRequestOptions(options);
		} else {
			// Plain options are applied onto a fresh AppRequestOptions rather than stored as they
			// are.
			super.setRequestOptions(new AppRequestOptions().applyOptions(options));
		}
	}

}
