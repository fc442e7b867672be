/*
 * Renders an article header row showing the item's title and, when a URL is present, an avatar
 * downloaded from that URL. It uses the view-holder pattern: the title and avatar views are looked
 * up once when the layout is inflated, kept in a holder stored as the row's tag, and read back
 * when the row is recycled.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.view.image.DownloadedImageView;

public final class ArticleHeaderRenderer extends ContentListDefaults {

    /**
     * Stores the looked-up child views so a recycled row does not search its hierarchy again.
     */
    private static final class HeaderHolder {
        DownloadedImageView avatarView;
        TextView titleView;
    }
    
    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem adapterItem, int index, int x, int y) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    @Override
    @NonNull
    public final View createItemView(Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int index, int column, View convertView, ViewGroup container) {
        ContentItem contentItem = (ContentItem) item;
    	HeaderHolder holder;
    	if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Inflated with attachToRoot false, so the list attaches the row itself while the
			// container's layout params still apply.
			convertView = inflater.inflate(R.layout.article_header, container, false);
			
			holder = new HeaderHolder();
			holder.avatarView = (DownloadedImageView) convertView.findViewById(R.id.avatar);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
	    } else {
	        // Assumes any convertView passed in was created by this renderer, since the cast needs
	        // a HeaderHolder tag.
	        holder = (HeaderHolder) convertView.getTag();
	    }
    	holder.titleView.setText(contentItem.title);
    	// The avatar is shown for a non-empty avatarUrl and hidden otherwise, so a recycled
    	// row never keeps a previous item's avatar.
    	if (!TextUtils.isEmpty(contentItem.avatarUrl)) {
    		holder.avatarView.download(contentItem.avatarUrl);
    		holder.avatarView.setVisibility(View.VISIBLE);
    	} else {
    		holder.avatarView.setVisibility(View.GONE);
    	}
    	
    	return convertView;		
	}
    
}
