package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.fragments.ContentListFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.audio.AudioView;

/**
 * Renders an audio item's player on its content page: an AudioView bound to the list's fragment,
 * as VideoRenderer binds its VideoView, that plays the item.
 */
public final class AudioRenderer extends ContentListDefaults {

    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int position, int rowIndex, int viewportWidth) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @NonNull
    @Override
    public final View createItemView(
        @NonNull Activity activity,
        @NonNull ContentListAdapter adapter,
        @NonNull ContentListAdapter.ContentItem item,
        int position,
        int width,
        View row,
        ViewGroup parent
    ) {
        AudioView audioView = (AudioView) row;
        if (audioView == null) {
            audioView = new AudioView(activity);
            // 16:9 for the list's width, as the video player
            audioView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adapter.viewportWidth * 9 / 16));
            ContentListFragment listFragment = (ContentListFragment) adapter.listView.getTag();
            audioView.initialize(activity, listFragment != null ? listFragment : (LifecycleActivity) activity, null);
        }
        // load unless the view already holds this item
        if (audioView.getTag() != item) {
            audioView.setTag(item);
            audioView.loadMedia(new MediaHolder((ContentItem) item, true));
        }
        return audioView;
    }
}
