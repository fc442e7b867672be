package com.sellalia.common.util;

import android.content.Context;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public final class GlideConfigModule extends com.bumptech.glide.d.a_2 {
	
	@Override
	public final void a(Context context, f_2 builder) {
		// PREFER_ARGB_8888 keeps full alpha and colour precision per pixel.
		builder.l = new com.bumptech.glide.request.e().a(DecodeFormat.PREFER_ARGB_8888);
	}

}
