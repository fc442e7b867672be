package com.sellalia.common.util;

import android.content.Context;
import android.support.annotation.CheckResult;

import com.bumptech.glide.e_2;

public final class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.h<TranscodeType> implements Cloneable {

	/**
	 * Package-private, so only code in this package, such as AppRequestManager, can construct one.
	 */
	AppRequestBuilder(e_2 glide, com.bumptech.glide.i requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	@CheckResult
	public final Object clone() throws CloneNotSupportedException {
		// ClassCastException if the inherited call returns anything but an AppRequestBuilder.
		return (AppRequestBuilder) super.a();
	}

}
