/*
 * Positions the splash logo once the splash content is set. It applies the splash_logo_offset
 * dimension as the logo's top margin, zeroes the other margins and makes the logo match its
 * parent's width.
 */
package com.sellalia.breakapp.activity;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.breakapps.breakdotcom.R;
import com.sellalia.common.catalog.activity.MainActivity.SplashContentListener;

public final class SplashLogoLayouter implements SplashContentListener
{
    @Override
    public final void onSplashContentSet(@NonNull final View container)
    {
        final View logo = container.findViewById(R.id.splash_logo);
        final Resources resources = container.getResources();
        final int offset = resources.getDimensionPixelSize(R.dimen.splash_logo_offset);
        // The cast requires the logo's parent to use margin layout params.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)logo.getLayoutParams();
        params.setMargins(0, offset, 0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        logo.setLayoutParams(params);
    }
}
