/*
 * Turns feed JSON, feed page items and already parsed Content into the row objects that catalog
 * content lists render. createItem maps a JSON object's numeric content type to a ContentItem or
 * PollItem, and both ContentParser entry points call it. createFeedItems dispatches on the page
 * item's class: it recurses into collections and expands a current article into header, HTML,
 * embedded section and inline ad rows, sending stats pixels for it. createItemFromContent picks a
 * row layout for existing Content. A row is built only when its ListItemType has a renderer, and
 * each method returns null when no case applies.
 */
package com.sellalia.common.catalog.contentlist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.contentlist.a.MyStuffItem;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.history.HistoryItem;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.models.HtmlContentItem;
import com.sellalia.common.catalog.network.feed.CollectionItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.CurrentContentItem;
import com.sellalia.common.catalog.network.feed.FeaturedItem;
import com.sellalia.common.catalog.network.feed.NextContentItem;
import com.sellalia.common.catalog.network.feed.SingleFeed;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter.ItemStyle;
import com.sellalia.common.contentlist.ContentListAdapter.ListItemType;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.Content.Type;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CatalogItemFactory extends ContentParser {

    @Nullable
    @Override
    public final Content parseContent(JSONObject data) {
        // With no style, media items get a ContentItem with no list item type.
        return createItem(data, null);
    }

    @Nullable
    @Override
    public final Content parseContentWithStyle(JSONObject data, ItemStyle style) {
        return createItem(data, style);
    }

    /**
     * Returns null for null data, an unrecognized type id, a type other than the media types and
     * POLL, a missing renderer or list item type, or any exception while building the item, which
     * is logged.
     */
    @Nullable
    public final ContentItem createItem(JSONObject data, ItemStyle style) {
        ContentItem item = null;
        if (data != null) {

            // optInt gives 0 when the field is absent or not numeric, so such data goes through
            // Type.fromId with id 0.
            int contentTypeId = data.optInt("contentType");
            Type contentType = Type.fromId(contentTypeId);

            if (contentType == null) {
                Logger.warn(logClass, "Content type not recognized: " + contentTypeId);
            } else {
                try {
                    switch (contentType) {
                        case VIDEO:case AUDIO:case IMAGE:case ARTICLE:case PLAYLIST:case PLUG:case GALLERY:
                            ListItemType listItemType;
                            // Without a style the layout is left unset; with one, getListItemType
                            // chooses it from type, subtype and style, and a null choice yields no
                            // item.
                            if (style == null) {
                                item = new ContentItem(data, null);
                            } else {
                                // Check content type to use correct list item type
                                int subTypeVal = data.optInt("contentSubType");
                                Content.SubType subType = Type.subTypeOf(contentType, subTypeVal);
                                listItemType = getListItemType(contentType, subType, style);
                                if (listItemType != null) {
                                    item = new ContentItem(data, listItemType);
                                }
                            }
                            break;
                        case POLL: {
                            ListItemType pollType = ListItemType.POLL;
                            if (pollType.hasRenderer()) {
                                item = new PollItem(data);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the item constructors is logged and turned into a null result
                    // instead of propagating.
                    Logger.error(logClass, "Error parsing item data: ", e);
                    item = null;
                }
            }
        }
        return item;
    }

    /**
     * Returns null when the page item matches no branch or its row has no renderer; a
     * CollectionItem always yields a list, possibly empty, flattened from its modules in order.
     */
    @Nullable
    public final List<ContentItem> createFeedItems(PageItem pageItem, ItemStyle style) {
        List<ContentItem> items = null;
        if (pageItem instanceof FeaturedItem) {
            ListItemType featuredLayout = ListItemType.FEATURED_MODULE;
            if (featuredLayout.hasRenderer()) {
                items = new ArrayList<>(1);
                items.add(new ContentAssetItem(featuredLayout, pageItem));
            }

        } else if (pageItem instanceof SingleFeed) {
            ListItemType singleLayout = ListItemType.SINGLE_MODULE;
            if (singleLayout.hasRenderer()) {
                items = new ArrayList<>(1);
                items.add(new ContentAssetItem(singleLayout, pageItem));
            }

        } else if (pageItem instanceof CollectionItem) {
            CollectionItem collectionItem = (CollectionItem) pageItem;
            items = new ArrayList<>();
            // Recurses with the same style, so nested collections are flattened; modules whose
            // result is reported empty by isEmptyCollection are skipped.
            for (PageItem inner : collectionItem.modules) {
                List<ContentItem> innerItems = createFeedItems(inner, style);
                if (!ContentHelper.isEmptyCollection(innerItems)) {
                    items.addAll(innerItems);
                }
            }

        } else if (pageItem instanceof ContentListItem) {
            ContentListItem contentItem = (ContentListItem) pageItem;
            // HERO style builds only the hero row, and only when the module has a collection hero;
            // any other style wraps every content of the list.
            if (style == ItemStyle.HERO) {
                ListItemType heroType = ListItemType.HERO_IMAGE;
                if (heroType.hasRenderer() && pageItem.hasCollectionHero()) {
                    items = new ArrayList<>(1);
                    items.add(new ContentAssetItem(heroType, pageItem));
                }

            } else {
                // Populate module with appropriate item type
                List<Content> contentItems = contentItem.getItems();
                items = ContentItem.wrapContents(contentItems);
            }
        } else if (pageItem instanceof CurrentContentItem) {
            ContentItem content = ((CurrentContentItem) pageItem).content;
            if (content != null) {
                // A video gets only a header row; an article that is not premium gets the full
                // expanded layout below; other types and premium articles give null.
                boolean groupItems = content.type == Type.VIDEO;
                if (groupItems) {
                    ListItemType videoHeader = ListItemType.VIDEO;
                    if (videoHeader.hasRenderer()) {
                        items = new ArrayList<>(3);

                        ContentItem headerContent = new ContentItem(content, videoHeader);
                        items.add(headerContent);
                    }

                } else if (content.type == Content.Type.ARTICLE && !content.isPremium()) {

                    // For an article the list is non-null even if no row ends up in it.
                    items = new ArrayList<>();
                    // Build header
                    ListItemType articleHeader = ListItemType.ARTICLE_HEADER;
                    // The header is skipped when both the title and the avatar URL are empty.
                    if (articleHeader.hasRenderer() && (!TextUtils.isEmpty(content.title) || !TextUtils.isEmpty(content.avatarUrl))) {
                        ContentItem headerContent = new ContentItem(content, articleHeader);
                        items.add(headerContent);
                    }

                    // Build HTML body if included
                    if (ListItemType.ARTICLE_HTML.hasRenderer() && !TextUtils.isEmpty(content.description)) {
                        ContentItem htmlContent = new ContentItem(ListItemType.ARTICLE_HTML);
                        htmlContent.description = content.description;
                        items.add(htmlContent);
                    }

                    // Add macro data to attach to each article pixel
                    StatsPixel.Builder pixelBuilder = new StatsPixel.Builder()
                        .setSiteId(content.siteId)
                        .setContentName(content.title)
                        .setIncludeViewport()
                        .setPixelType(StatsPixel.PixelType.ARTICLE);

                    //Send main article pixel
                    pixelBuilder.setHasContent(true)
                        .setContentId(content.id)
                        .setContentIdRequired()
                        .setContentType(content.type)
                        .send();
                    // The main article pixel has already been sent before this loop. The same
                    // builder, still holding the site, name, viewport and article macros, is
                    // reused for each embedded video or image pixel with hasContent false and that
                    // section's id and type. These pixels are sent every time this method expands
                    // the article.
                    for (HtmlContentItem section : content.articleSections) {

                        // Build out sections/content blocks
                        if (section.content != null) {
                            // A section may add both its content row and an HTML row, content
                            // first, so the rows follow the section order.
                            ContentItem sectionContent = section.content;
                            // Track views for each embedded video inside article
                            if (sectionContent.type == Type.VIDEO) {
                                pixelBuilder.setHasContent(false)
                                    .setContentId(sectionContent.id)
                                    .setContentIdRequired()
                                    .setPosition(0)
                                    .setContentType(sectionContent.type)
                                    .send();
                            }
                            // Send view pixel for each image that is inside the article
                            else if (sectionContent.type == Type.IMAGE) {
                                pixelBuilder.setHasContent(false)
                                    .setContentId(sectionContent.id)
                                    .setContentIdRequired()
                                    .setContentType(sectionContent.type)
                                    .send();
                            }
                            // Every non-null section content becomes its own row, whatever its
                            // type; only videos and images also send pixels.
                            items.add(sectionContent);
                        }

                        // Build html blocks for plain html
                        if (ListItemType.ARTICLE_HTML.hasRenderer() && !TextUtils.isEmpty(section.htmlContent)) {
                            ContentItem htmlContent = new ContentItem(ListItemType.ARTICLE_HTML);
                            htmlContent.description = section.htmlContent;
                            items.add(htmlContent);
                        }
                    }

                    // Build inline ad block
                    ListItemType adType = ListItemType.ARTICLE_INLINE_AD;
                    // The inline ad row is added after all sections.
                    if (adType.hasRenderer()) {
                        ContentItem action = new ContentItem(adType);
                        items.add(action);
                    }
                }
            }

        } else if (pageItem instanceof NextContentItem) {

            // Wraps the page item's current content in a single NEXT_CONTENT row; a null current
            // content gives null.
            ListItemType nextItemType = ListItemType.NEXT_CONTENT;
            if (nextItemType.hasRenderer()) {
                ContentItem headerContent = ((NextContentItem) pageItem).currentContent;
                if (headerContent != null) {
                    items = new ArrayList<>(1);
                    items.add(new ContentItem(headerContent, nextItemType));
                }
            }
        }

        return items;
    }


    /**
     * Protected videos use MyStuffItem. Other videos, and audio, article, playlist and gallery
     * content, use NEXT_CONTENT for NEXT style or the content's own list item type otherwise.
     * POLL, IMAGE, PLUG and a null type give null.
     */
    @Nullable
    public final ContentItem createItemFromContent(@NonNull Content content, ItemStyle style) {
        ContentItem item = null;
        Content.Type type = content.type;
        try {
            if (type != null) {
                switch (content.type) {
                    case POLL:
                        // Not used
                        break;

                    case VIDEO:
                        // History items and protected items use the my-stuff layout
                        boolean isProtected = content instanceof HistoryItem
                                || (content instanceof ContentItem && ((ContentItem) content).favorited);
                        // An unprotected video has no break here and falls through to the shared
                        // case below.
                        if (isProtected) {

                            ListItemType favType = ListItemType.MY_STUFF;
                            if (favType.hasRenderer()) {
                                item = new MyStuffItem(content);
                            }

                            break;
                        }
                    case AUDIO:
                    case ARTICLE:
                    case PLAYLIST:
                    case GALLERY:
                        // Example: an article with style NEXT becomes a NEXT_CONTENT row whatever
                        // its own listItemType; without NEXT, a null listItemType gives no row.
                        ListItemType listType = style == ItemStyle.NEXT ? ListItemType.NEXT_CONTENT : content.listItemType;
                        if (listType != null && listType.hasRenderer()) {
                            item = new ContentItem(content, listType);
                        }

                        break;

                    case IMAGE:
                        break;
                    case PLUG:
                        break;
                }
            }
        } catch (Exception e) {
            // The type is non-null here because the switch only runs for a non-null type.
            Logger.error(logClass, "Error parsing item from content: " + content.type.name() + ", " + content.id);
            item = null;
        }
        return item;
    }

}
