/*
 * Builds a page item that holds the first entry of a JSON "contentList", parsed in summary style,
 * together with the reported total count. Both values are written to a Parcel after the superclass
 * fields and read back in the same order.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentPageItem extends PageItem {

	/** The content object that is contained within this collection */
	public Content content;

	/** The total number of content items contained in this collection */
	private final int totalCount;

	public ContentPageItem(@NonNull final JSONObject json) {
		super(json);
		final ContentParser parser = ContentParser.getInstance();
		final JSONArray contentList = json.optJSONArray("contentList");
		// A missing "contentList" array counts as zero entries, so content stays null.
		final int count = contentList != null ? contentList.length() : 0;
		if (count > 0) {
			content = parser.parseContentWithStyle(contentList.optJSONObject(0), ContentListAdapter.ItemStyle.SUMMARY);
			if (content != null) {
				// viewName here is the value PageItem's constructor read from the same JSON.
				content.ownerUrl = viewName;
			}
		}
		// This comes from the JSON key alone, defaults to 0 and does not depend on how many
		// entries were parsed.
		totalCount = json.optInt("contentTotalCount");
	}

	protected ContentPageItem(@NonNull final Parcel in) {
		super(in);
		// Reads must follow the order used in writeToParcel: superclass fields, content, then
		// totalCount.
		content = in.readParcelable(Content.class.getClassLoader());
		totalCount = in.readInt();
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(content, flags);
		dest.writeInt(totalCount);
	}
}
