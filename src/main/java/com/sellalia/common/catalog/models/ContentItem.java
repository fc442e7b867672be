/*
 * Extends the base Content model for the catalog. The JSON constructor adds the publish date,
 * license partner and comment count, plus data for each type: related items and polls for video
 * and audio, article sections, playlist children, gallery images and image dimensions. Extra
 * fields travel through a Parcel after the superclass's fields, and copyTo and mergeFrom carry
 * them between instances. Thumbnail URLs live in a small array whose slot 0 is the primary URL,
 * and getThumbnail caches resized URLs per flags value until a different size index is requested.
 * Items sort newest first and are equal when id, title and description match, which playlist
 * de-duplication relies on.
 */
package com.sellalia.common.catalog.models;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.contentlist.a.PollItemBase;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.ContentTag;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentItem extends Content implements Comparable {
    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    /**
     * Created on first use by getItemFactory and then shared by all instances. It hands each JSON
     * object to the ContentParser singleton, which must be a CatalogItemFactory, with no item
     * style.
     */
    private static JsonUtils.JsonObjectParser<ContentItem> itemFactory;

    /**
     * canClick calls this listener when it is set, and reports false when it is null.
     */
    public View.OnClickListener clickListener;
    public PollItemBase menuListener;

    public boolean highlighted;


    @Override
    public int compareTo(@NonNull Object another) {
        // Compares the argument's date to this one's, which reverses natural order, so a sort with
        // this comparison puts the most recent publishDate first.
        return ((ContentItem) another).publishDate.compareTo(this.publishDate);
    }

    @NonNull
    private static JsonUtils.JsonObjectParser<ContentItem> getItemFactory() {
        if (itemFactory == null) {
            itemFactory = new JsonUtils.JsonObjectParser<ContentItem>() {
                @Nullable
                @Override
                public ContentItem parse(JSONObject json) {
                    return ((CatalogItemFactory) ContentParser.getInstance()).createItem(json, null);
                }
            };
        }
        return itemFactory;
    }

    /**
     * Returns null for null input. Otherwise it returns a list of the same size and order, reusing
     * existing ContentItem instances and wrapping any other Content through the copy constructor.
     */
    @Nullable
    public static ArrayList<ContentItem> wrapContents(List<Content> contents) {
        if (contents == null) {
            return null;
        }
        final ArrayList<ContentItem> out = new ArrayList<>(contents.size());
        for (Content content : contents) {
            if (content instanceof ContentItem) {
                out.add((ContentItem) content);
            } else {
                out.add(new ContentItem(content));
            }
        }
        return out;
    }


    /**
     * Only the JSON constructor sets this, and only for GALLERY items. writeToParcel and copyTo do
     * not carry it, so an unparceled item has it null and a copy target keeps its own value.
     */
    public ArrayList<ContentItem> galleryImages;


    public ContentItem() {
        super();
        // -1 marks that no resized thumbnail cache exists yet, so the first getThumbnail call with
        // a non-negative size index allocates one.
        thumbnailSizeIndex = -1;
    }

    public ContentItem(ContentListAdapter.ListItemType type) {
        super(type);
        thumbnailSizeIndex = -1;
    }

    public ContentItem(Content c) {
        super(c);
        thumbnailSizeIndex = -1;
    }

    public ContentItem(Content c, ContentListAdapter.ListItemType type) {
        super(c, type);
        thumbnailSizeIndex = -1;
    }

    public ContentItem(JSONObject data, ContentListAdapter.ListItemType type) {
        // The superclass parses the shared fields and sets type, which the switch below depends
        // on. A null data object stops here, leaving only the defaults.
        super(data, type);
        thumbnailSizeIndex = -1;

        if (data == null) {
            return;
        }

        // Falls back to dateCreated when publishDate is blank. If both are blank, publishDate
        // stays null.
        String dateString = data.optString("publishDate");
        if (ContentHelper.isBlankOrNull(dateString)) {
            dateString = data.optString("dateCreated");
        }
        if (!ContentHelper.isBlankOrNull(dateString)) {
            publishDate = ContentHelper.parseDate(dateString);
        }
        JSONObject licenseData = data.optJSONObject("contentLicense");
        // The partner name is stored only when the license asks for its message to be shown.
        if (licenseData != null && licenseData.optBoolean("showLicenseMessage")) {
            licensePartner = licenseData.optString("partnerName");
        }
        commentCount = data.optInt("commentCount");

        switch (this.type) {
            case VIDEO:
            case AUDIO:
                final JSONArray relations = data.optJSONArray("contentRelations");
                final int relationCount = (relations != null ? relations.length() : 0);
                if (relationCount > 0) {
                    final CatalogItemFactory itemFactory = (CatalogItemFactory) ContentParser.getInstance();
                    final int siteId = PageBuilder.getSiteId();
                    // Seeded with this item's own id so that a relation pointing back at the item
                    // is skipped. The set is shared by polls and other relations, so an id appears
                    // at most once across both lists.
                    final HashSet<Integer> seenIds = new HashSet<>();

                    seenIds.add(id);
                    relatedItems = new ArrayList<>(relationCount);
                    relatedPolls = new ArrayList<>(relationCount);

                    for (int i = 0; i < relationCount; ++i) {
                        final JSONObject obj = relations.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        if (Type.POLL == Type.fromName(obj.optString("relatedToContentTypeString"))) {
                            JSONObject poll = obj.optJSONObject("content");
                            // Poll relations are built through the item factory in DETAILS style,
                            // and anything that does not come back as a PollItem is dropped.
                            ContentItem pollItem = poll != null ? itemFactory.createItem(poll, ContentListAdapter.ItemStyle.DETAILS) : null;
                            // Each accepted poll gets extraCount set to relatedPollEventTime
                            // multiplied by 1000, so 5 becomes 5000.
                            if (pollItem instanceof PollItem && !seenIds.contains(pollItem.id)) {
                                ((PollItem) pollItem).extraCount = obj.optInt("relatedPollEventTime") * 1000;
                                relatedPolls.add((PollItem) pollItem);
                                seenIds.add(pollItem.id);
                            }
                        } else {
                            RelatedItem relatedItem = new RelatedItem(obj);
                            // A related item is kept when its id is unseen and its site id is
                            // either 0 or equal to the current site id from PageBuilder.
                            if (!seenIds.contains(relatedItem.id) && (relatedItem.siteId == 0 || relatedItem.siteId == siteId)) {
                                relatedItems.add(relatedItem);
                                seenIds.add(relatedItem.id);
                            }
                        }
                    }
                    // Trims the capacity reserved for every relation down to what was kept. With
                    // no relations, neither list is assigned.
                    relatedItems.trimToSize();
                    relatedPolls.trimToSize();
                }
                // Only the movie subtype keeps a poster; every other video or audio item has
                // posterUrl set to null.
                posterUrl = subType == VideoSubType.MOVIE ? data.optString("posterArt") : null;
                break;

            case ARTICLE:
                articleSections = JsonUtils.parseArray(data.optJSONArray("articleSections"), HtmlContentItem.getFactory());
                break;

            case PLAYLIST:
                // Playlist children are created through the shared item factory and marked merged
                // before de-duplication.
                children = JsonUtils.parseArray(data.optJSONArray("contents"), getItemFactory());
                // The LinkedHashSet drops later entries that are equal by id, title and
                // description and keeps first-seen order, so [A, B, A again] becomes [A, B].
                if (!ContentHelper.isEmptyCollection(children)) {
                    for (ContentItem item : children) {
                        item.merged = true;
                    }
                    // remove duplicates
                    children = new ArrayList<>(new LinkedHashSet<>(children));
                }
                // childCount comes from the server's count, not from the parsed children, so the
                // two are set independently.
                childCount = data.optInt("childrenCount");
                break;

            case GALLERY:
                galleryImages = JsonUtils.parseArray(data.optJSONArray("images"), getItemFactory());
                childCount = data.optInt("childrenCount");
                break;

            case IMAGE:
                String imageFileUri = data.optString("imageFileUri");
                // An empty imageFileUri falls back to contentUrl for the stream URL.
                streamUrl = TextUtils.isEmpty(imageFileUri) ? data.optString("contentUrl") : imageFileUri;
                width = data.optInt("width");
                height = data.optInt("height");
                break;
        }
    }

    /**
     * Reads the superclass fields first, then this class's fields in exactly the order
     * writeToParcel writes them.
     */
    protected ContentItem(@NonNull Parcel in) {
        super(in);
        thumbnailSizeIndex = -1;

        displayType = in.readInt();
        rank = in.readInt();
        int thumbCount = in.readInt();
        // A zero count means writeToParcel wrote no array, so thumbnailUrls stays null.
        if (thumbCount > 0) {
            thumbnailUrls = new String[thumbCount];
            in.readStringArray(thumbnailUrls);
        }
        posterUrl = in.readString();
        commentCount = in.readInt();
        comments = in.readArrayList(Comment.class.getClassLoader());
        final long pubDate = in.readLong();
        // writeToParcel stores -1 for a missing date, so a negative value leaves publishDate null.
        if (pubDate >= 0) {
            publishDate = new Date(pubDate);
        }
        rating = in.readFloat();
        sequence = in.readInt();
        externalId = in.readString();
        tags = in.readArrayList(ContentTag.class.getClassLoader());
        favorited = 1 == in.readByte();
        featured = 1 == in.readByte();
        articleSections = in.readArrayList(HtmlContentItem.class.getClassLoader());
        children = in.readArrayList(ContentItem.class.getClassLoader());
        childCount = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Fields not written here, including licensePartner, relatedItems, relatedPolls,
        // galleryImages and the listeners, come back with default values after unparceling.
        super.writeToParcel(dest, flags);

        dest.writeInt(displayType);
        dest.writeInt(rank);
        // The count is written before the array so that the reader can size its buffer for
        // readStringArray.
        int thumbCount = 0;
        if (thumbnailUrls != null) {
            thumbCount = thumbnailUrls.length;
            dest.writeInt(thumbnailUrls.length);
        } else {
            dest.writeInt(0);
        }
        if (thumbCount > 0) {
            dest.writeStringArray(thumbnailUrls);
        }
        dest.writeString(posterUrl);
        dest.writeInt(commentCount);
        dest.writeList(comments);
        dest.writeLong(publishDate == null ? -1 : publishDate.getTime());
        dest.writeFloat(rating);
        dest.writeInt(sequence);
        dest.writeString(externalId);
        dest.writeList(tags);
        dest.writeByte((byte) (favorited ? 1 : 0));
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeList(articleSections);
        dest.writeList(children);
        dest.writeInt(childCount);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public final void mergeFrom(@NonNull Content source) {
        // Beyond the superclass merge, only the comment count and license partner are taken, and
        // only when the source is a ContentItem.
        super.mergeFrom(source);

        if (source instanceof ContentItem) {
            ContentItem s = (ContentItem) source;
            commentCount = s.commentCount;
            licensePartner = s.licensePartner;
        }
    }

    @Override
    public final void copyTo(@NonNull Content target) {
        super.copyTo(target);

        if (target instanceof ContentItem) {
            ContentItem t = (ContentItem) target;
            t.displayType = displayType;
            t.rank = rank;
            if (thumbnailUrls != null) {
                // The target always gets a four-slot array. Source URLs beyond four are dropped
                // and missing ones stay null, so two URLs give [u0, u1, null, null].
                t.thumbnailUrls = new String[4];
                System.arraycopy(thumbnailUrls, 0, t.thumbnailUrls, 0, Math.min(thumbnailUrls.length, 4));
            } else {
                t.thumbnailUrls = null;
            }
            // Resets the target's resize cache so that it is rebuilt from the copied URLs.
            t.thumbnailSizeIndex = -1;
            t.resizedThumbnails = null;
            t.posterUrl = posterUrl;
            t.commentCount = commentCount;
            t.publishDate = publishDate;
            t.rating = rating;
            t.sequence = sequence;
            t.viewCount = viewCount;
            t.externalId = externalId;
            t.licensePartner = licensePartner;
            t.favorited = favorited;
            t.featured = featured;
            // Lists are copied into new ArrayLists, but their elements are shared with the source.
            t.relatedItems = relatedItems != null ? new ArrayList<>(relatedItems) : null;
            t.relatedPolls = relatedPolls != null ? new ArrayList<>(relatedPolls) : null;
            t.articleSections = articleSections != null ? new ArrayList<>(articleSections) : null;
            t.children = children != null ? new ArrayList<>(children) : null;
            t.childCount = childCount;
            t.width = width;
            t.height = height;
        }
    }

    @Override
    public boolean canClick(View v) {
        // Returning true means the listener ran for this click; false means no listener was set.
        if (clickListener != null) {
            clickListener.onClick(v);
            return true;
        }
        return false;
    }


    /**
     * Passes the callback to every related poll before storing it, so the polls and this item
     * report to the same adapter callback.
     */
    public final void setAdapterCallback(ContentListAdapter.ReadyCallback adapterCallback) {
        if (relatedPolls != null) {
            for (PollItem poll : relatedPolls) {
                poll.setAdapterCallback(adapterCallback);
            }
        }
        this.adapterCallback = adapterCallback;
    }

    /**
     * Does nothing until setAdapterCallback has supplied a callback.
     */
    @UiThread
    public void fireCallback() {
        if (adapterCallback != null) {
            adapterCallback.onReady();
        }
    }


    @Override
    public final void setThumbnailUrl(String url) {
        // A null or empty URL is ignored, leaving any existing thumbnail in place.
        if (!TextUtils.isEmpty(url)) {
            if (thumbnailUrls == null) {
                // Four slots are allocated but only slot 0 is written here; getThumbnail reads the
                // other slots by flags value.
                thumbnailUrls = new String[4];
            }
            thumbnailUrls[0] = url;

            // stored thumbnail url changed, invalidate scaled value
            if (resizedThumbnails != null) {
                resizedThumbnails[0] = null;
            }
        }
    }

    public final boolean hasNoThumbnail() {
        // Asks the superclass with a null context and force set to false, so the check makes no
        // resize request here.
        return (thumbnailUrls == null || thumbnailUrls[0] == null) && super.getScaledThumbnail(null, false) == null;
    }

    @Nullable
    @Override
    public final String getScaledThumbnail(@NonNull Context context, boolean force) {
        // Uses slot 0 first and falls back to the superclass only when slot 0 is missing. The
        // fallback result is stored, so later calls skip the fallback.
        String url = thumbnailUrls == null ? null : thumbnailUrls[0];
        if (url == null) {
            // attempt to retrieve any supplied thumbnail url
            url = super.getScaledThumbnail(context, force);
            setThumbnailUrl(url);
        }
        // force asks for a size-limited URL. The resized URL is returned but not stored.
        if (force && url != null) {
            final Resources r = context.getResources();
            final DisplayMetrics dm = r.getDisplayMetrics();
            final int maxWidth = r.getDimensionPixelSize(R.dimen.thumbnail_max_width);
            final int maxHeight = r.getDimensionPixelSize(R.dimen.thumbnail_max_height);

            // The width limit is used unless only a height limit is set. On a 1080 by 1920 screen
            // with a 600 px max width, width = min(1920, 600) = 600 and height is 0. With max
            // width 0, max height 300 and a 360 dp smallest width, height becomes 300.
            if (maxWidth > 0 || maxHeight <= 0) {
                url = ContentHelper.getResizedImageUrl(url, Math.min(Math.max(dm.widthPixels, dm.heightPixels), maxWidth), 0);
            } else {
                url = ContentHelper.getResizedImageUrl(url, 0, Math.min(r.getConfiguration().smallestScreenWidthDp, maxHeight));
            }
        }
        return url;
    }

    // scaled thumbnails helpers
    private int thumbnailSizeIndex;
    /**
     * Source thumbnail URLs. setThumbnailUrl and getScaledThumbnail use slot 0 as the primary URL.
     */
    private String[] thumbnailUrls;
    /**
     * Resized URLs indexed by the flags passed to getThumbnail. They are valid only for the size
     * index held in thumbnailSizeIndex.
     */
    private String[] resizedThumbnails;
    private ContentListAdapter.ReadyCallback adapterCallback;
    public int width;
    public int height;

    @Override
    public final String getThumbnail(@NonNull Context context, int flags, int sizeIndex) {
        // With no URLs yet, takes the superclass thumbnail as slot 0. If that is empty too, there
        // is nothing to resize.
        if (thumbnailUrls == null) {
            setThumbnailUrl(super.getThumbnail(context, flags, sizeIndex));
            if (thumbnailUrls == null) {
                return null;
            }
        }
        // A new size index discards every cached resize, because the target dimensions change.
        if (sizeIndex != thumbnailSizeIndex) {
            thumbnailSizeIndex = sizeIndex;
            resizedThumbnails = new String[thumbnailUrls.length];
        }
        // flags doubles as the cache index. A value beyond the array is never cached and is
        // resized on every call.
        String url = resizedThumbnails == null
                                     ||  resizedThumbnails.length <= flags ? null : resizedThumbnails[flags];
        if (url == null) {
            // A superclass thumbnailUrl takes precedence over the slot matching flags.
            url = thumbnailUrl;
            if (url == null && flags < thumbnailUrls.length) {
                url = thumbnailUrls[flags];
            }
            if (url != null) {
                final Resources r = context.getResources();
                final int width, height;
                // Size index 1 maps to the medium dimensions and 2 to the large ones. Any other
                // value, including -1, uses the small dimensions.
                switch (sizeIndex) {
                    case 1:
                        width = r.getDimensionPixelSize(R.dimen.thumbnail_video_medium_width);
                        height = r.getDimensionPixelSize(R.dimen.thumbnail_video_medium_height);
                        break;
                    case 2:
                        width = r.getDimensionPixelSize(R.dimen.thumbnail_video_large_width);
                        height = r.getDimensionPixelSize(R.dimen.thumbnail_video_large_height);
                        break;
                    default:
                        width = r.getDimensionPixelSize(R.dimen.thumbnail_video_small_width);
                        height = r.getDimensionPixelSize(R.dimen.thumbnail_video_small_height);
                        break;
                }
                // Caps the request. A width over 550 resizes to width 550 alone; otherwise a
                // height over 309 resizes to height 309 alone; otherwise both dimensions are used.
                // So 640 by 360 gives (550, 0), 320 by 400 gives (0, 309), and 320 by 180 stays
                // (320, 180).
                url = width > 550 ? ContentHelper.getResizedImageUrl(url, 550, 0) : height > 309 ? ContentHelper.getResizedImageUrl(url, 0, 309) : ContentHelper.getResizedImageUrl(url, width, height);
                if (resizedThumbnails != null && flags < resizedThumbnails.length) {
                    resizedThumbnails[flags] = url;
                }
            }
        }
        return url;
    }

    /**
     * rank, displayType and rating are private and move between instances only through the parcel
     * and copyTo.
     */
    private int rank;
    private int displayType;
    public String posterUrl;
    public int commentCount;
    public ArrayList<Comment> comments;
    public Date publishDate;
    private float rating;
    public int sequence;
    public String externalId;
    public String licensePartner;
    public boolean favorited;
    public boolean featured;
    public ArrayList<ContentItem> children;
    public int childCount;
    public ArrayList<RelatedItem> relatedItems;
    public ArrayList<HtmlContentItem> articleSections;
    public ArrayList<PollItem> relatedPolls;

    /**
     * Hashes the same three fields that equals compares, so equal items hash alike. Together these
     * two methods drive the LinkedHashSet de-duplication of playlist children.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a plain ContentItem with
        // the same fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ContentItem other = (ContentItem) obj;
        return id == other.id && (title == other.title || (title != null && title.equals(other.title))) && (description == other.description || (description != null && description.equals(other.description)));
    }

    @Override
    public final void setOwnerUrl(String ownerUrl) {
        // The owner URL is stored at most once: after a non-empty value is set, later calls are
        // ignored. The stored value is pushed to the related items present at that moment.
        if (TextUtils.isEmpty(this.ownerUrl) && !TextUtils.isEmpty(ownerUrl)) {
            this.ownerUrl = ownerUrl;
            if (relatedItems != null) {
                for (RelatedItem relatedItem : relatedItems) {
                    relatedItem.setOwnerUrl(this.ownerUrl);
                }
            }
        }
    }

    @Override
    public final int getVideoCount() {
        // A playlist reports the server-supplied childrenCount rather than counting its parsed
        // children.
        return type == Type.PLAYLIST ? childCount : super.getVideoCount();
    }
}
