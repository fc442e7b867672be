/*
 * Resolves a drawable resource id through the context's resources, treating id zero as no drawable
 * so the caller gets null without a lookup.
 */
package com.sellalia.common.util.fixes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class DrawableLoader {

	@Nullable
	public static Drawable loadDrawable(@NonNull Context context, int resId) {
		Drawable drawable = null;
		if (resId != 0) {
			drawable = context.getResources().getDrawable(resId);
		}
		return drawable;
	}

}
