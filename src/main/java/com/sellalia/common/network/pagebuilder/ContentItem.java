package com.sellalia.common.network.pagebuilder;

import android.text.TextUtils;

import java.util.Locale;

// represents content for which we only know the id and content type
public final class ContentItem extends PageBuilderItemBase {
    /**
     * Builds the navigation URL from the type label and id. For example, label "Video" and id 42
     * give "video/id-42". A null type or empty label gives an empty URL.
     */
    public ContentItem(int id, Content.Type type, String title) {
        this(id, type == null || TextUtils.isEmpty(type.label)
                ? ""
                : type.label.toLowerCase(Locale.ROOT) + "/id-" + id, title);
    }

    private ContentItem(int id, String navigationUrl, String title) {
        super(id, navigationUrl, title);
    }
}
