package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.view.PollItemView;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;

/**
 * Renders a poll as a PollItemView across the whole row, sized to its content. A rebind after the
 * item fires its callback (a vote, new results) updates the same view.
 */
public final class PollRenderer extends ContentListDefaults {

    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int index, int x, int y) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    @NonNull
    public final View createItemView(Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int index, int column, View convertView, ViewGroup container) {
        // A recycled view must come from this method, since it is cast to PollItemView.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.poll_item, container, false);
        }
        // The list's cross-axis size is the row width the options are laid out in.
        ((PollItemView) convertView).bind((PollItem) item, adapter.viewportHeight);
        return convertView;
    }

}
