/*
 * Turns content JSON into Content objects and decides which list row type, if any, can show a
 * given content type and subtype in a given style. A process-wide instance comes from the
 * application's factory on first use. parseContentWithStyle builds a Content only when
 * getListItemType finds a row type with a renderer. parseContent builds one with no row type at
 * all. Parsing errors are logged and yield null.
 */
package com.sellalia.common.contentlist;

import android.support.annotation.Nullable;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import org.json.JSONObject;

public class ContentParser {

    private static ContentParser instance;
    protected final Class<?> logClass = getClass();

    /**
     * Created lazily on the first call and reused afterwards; its concrete class depends on
     * BaseApplication.createContentListFactory.
     */
    public static ContentParser getInstance() {
        if (instance == null)
            instance = BaseApplication.getInstance().createContentListFactory();
        return instance;
    }

    @Nullable
    public static ContentListAdapter.ListItemType getListItemType(final Content.Type contentType,
                                                                  final Content.SubType contentSubType,
                                                                  final ContentListAdapter.ItemStyle style) {
        ContentListAdapter.ListItemType listItemType = null;
        // A null type or a null style returns null without consulting the switch.
        if (contentType != null && style != null) {

            switch (contentType) {

                case ARTICLE:
                    listItemType = ContentListAdapter.ListItemType.ARTICLE;
                    break;

                case IMAGE:
                    listItemType = ContentListAdapter.ListItemType.IMAGE_VIEW;
                    break;

                case POLL:
                    listItemType = ContentListAdapter.ListItemType.POLL;
                    break;

                case GALLERY:
                    listItemType = ContentListAdapter.ListItemType.GALLERY;
                    break;

                // Plugs map to a row only for the STANDARD subtype; any other subtype leaves the
                // result null.
                case PLUG:
                    if (contentSubType == Content.PlugSubType.STANDARD)
                        listItemType = ContentListAdapter.ListItemType.LINK_PLUG;
                    break;

                case PLAYLIST:
                    listItemType = ContentListAdapter.ListItemType.PLAYLIST;
                    break;

                // DETAILS style selects VIDEO_VIEW and any other style selects VIDEO; AUDIO below
                // follows the same rule with its own pair.
                case VIDEO:
                    if (style == ContentListAdapter.ItemStyle.DETAILS)
                        listItemType = ContentListAdapter.ListItemType.VIDEO_VIEW;
                    else listItemType = ContentListAdapter.ListItemType.VIDEO;
                    break;

                case AUDIO:
                    if (style == ContentListAdapter.ItemStyle.DETAILS)
                        listItemType = ContentListAdapter.ListItemType.AUDIO_VIEW;
                    else listItemType = ContentListAdapter.ListItemType.AUDIO;
                    break;

            }

            // A mapped type without a renderer is dropped, so callers get null instead of a row
            // type that has nothing to draw it.
            if (listItemType != null && !listItemType.hasRenderer())
                listItemType = null;
        }
        return listItemType;
    }

    @Nullable
    public Content parseContent(final JSONObject json) {
        return parseContentWithStyle(json, null);
    }

    @Nullable
    public Content parseContentWithStyle(final JSONObject json,
                                         final ContentListAdapter.ItemStyle style) {
        Content result = null;
        try {
            if (json != null) {
                // Without a style nothing is filtered, and the Content carries no list row type.
                if (style == null) {
                    result = new Content(json, null);
                } else {
                    final Content.Type  type        = Content.typeOf(json);
                    // A missing contentSubType field counts as 0 before it is mapped to a subtype
                    // of the parsed type.
                    final Content.SubType subType   = Content.Type.subTypeOf(type, json.optInt("contentSubType", 0));
                    final ContentListAdapter.ListItemType listItemType = getListItemType(type, subType, style);
                    if (listItemType != null && listItemType.hasRenderer())
                        result = new Content(json, listItemType);
                }
            }
        } catch (Exception e) {
            // Any exception from the type lookup or the Content constructor is logged here and
            // leaves result null.
            Logger.error(logClass, "Error parsing content JSON: ", e);
        }
        return result;
    }

}
