/*
 * Pairs an optional, trimmed HTML string with a ContentItem parsed from the nested "content"
 * object. The item is built by the shared ContentParser, cast to CatalogItemFactory, in DETAILS
 * style, and then marked highlighted. Instances come from JSON through getFactory's parser or from
 * a Parcel. writeToParcel writes htmlContent and then content, the same order the Parcel
 * constructor reads them.
 */
package com.sellalia.common.catalog.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

// An optional piece of HTML together with a highlighted content item.
public class HtmlContentItem implements Parcelable {

    public static final Parcelable.Creator<HtmlContentItem> CREATOR = new Parcelable.Creator<HtmlContentItem>() {
        @Override
        public HtmlContentItem createFromParcel(Parcel in) {
            return new HtmlContentItem(in);
        }

        @Override
        public HtmlContentItem[] newArray(int size) {
            return new HtmlContentItem[size];
        }};

    /**
     * The parser is created on first call and then reused for every later call.
     */
    static JsonUtils.JsonObjectParser<HtmlContentItem> getFactory() {
        if (HtmlContentItem.factory == null) {
            HtmlContentItem.factory = new JsonUtils.JsonObjectParser<HtmlContentItem>() {
                @Override
                public HtmlContentItem parse(@NonNull JSONObject json) {
                    return new HtmlContentItem(json);
                }
            };
        }
        return HtmlContentItem.factory;
    }

    private static JsonUtils.JsonObjectParser<HtmlContentItem> factory;

    public final String htmlContent;
    public final ContentItem content;

    public HtmlContentItem (@NonNull JSONObject item) {
        String htmlString = item.optString("htmlContent");
        // An empty or missing value becomes null, and other values are trimmed. For example, "
        // <p>x</p> " becomes "<p>x</p>". A value of only spaces trims to "".
        htmlContent = htmlString == null ? null : (!TextUtils.isEmpty(htmlString) ? htmlString.trim() : null);
        JSONObject contentJson = item.optJSONObject("content");
        // contentJson is null when the key is absent. createItem may return null, in which case
        // content stays null and nothing is highlighted.
        final ContentItem pageItem = ((CatalogItemFactory) ContentParser.getInstance()).createItem(contentJson, ContentListAdapter.ItemStyle.DETAILS);
        content = pageItem;
        if (pageItem != null) {
            pageItem.highlighted = true;
        }
    }

    /**
     * Fields must be read in the order writeToParcel writes them: htmlContent first, then content.
     */
    protected HtmlContentItem(@NonNull Parcel in) {
        htmlContent = in.readString();
        content = in.readParcelable(ContentItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeString(htmlContent);
        parcel.writeParcelable(content, i);
    }
}
