/*
 * Glide app module whose default request options prefer ARGB_8888 decoding for every request that
 * does not override the format.
 */
package com.sellalia.common.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public final class GlideConfigModule extends com.bumptech.glide.module.AppGlideModule {
	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDefaultRequestOptions(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
	}

}
