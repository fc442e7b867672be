/*
 * Builds a ContentItem from the nested "content" object, then overrides its id, type, site id and
 * title with the relatedTo* fields. Any field that is absent keeps the value the superclass
 * parsed. relationType comes from the numeric "relationType" code.
 */
package com.sellalia.common.catalog.models;

import android.support.annotation.NonNull;

import com.sellalia.common.network.pagebuilder.Content;

import org.json.JSONObject;

public final class RelatedItem extends ContentItem {
    public final RelationType relationType;

    public RelatedItem(@NonNull JSONObject jsonObject) {
        super(jsonObject.optJSONObject("content"), null);
        relationType = RelationType.fromCode(jsonObject.optInt("relationType"));

        id = jsonObject.optInt("relatedToContentId", id);
        // The fallback is the label of the type parsed from "content", or null if none was parsed.
        type = Content.Type.fromName(jsonObject.optString("relatedToContentTypeString", (type == null) ? null : type.label));
        setSiteId(jsonObject.optInt("relatedToSiteId", siteId));
        title = jsonObject.optString("relatedToTitle", title);
    }

    public enum RelationType {
        EMPTY(1),
        BEHIND_THE_SCENES(5),
        PREVIEW(6),
        LINK_TO(11);

        public final int code;
        RelationType(int code) {
            this.code = code;
        }

        /**
         * Scans every constant without breaking. A code with no match, for example 7 or a missing
         * 0, gives EMPTY.
         */
        public static @NonNull RelationType fromCode(int code) {
            RelationType result = EMPTY;
            for (RelationType r: values()) {
                if (r.code == code) {
                    result = r;
                }
            }
            return result;
        }
    }
}
