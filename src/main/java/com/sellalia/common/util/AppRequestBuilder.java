/*
 * Glide request builder subtype that AppRequestManager creates for every load; it adds only a
 * clone typed as the subtype.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.support.annotation.CheckResult;

import com.bumptech.glide.Glide;

public final class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

	AppRequestBuilder(Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	@CheckResult
	public final AppRequestBuilder<TranscodeType> clone() {
		// Narrowing the return type lets chained calls on a clone keep AppRequestBuilder.
		return (AppRequestBuilder<TranscodeType>) super.clone();
	}

}
