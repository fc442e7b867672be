/*
 * Renders an inline ad cell for a content list, where each item spans wrap-content. A cell is
 * built once: a white FrameLayout with a minimum height that holds a centered AdFrame bound to the
 * inline article ad tag. A recycled convertView is returned unchanged, so its existing ad stays in
 * place and no new ad is bound for the new position.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.util.Utils;

public final class AdRenderer extends ContentListDefaults {

    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem adapterItem, int index, int x, int y) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    @Override
    public final View createItemView(Activity activity, @NonNull ContentListAdapter adapter, ContentListAdapter.ContentItem adapterItem, int index, int column, View convertView, ViewGroup container) {
        View view;
        
        // Only a fresh view gets an ad frame and an ad request; the reuse branch does no binding.
        if (convertView == null) {
            view = new FrameLayout(activity);
            view.setBackgroundResource(android.R.color.white);
            // Reserves at least 82dp of height for the cell, whatever size the ad frame itself
            // reports.
            view.setMinimumHeight((int) Utils.dpToPx(activity, 82.0F));
            AdFrame adFrame = new AdFrame(activity);
            // The activity is cast to MainActivity, so any other host activity throws a
            // ClassCastException here.
            adFrame.bindAdWithOptions(((MainActivity) activity), DfpAdWorker.AdTag.ARTICLE_DETAIL_INLINE,
                    false, DfpAdWorker.rectangleAndBannerSizes, true, false, null, null);
            
            FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adLayoutParams.gravity = Gravity.CENTER;
            // The 12dp top and 20dp bottom margins are added around the centered ad inside the
            // white frame.
            adLayoutParams.topMargin = (int) Utils.dpToPx(activity, 12.0F);
            adLayoutParams.bottomMargin = (int) Utils.dpToPx(activity, 20.0F);
            
            ((ViewGroup) view).addView(adFrame, adLayoutParams);
        } else {
            view = convertView;
        }
        
        return view;
    }

}
