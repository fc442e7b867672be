/*
 * Models one piece of catalogue content (video, audio, article, poll and so on) that can be built
 * from a server JSON object, copied, merged with a fuller version of itself, or sent through a
 * Parcel. The JSON constructor fills the common fields. For video and audio it then hands either
 * the object itself or its first alternate-media entry to applyVariableDetails. That method builds
 * the resolution-keyed mediaFiles table and the HLS master stream URL through buildHlsUrl and
 * addStreamUrl. setToken runs last so that it can rewrite the query string of every media URL
 * already built. writeToParcel and the Parcel constructor must read and write the same fields in
 * the same order.
 */
package com.sellalia.common.network.pagebuilder;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.webkit.URLUtil;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListAdapter.ItemStyle;
import com.sellalia.common.contentlist.ContentListAdapter.ListItemType;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.util.JsonUtils;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Content implements Parcelable, ContentListAdapter.ContentItem {

    /**
     * Each id is the numeric value read from the JSON "contentType" field, and each label,
     * lowercased, is the key fromName looks up. The ids are not contiguous, so for example
     * fromId(9) finds nothing.
     */
    public static enum Type {
        VIDEO(1, "Video"),
        IMAGE(2, "Image"),
        GALLERY(3, "Gallery"),
        PLAYLIST(4, "Playlist"),
        SERIES(5, "Series"),
        PLUG(6, "Plug"),
        GAME(7, "Game"),
        ARTICLE(8, "Article"),
        AUDIO(11, "Audio"),
        POLL(12, "Poll");

        public final int id;
        public final String label;

        Type(int id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Get the subtype for this content type that matches with the given ID.
         *
         * @param id The subtype ID.
         * @return The subtype, or null if no subtypes are defined or this type is not handled.
         */
        @Nullable
        public final SubType getSubType(int id) {
            // Only VIDEO and PLUG have subtype tables; every other type returns null whatever the
            // id is. For example, PLUG with id 10 gives PARTNER, while VIDEO with id 10 gives
            // null.
            SubType subType = null;
            if (this == VIDEO) {
                subType = videoSubTypes.get(id);
            } else if (this == PLUG) {
                subType = plugSubTypes.get(id);
            }
            return subType;
        }

        @Nullable
        public static Type fromName(String name) {
            // The lookup is case-insensitive because typesByName is keyed by lowercased labels, so
            // "VIDEO" and "video" both give VIDEO; a null name gives null.
            return (name != null ? typesByName.get(name.toLowerCase()) : null);
        }

        public static Type fromId(int id) {
            // SparseArray.get returns null for an id with no entry, so an unknown or missing id
            // (such as 0) gives null.
            return types.get(id);
        }

        /**
         * Get the content subtype for the given content type and subtype ID.
         *
         * @param type The content type.
         * @param subTypeId The content subtype ID.
         * @return The subtype, or null if the content type is not handled or doesn't have a subtype ID.
         */
        @Nullable
        public static SubType subTypeOf(Type type, int subTypeId) {
            // This is a null-tolerant wrapper around getSubType, so callers holding a possibly
            // null type need no check of their own.
            return (type != null ? type.getSubType(subTypeId) : null);
        }
    }

    /**
     * A single subType field can hold either a VideoSubType or a PlugSubType; only getId is
     * written to a Parcel, and the Parcel constructor resolves it again through the content type.
     */
    public static interface SubType {
        int getId();

        String getLabel();
    }

    public static enum VideoSubType implements SubType {
        MOVIE(1, "Movie"),
        TRAILER(2, "Trailer");

        public final int id;
        public final String label;

        VideoSubType(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public final int getId() {
            return id;
        }

        @Override
        public final String getLabel() {
            return label;
        }
    }

    public static enum PlugSubType implements SubType {
        /**
         * Id 0 matters here: a JSON object without "contentSubType" yields optInt 0, so a PLUG
         * item resolves to STANDARD, whereas a VIDEO item resolves to no subtype.
         */
        STANDARD(0, "None"),
        PARTNER(10, "PartnerPlug"),
        CONTENT(12, "ContentPlug");

        public final int id;
        public final String label;

        PlugSubType(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public final int getId() {
            return id;
        }

        @Override
        public final String getLabel() {
            return label;
        }
    }

    /**
     * These id-to-enum tables back Type.getSubType and are filled once, in the static block below.
     */
    private static final SparseArray<VideoSubType> videoSubTypes;
    private static final SparseArray<PlugSubType> plugSubTypes;

    static {
        VideoSubType[] videoSubTypeValues = VideoSubType.values();
        videoSubTypes = new SparseArray<VideoSubType>(videoSubTypeValues.length);
        for (VideoSubType videoSubType : videoSubTypeValues) {
            videoSubTypes.put(videoSubType.id, videoSubType);
        }
        PlugSubType[] plugSubTypeValues = PlugSubType.values();
        plugSubTypes = new SparseArray<PlugSubType>(plugSubTypeValues.length);
        for (PlugSubType plugSubType : plugSubTypeValues) {
            plugSubTypes.put(plugSubType.id, plugSubType);
        }
    }

    /**
     * These are the lookup tables for Type.fromId and Type.fromName; typesByName holds lowercased
     * labels so that name lookup can ignore case.
     */
    private static final SparseArray<Type> types;
    private static final HashMap<String, Type> typesByName;

    static {
        Type[] values = Type.values();
        types = new SparseArray<Type>(values.length);
        typesByName = new HashMap<String, Type>(values.length);
        for (Type type : values) {
            types.put(type.id, type);
            typesByName.put(type.label.toLowerCase(), type);
        }
    }

    /**
     * Only the ordinal is written to a Parcel, with -1 standing for null, so reordering these
     * constants would change how stored parcels read back.
     */
    public static enum EmbedSource {
        YOU_TUBE("YouTube");

        public final String label;

        EmbedSource(String label) {
            this.label = label;
        }
    }

    /**
     * The type of this content.
     */
    public Type type;

    /**
     * The list item type will determine what view will be used in a ContentList when this piece
     * of content is inflated.
     *
     * @see ListItemType
     */
    public ListItemType listItemType;

    public int id;

    /**
     * Any id of zero or below falls back to the PageBuilder site id. For example, a JSON object
     * without "siteId" yields optInt 0, so the PageBuilder value is used instead.
     */
    protected final void setSiteId(int siteId) {
        this.siteId = (siteId > 0 ? siteId : PageBuilder.getSiteId());
    }
    public int siteId;

    public String title;

    public String description;

    public SubType subType;

    /**
     * The number of times this content was viewed.
     */
    public int viewCount;

    /**
     * This is the unscaled source URL; getThumbnail and getScaledThumbnail derive resized URLs
     * from it through Utils.getResizedImageUrl.
     */
    protected String thumbnailUrl;

    public String uri;
    
    public int totalShares;

    /**
     * The run length of this content.
     */
    public int runLength;
    
    public boolean locked;

    public boolean sponsored;

    protected String ownerUrl;
    
    /**
     * Null or empty values are ignored, so an owner URL that is already set is never cleared
     * through this setter.
     */
    public void setOwnerUrl(String ownerUrl) {
        if (!TextUtils.isEmpty(ownerUrl)) {
            this.ownerUrl = ownerUrl;
        }
    }

    public final String getOwnerUrl() {
        return ownerUrl;
    }

    /**
     * These are set only when the content is locked and an alternate-media entry exists: they hold
     * that entry's id and title, while the media fields describe the alternate.
     */
    public int alternateId;
    public String alternateTitle;

    /**
     * Determines if we should be displaying a preroll ad for this content. Defaults to 3.
     */
    public int prerollAllowed;

    /**
     * Id of the parent series this content is apart of, if any.
     */
    public int seriesId;

    /**
     * The type of thumbnail this instance currently caches.
     */
    private int thumbnailSize;

    /**
     * The cached thumbnail image url.
     */
    private String cachedThumbnail;

    /**
     * This is the query string that setToken and appendToken put after "?" on stream and media
     * URLs.
     */
    protected String token;

    public Marker marker;

    public ContentExtras extras;

    public int extrasState;

    /**
     * It becomes true when any HLS "play" entry kept in mediaFiles has a height of 720 or more.
     */
    private boolean hasHighResolution;

    /**
     * It is parsed from "videoCount" and forced to 0 for MOVIE items.
     */
    private int videoCount;

    protected boolean premium;
    
    public String partnerName;

    public String audienceRating;

    public ArrayList<PageReference> channels;

    public ArrayList<ContentTag> tags;

    public String seriesName;

    public ArrayList<String> categories;
    
    public EmbedSource embedSource;
    public String embedId;
    /**
     * The key is a vertical resolution, or a value derived from the file name or bit rate when no
     * height is given. Key 0 holds either the single fallback entry or the stream URL added by
     * addStreamUrl.
     */
    public SparseArray<VideoVersion> mediaFiles;
    /**
     * This holds the HLS master URL built by buildHlsUrl, with ".flv" replaced by ".mp4" and the
     * token applied.
     */
    protected String streamUrl;
    public String audioFileUri;
    public String playbackUrl;
    public ArrayList<AdPod> adBreaks;
    public boolean isStream;
    public Date livestreamDate;
    public String shareUrl;
    /** The list this item was opened from and its place in it, if any (MainActivity.openContent). */
    public PageBuilder.Pageable<? extends Content> source;
    public int sourcePosition;
    public String avatarUrl;
    public String uploadedBy;
    /**
     * It is set only by mergeFrom, and it is carried along by copyTo and the Parcel round trip.
     */
    public boolean merged;

    public int minimumSubscriptionLevel;

    /**
     * Both free-preview counts stay 0 unless the JSON has a "freePreviewView" object.
     */
    public int freePreviewViewCount;

    public int remainingFreePreviewViewCount;

    /**
     * Get the type of content specified in the given json response.
     *
     * @param jsonContent The raw json content object.
     * @return The matching content type, or null if jsonContent is null or an unrecognized type was encountered.
     */
    @Nullable
    public static Type typeOf(JSONObject jsonContent) {
        // A missing "contentType" reads as 0, and no Type has id 0, so such an object also gives
        // null.
        return (jsonContent != null ? Type.fromId(jsonContent.optInt("contentType")) : null);
    }

    /**
     * It holds the runtime class, so log lines from subclasses are tagged with the subclass, not
     * Content.
     */
    protected final Class<?> contentClass;

    public Content() {
        contentClass = getClass();
    }

    public Content(ListItemType listItemType) {
        this();
        this.listItemType = listItemType;
    }

    /**
     * A null source leaves every field at its default; otherwise copyTo does the copying, so its
     * depth rules apply here as well.
     */
    public Content(Content content) {
        this();
        if (content != null) {
            content.copyTo(this);
        }
    }

    public Content(Content content, ListItemType listItemType) {
        this(content);
        this.listItemType = listItemType;
    }

    /**
     * The read order and widths must match writeToParcel exactly: bytes for hasHighResolution and
     * locked, ints for isStream, merged and premium. A -1 sentinel marks a null listItemType,
     * subType, embedSource or livestreamDate.
     */
    protected Content(@NonNull Parcel in) {
        this.contentClass = getClass();
        // The type is stored as an ordinal. writeToParcel writes 0 for a null type, so such
        // content reads back as the first constant, VIDEO.
        this.type = Type.values()[in.readInt()];
        int listItemTypeId = in.readInt();
        if (listItemTypeId >= 0) {
            this.listItemType = ListItemType.values()[listItemTypeId];
        }
        this.id = in.readInt();
        this.siteId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        int subTypeId = in.readInt();
        // The subtype was written as its id, not its ordinal, so it is resolved again through the
        // type's own subtype table.
        if (subTypeId >= 0 && type != null) {
            this.subType = type.getSubType(subTypeId);
        }
        this.viewCount = in.readInt();
        this.thumbnailUrl = in.readString();
        this.streamUrl = in.readString();
        // This pairs with writeValue in writeToParcel, which writes the SparseArray of
        // VideoVersion entries together with its type marker.
        this.mediaFiles = (SparseArray<VideoVersion>)in.readValue(VideoVersion.class.getClassLoader());
        this.playbackUrl = in.readString();
        this.audioFileUri = in.readString();
        this.token = in.readString();
        this.hasHighResolution = in.readByte() == 1;
        this.videoCount = in.readInt();
        this.partnerName = in.readString();
        this.prerollAllowed = in.readInt();
        this.audienceRating = in.readString();
        this.channels = in.readArrayList(PageReference.class.getClassLoader());
        this.tags = in.readArrayList(ContentTag.class.getClassLoader());
        this.seriesName = in.readString();
        this.categories = in.readArrayList(String.class.getClassLoader());
        this.uri = in.readString();
        this.totalShares = in.readInt();
        this.runLength = in.readInt();
        this.locked = in.readByte() == 1;
        this.ownerUrl = in.readString();
        this.isStream = in.readInt() == 1;
        this.seriesId = in.readInt();
        {
            int embedSourceIndex = in.readInt();
            if (embedSourceIndex >= 0) {
                this.embedSource = EmbedSource.values()[embedSourceIndex];
            }
        }
        this.embedId = in.readString();
        this.adBreaks = in.readArrayList(AdPod.class.getClassLoader());
        {
            long livestreamTimeMillis = in.readLong();
            if (livestreamTimeMillis >= 0) {
                this.livestreamDate = new Date(livestreamTimeMillis);
            }
        }
        this.merged = in.readInt() == 1;
        this.avatarUrl = in.readString();
        this.uploadedBy = in.readString();
        this.premium = in.readInt() == 1;
        this.minimumSubscriptionLevel = in.readInt();
        this.embedVideoCode = in.readString();
        this.shareUrl = in.readString();
    }

    /**
     * Populates this content object using data in the given json object.
     *
     * @param jsonContent       The json object to use.
     * @param listItemType      The list item type to use while rendering this content.
     */
    public Content(JSONObject jsonContent, ListItemType listItemType) {
        // The JSON object is unchanged; a null JSON object leaves everything except listItemType
        // at its default. Where several keys can supply a value, the order of the fallbacks below
        // decides which one wins.
        this();
        this.listItemType = listItemType;
        if (jsonContent != null) {
            id = jsonContent.optInt("id");
            setSiteId(jsonContent.optInt("siteId"));
            title = jsonContent.optString("title");
            
            type = Content.typeOf(jsonContent);

            Type contentType = Content.typeOf(jsonContent);
            // The subtype is looked up from the raw type before the VIDEO fallback below, so
            // content with an unrecognised type ends with a null subType.
            subType = (contentType != null ? contentType.getSubType(jsonContent.optInt("contentSubType")) : null);

            // Unknown types are kept as VIDEO so that later code always has a non-null type; the
            // error is logged only in debug builds.
            if (type == null) {
            	if (Logger.debug) {
            		Logger.error(contentClass, "Unrecognized content type id (" + jsonContent.optInt("contentType") + ") for content: " + jsonContent.optInt("id"));
            	}
            	type = Type.VIDEO;
            }
            
            premium = jsonContent.optBoolean("isPremium");

            minimumSubscriptionLevel = jsonContent.optInt("minimumSubscriptionLevel");

            JSONObject freePreviewView = jsonContent.optJSONObject("freePreviewView");

            if (null != freePreviewView) {
                freePreviewViewCount = freePreviewView.optInt("freePreviewViewCount");

                remainingFreePreviewViewCount = freePreviewView.optInt("remainingFreePreviewViewCount");
            }

            if (type == Type.VIDEO || type == Type.AUDIO) {
                // canAccess receives this object after premium, minimumSubscriptionLevel and the
                // free-preview counts are set. Only VIDEO and AUDIO items compute locked here;
                // other types leave it false.
                locked = !LoginSession.canAccess(this);

                if (locked) {
                    // When locked, the media fields come from the first "alternateMedia" entry if
                    // there is one. Otherwise the item's own data is used, which is the same path
                    // as for unlocked content.
                    JSONArray alternateMedia = jsonContent.optJSONArray("alternateMedia");
                    JSONObject alternateMediaVariable = (null != alternateMedia) ? alternateMedia.optJSONObject(0) : null;

                    if (null != alternateMediaVariable) {
                        applyVariableDetails(alternateMediaVariable);

                        alternateId = alternateMediaVariable.optInt("id");
                        alternateTitle = alternateMediaVariable.optString("title");
                    } else {
                        applyVariableDetails(jsonContent);
                    }
                } else {
                    applyVariableDetails(jsonContent);
                }
            }

            description = jsonContent.optString("description");

            JSONObject defaultThumbObj = jsonContent.optJSONObject("defaultThumbnail");
            // "defaultThumbnail" may be an object with a "url" or a plain string; when both forms
            // are blank, the first entry of "thumbnails" is used.
            String thumbUrl = (defaultThumbObj != null ? defaultThumbObj.optString("url") : jsonContent.optString("defaultThumbnail"));
            if (!Utils.isBlankOrNull(thumbUrl)) {
                setThumbnailUrl(thumbUrl);
            } else {
                JSONArray thumbnails = jsonContent.optJSONArray("thumbnails");
                JSONObject thumbnail = (thumbnails != null ? thumbnails.optJSONObject(0) : null);
                if (thumbnail != null) {
                    setThumbnailUrl((thumbUrl = thumbnail.optString("url")));
                }
            }

            String videoCount = jsonContent.optString("videoCount");

            // For example, "videoCount":"5" on a series gives 5, while the same value on a MOVIE,
            // or a missing value, gives 0.
            this.videoCount = (!TextUtils.isEmpty(videoCount) && subType != Content.VideoSubType.MOVIE ?
                    Integer.parseInt(videoCount) : 0);

            this.partnerName = jsonContent.isNull("contentPartnerName") ? null : jsonContent.optString("contentPartnerName");
            this.prerollAllowed = jsonContent.optInt("prerollAllowed", 3);

            // The rating is taken from "audienceRating", then "audience", then "Audience". A JSON
            // null at each step means the next key is tried, and the final fallback is an empty
            // string rather than null.
            this.audienceRating = jsonContent.isNull("audienceRating") ? null : jsonContent.optString("audienceRating");
            if (TextUtils.isEmpty(this.audienceRating)) {
                this.audienceRating = jsonContent.isNull("audience") ? null : jsonContent.optString("audience");
            }
            if (TextUtils.isEmpty(this.audienceRating)) {
                this.audienceRating = jsonContent.isNull("Audience") ? "" : jsonContent.optString("Audience");
            }

            this.channels = JsonUtils.parseArray(jsonContent.optJSONArray("channels"), PageReference.getFactory());

            this.tags = JsonUtils.parseArray(jsonContent.optJSONArray("contentTags"), ContentTag.getFactory());

            this.seriesName = jsonContent.optString("seriesName");

            if (Utils.isBlankOrNull(seriesName)) {
                seriesName = null;
            }

            // Each entry of "category" contributes its "categoryName", and a missing array ends as
            // an empty list, so categories is never null after this constructor.
            this.categories = JsonUtils.parseArray(jsonContent.optJSONArray("category"), new JsonUtils.JsonObjectParser() {
                @Override
                public Object parse(@NonNull JSONObject jsonObject) {
                    return jsonObject.optString("categoryName");
                }
            });
            if (this.categories == null) {
                this.categories = new ArrayList<>();
            }
            final String contentUri = jsonContent.optString("uri");
            // uri is overwritten only by a non-empty value; contentUri is kept as a local so it
            // can serve as the last share URL fallback below.
            if (!TextUtils.isEmpty(contentUri)) {
                this.uri = contentUri;
            }
            this.totalShares = jsonContent.optInt("totalShares");

            this.viewCount = jsonContent.optInt("viewCount");

            this.seriesId = jsonContent.optInt("seriesId");


            // A non-blank "thirdPartyUniqueId", or failing that "thirdPartyId", marks the item as
            // a YouTube embed with that id.
            String thirdPartyId = jsonContent.optString("thirdPartyUniqueId");
            if (Utils.isBlankOrNull(thirdPartyId)) {
                thirdPartyId = jsonContent.optString("thirdPartyId");
            }
            if (!Utils.isBlankOrNull(thirdPartyId)) {
                embedSource = EmbedSource.YOU_TUBE;
                embedId = thirdPartyId;
            }

            // The share URL is taken from "shareUrl", then "siteUrl", then the item's "uri", using
            // the first one that is not empty.
            shareUrl = jsonContent.optString("shareUrl");

            if (TextUtils.isEmpty(shareUrl)) {
                shareUrl = jsonContent.optString("siteUrl");

                if (TextUtils.isEmpty(shareUrl)) {
                    if (!TextUtils.isEmpty(contentUri)) {
                        shareUrl = contentUri;
                    }
                }
            }

            avatarUrl = jsonContent.optString("avatarUrl");
            uploadedBy = jsonContent.optString("siteUserUploadedBy");

            // Last watch position
            JSONObject memberLastWatch = jsonContent.optJSONObject("memberLastWatch");
            // The position is in seconds, read from "videoPositionInSeconds" of the member's
            // last-watch record; without that record it stays 0.
            if (memberLastWatch != null) {
                lastWatchPosition = memberLastWatch.optInt("videoPositionInSeconds");
            }

            // runLength keeps any value applyVariableDetails already took from contentMedia when
            // the top level has no "runLength".
            runLength = jsonContent.optInt("runLength", runLength);
            sponsored = jsonContent.optBoolean("sponsored");
            // This must run after applyVariableDetails: streamUrl and mediaFiles are built while
            // token is still null, and this call puts the token onto all of them.
            setToken(jsonContent.optString("token"));
        }
    }

    /**
     * Fills the type-dependent and media fields from either the main object or an alternate-media
     * entry. It may change type, and then listItemType, to match that entry. mediaFiles,
     * hasHighResolution, audioFileUri and streamUrl are rebuilt from its media arrays.
     */
    private void applyVariableDetails(@NonNull JSONObject contentObject) {
        Type prevType = type;
        type = typeOf(contentObject);

        if (type == null) {
            if (Logger.debug) {
                Logger.warn(contentClass, "Unrecognized content type id (" + contentObject.optInt("contentType") + ") in variable details of content: " + contentObject.optInt("id"));
            }
            type = Type.VIDEO;
        }

        // When the type changes, a list item type that is already set is remapped for the new type
        // with the DETAILS style. A null mapping is refused so that the view lookup never receives
        // null.
        if (type != prevType && listItemType != null) {
            ListItemType newListItemType =
                    ContentParser.getInstance().getListItemType(type, subType, ItemStyle.DETAILS);
            if (newListItemType != null) {
                listItemType = newListItemType;
            } else {
                Logger.error(contentClass, "ListItemType attempted to auto-update to null, which could cause a crash. Change ignored.");
            }
        }

        // Video fields
        audioFileUri = contentObject.optString("audioFileUri");

        final String hlsBaseUrl = contentObject.optString("hlsUri");

        // Prefer mediaFiles, fall back to contentMedia
        JSONArray contentMediaArray = contentObject.optJSONArray("mediaFiles");
        // "contentMedia" is used only when "mediaFiles" is missing or empty.
        if (contentMediaArray == null || contentMediaArray.length() <= 0) {
            contentMediaArray = contentObject.optJSONArray("contentMedia");
        }
        int mediaFileCount = (contentMediaArray != null ? contentMediaArray.length() : 0);
        VideoVersion firstUrl = null, fullFirstUrl = null;
        if (mediaFileCount > 0) {
            Resources resources = BaseApplication.getAppResources();
            JSONObject mediaObj;
            VideoVersion videoVersion;
            String hlsPostfix = resources.getString(R.string.hls_play_list_postfix);

            String url;
            int verticalResolution;
            // The flag and the table are reset so that results from an earlier call do not carry
            // over.
            hasHighResolution = false;
            mediaFiles = new SparseArray<>(mediaFileCount);
            for (int i = 0; i < mediaFileCount; i++) {
                mediaObj = contentMediaArray.optJSONObject(i);
                videoVersion = new VideoVersion(mediaObj);
                // Entries are kept only when the object has an "hlsUri" and the entry's purpose is
                // "play". Without an HLS base URL nothing is added, and the empty-table branch
                // below runs.
                if (!TextUtils.isEmpty(hlsBaseUrl)) {
                    if (videoVersion.mediaPurpose.equalsIgnoreCase("play")) {
                        verticalResolution = videoVersion.height;
                        // With no height, the key is parsed from a "-<number>_kbps" suffix in the
                        // URL. For example, ".../clip-1200_kbps.mp4" gives 1200.
                        if (verticalResolution < 0) {
                            url = videoVersion.url;
                            int lastDashLoc = url.lastIndexOf('-');
                            int kbpsSuffixLoc = url.lastIndexOf("_kbps");
                            if (lastDashLoc > 0 && kbpsSuffixLoc > lastDashLoc) {
                                // Use the bit rate given in the video url
                                verticalResolution = Integer.parseInt(url.substring(lastDashLoc + 1, kbpsSuffixLoc));
                            }
                            // Can't get a resolution value, use the bit rate instead
                            if (verticalResolution <= 0) {
                                // If that also fails, the bit rate is used; values above 2000 are
                                // divided by 1024 in integer arithmetic, so a bit rate of 2500
                                // gives key 2.
                                verticalResolution = videoVersion.bitRate;
                                if (verticalResolution > 2000) {
                                    verticalResolution /= 1024;
                                }
                            }
                        }
                        // Entries with a negative key or a bit rate under 64 are not kept. Kept
                        // entries have their URL replaced by "hlsUri,bitRate,postfix", and an
                        // entry with a key already present replaces the earlier one.
                        if (verticalResolution >= 0 && videoVersion.bitRate >= 64) {
                            videoVersion.url = hlsBaseUrl + "," + videoVersion.bitRate + "," + hlsPostfix;
                            mediaFiles.put(verticalResolution, videoVersion);
                            hasHighResolution |= videoVersion.height >= 720;
                        } else if (firstUrl == null) {
                            firstUrl = videoVersion;
                        }
                        // This tracks the play entry with the lowest bit rate, whether kept or
                        // rejected; it feeds the audio fallback below.
                        if (fullFirstUrl == null || videoVersion.bitRate < fullFirstUrl.bitRate) {
                            fullFirstUrl = videoVersion;
                        }
                    }
                }
            }

            // For example, with hlsUri "B" and a lowest bit rate of 400, audioFileUri becomes
            // "B,400," followed by the postfix string.
            if (TextUtils.isEmpty(audioFileUri) && fullFirstUrl != null) {
                audioFileUri = hlsBaseUrl + "," + fullFirstUrl.bitRate + "," + hlsPostfix;
            }
            // With nothing kept, the table holds at most the first rejected entry at key 0, and no
            // master stream URL is built.
            if (mediaFiles.size() == 0) {
                if (firstUrl != null) {
                    mediaFiles.put(0, firstUrl);
                }
                Logger.warn(contentClass, "No videos with height or bitrate included");
            } else {
                buildHlsUrl(hlsBaseUrl);
            }
        } else {
            // Content with no media arrays ends with null mediaFiles, which copyTo and mergeFrom
            // treat as meaning no media.
            mediaFiles = null;
            hasHighResolution = false;
        }
        playbackUrl = contentObject.optString("playbackUrl");

        // runLength comes from the first "contentMedia" entry only, even when the media table
        // above was built from "mediaFiles".
        JSONArray mediaArr = contentObject.optJSONArray("contentMedia");
        JSONObject mediaObj = null;
        if (mediaArr != null) {
            mediaObj = mediaArr.optJSONObject(0);

            if (mediaObj != null) {
                runLength = mediaObj.optInt("runLength");
            }
        }
        isStream = contentObject.optBoolean("isStream");

        livestreamDate = Utils.parseDate(contentObject.optString("livestreamDate"));

        // Ads
        adBreaks = JsonUtils.parseArray(contentObject.optJSONArray("adBreaks"), AdPod.getFactory());

        embedVideoCode = contentObject.optString("embedVideoCode");
    }

    @Override
    @Nullable
    public final ListItemType getType() {
        return listItemType;
    }

    @Override
    public boolean canClick(View view) {
        return false;
    }

    /**
     * Builds the HLS master URL from the HLS base URL and the bit rates in mediaFiles, taken in
     * ascending key order. For example, base "B" with bit rates 800, 1500 and 3000 on any other
     * network class gives "B,800,1500," plus the postfix.
     */
    private void buildHlsUrl(String hlsBaseUrl) {
        int size = mediaFiles.size();
        int networkClass = NetworkUtils.getNetworkClass();

        StringBuilder hlsMasterUrlBuilder = new StringBuilder(200);
        hlsMasterUrlBuilder.append(hlsBaseUrl);

        // Bit rates of 2500 and above are only added on the fastest network class.
        int bitRate;
        VideoVersion videoVersion;
        for (int i = 0; i < size; i++) {
            videoVersion = mediaFiles.valueAt(i);
            bitRate = videoVersion.bitRate;
            // The bit rate filter uses the entry's bit rate, not its key, so an entry keyed at 2
            // after the 1024 division is still left out if its bit rate is 2500 or more.
            if (bitRate < 2500 || networkClass == Integer.MAX_VALUE) {
                hlsMasterUrlBuilder.append(",");
                hlsMasterUrlBuilder.append(bitRate);
            }
        }

        String masterUrl = hlsMasterUrlBuilder.append(",")
                .append(BaseApplication.getAppResources().getString(R.string.hls_play_list_postfix))
                .toString();

        // addStreamUrl stores the master URL as streamUrl and also adds it to mediaFiles at key 0
        // unless an entry already has that URL.
        addStreamUrl(masterUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(type == null ? 0 : type.ordinal());
        // A -1 here marks a null list item type; a null type above has no such marker and is
        // written as 0.
        dest.writeInt(listItemType == null ? -1 : listItemType.ordinal());
        dest.writeInt(id);
        dest.writeInt(siteId);
        dest.writeString(title);
        dest.writeString(description);
        // The subtype is written by id because VideoSubType and PlugSubType share one field and
        // have no common ordinal space.
        dest.writeInt(subType == null ? -1 : subType.getId());
        dest.writeInt(viewCount);
        dest.writeString(thumbnailUrl);
        dest.writeString(streamUrl);
        dest.writeValue(mediaFiles);
        dest.writeString(playbackUrl);
        dest.writeString(audioFileUri);
        dest.writeString(token);
        dest.writeByte((byte) (hasHighResolution ? 1 : 0));
        dest.writeInt(videoCount);
        dest.writeString(partnerName);
        dest.writeInt(prerollAllowed);
        dest.writeString(audienceRating);
        dest.writeList(channels);
        dest.writeList(tags);
        dest.writeString(seriesName);
        dest.writeList(categories);
        dest.writeString(uri);
        dest.writeInt(totalShares);
        dest.writeInt(runLength);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeString(ownerUrl);
        dest.writeInt(isStream ? 1 : 0);
        dest.writeInt(seriesId);
        dest.writeInt(embedSource != null ? embedSource.ordinal() : -1);
        dest.writeString(embedId);
        dest.writeList(adBreaks);
        // A -1 here stands for no livestream date, and the Parcel constructor creates a Date only
        // for values of 0 or more.
        dest.writeLong(livestreamDate == null ? -1 : livestreamDate.getTime());
        dest.writeInt(merged ? 1 : 0);
        dest.writeString(avatarUrl);
        dest.writeString(uploadedBy);
        dest.writeInt(premium ? 1 : 0);
        dest.writeInt(minimumSubscriptionLevel);
        dest.writeString(embedVideoCode);
        dest.writeString(shareUrl);
    }

    /**
     * Takes playback data from a fuller copy of the same item while keeping this object's identity
     * and listing fields. Blank strings and a null mediaFiles from other do not overwrite existing
     * values. The remaining fields are copied even when other's values are null or zero.
     */
    public void mergeFrom(@NonNull Content other) {
        merged = true;

        this.audioFileUri = (!Utils.isBlankOrNull(other.audioFileUri) ? other.audioFileUri : this.audioFileUri);
        this.mediaFiles = (other.mediaFiles != null ? other.mediaFiles : this.mediaFiles);
        this.streamUrl = (!Utils.isBlankOrNull(other.streamUrl) ? other.streamUrl : this.streamUrl);
        this.playbackUrl = (!Utils.isBlankOrNull(other.playbackUrl) ? other.playbackUrl : this.playbackUrl);
        // These fields are taken from other unconditionally, so a merge can clear adBreaks,
        // livestreamDate or embedVideoCode.
        this.isStream = other.isStream;
        this.livestreamDate = other.livestreamDate;
        this.adBreaks = other.adBreaks;
        this.lastWatchPosition = other.lastWatchPosition;
        this.embedVideoCode = other.embedVideoCode;
        this.freePreviewViewCount = other.freePreviewViewCount;
        this.remainingFreePreviewViewCount = other.remainingFreePreviewViewCount;
        this.locked = other.locked;
    }

    /**
     * Copies this content's state to the <code>other</code> content parameter.  This method is a
     * shallow copy.
     *
     * @param other The destination content object.
     */
    public void copyTo(@NonNull Content other) {
        // mediaFiles gets a new or cleared table but shares its VideoVersion objects. channels,
        // tags and adBreaks get new lists holding the same elements, categories shares the same
        // list, and livestreamDate gets a new Date. The thumbnail cache fields are not copied, so
        // the copy resizes again on its first getThumbnail call.
        other.type = this.type;
        other.listItemType = this.listItemType;
        other.id = this.id;
        other.siteId = this.siteId;
        other.title = this.title;
        other.description = this.description;
        other.subType = this.subType;
        other.viewCount = this.viewCount;
        other.thumbnailUrl = this.thumbnailUrl;
        other.streamUrl = this.streamUrl;
        // An existing table in other is cleared and refilled instead of replaced; copying key by
        // key keeps the resolution keys.
        if (this.mediaFiles != null) {
            VideoVersion videoVersion;
            int size = this.mediaFiles.size();
            int videoKey;
            if (other.mediaFiles == null) {
                other.mediaFiles = new SparseArray<>(size);
            } else {
                other.mediaFiles.clear();
            }
            for (int i = 0; i < size; i++) {
                videoKey = this.mediaFiles.keyAt(i);
                videoVersion = this.mediaFiles.valueAt(i);
                other.mediaFiles.put(videoKey, videoVersion);
            }
        } else {
            other.mediaFiles = null;
        }
        other.playbackUrl = this.playbackUrl;
        other.audioFileUri = this.audioFileUri;
        other.token = this.token;
        other.hasHighResolution = this.hasHighResolution;
        other.videoCount = this.videoCount;
        other.partnerName = this.partnerName;
        other.prerollAllowed = this.prerollAllowed;
        other.audienceRating = this.audienceRating;
        other.channels = (this.channels != null ? new ArrayList<>(this.channels) : null);
        other.tags = (this.tags != null ? new ArrayList<>(this.tags) : null);
        other.seriesName = this.seriesName;
        // Unlike channels and tags, categories shares one list, so changing it through either
        // object affects both.
        other.categories = this.categories;
        other.uri = this.uri;
        other.runLength = this.runLength;
        other.locked = this.locked;
        other.ownerUrl = this.ownerUrl;
        other.totalShares = this.totalShares;
        other.alternateId = this.alternateId;
        other.alternateTitle = this.alternateTitle;
        other.seriesId = this.seriesId;
        other.embedSource = this.embedSource;
        other.embedId = this.embedId;
        other.adBreaks = this.adBreaks != null ? new ArrayList<>(this.adBreaks) : null;
        other.isStream = this.isStream;
        other.livestreamDate = this.livestreamDate != null ? new Date(this.livestreamDate.getTime()) : null;
        // thumbnailUrl is also set through the setter, so a subclass override of setThumbnailUrl
        // runs for the copy.
        other.setThumbnailUrl(this.thumbnailUrl);
        other.merged = this.merged;
        other.avatarUrl = this.avatarUrl;
        other.uploadedBy = this.uploadedBy;
        other.shareUrl = this.shareUrl;
        other.lastWatchPosition = this.lastWatchPosition;
        other.premium = this.premium;
        other.minimumSubscriptionLevel = this.minimumSubscriptionLevel;
        other.embedVideoCode = this.embedVideoCode;
        other.freePreviewViewCount = this.freePreviewViewCount;
        other.remainingFreePreviewViewCount = this.remainingFreePreviewViewCount;
        other.sponsored = this.sponsored;
    }

    /**
     * Sets streamUrl and makes sure it is also one of the selectable versions in mediaFiles. Empty
     * input changes nothing.
     */
    private void addStreamUrl(String streamUrl) {
        if (!TextUtils.isEmpty(streamUrl)) {
            // When this is called from applyVariableDetails, token is still null, so appendToken
            // leaves the URL unchanged and setToken adds the token later.
            streamUrl = appendToken(streamUrl.replace(".flv", ".mp4"), token);
            this.streamUrl = streamUrl;
            if (mediaFiles != null) {
                VideoVersion videoVersion;
                boolean defaultFileFound = false;
                int size = mediaFiles.size();
                // Check if the default movie file is in media file collection
                for (int i = 0; i < size; i++) {
                    videoVersion = mediaFiles.valueAt(i);
                    // The comparison ignores case and uses the final URL, including any token,
                    // against each version's URL.
                    if (streamUrl.equalsIgnoreCase(videoVersion.url)) {
                        defaultFileFound = true;
                        break;
                    }
                }

                // If the default movie file is not in the collection add it as a media file version
                // with a key of 0
                if (!defaultFileFound) {
                    // SparseArray.append falls back to put when the key is not larger than the
                    // last key, so this entry is inserted at key 0 in order and replaces anything
                    // already there.
                    mediaFiles.append(0, new VideoVersion(streamUrl));
                }
            }
        }
    }

    public final String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Replaces the token on the stream URL and on every media URL by cutting each at its first "?"
     * and appending the new token. For example, with token "t=1", "a.m3u8?x=2" becomes
     * "a.m3u8?t=1". With a null token, media URLs lose their query string.
     */
    private void setToken(String token) {
        this.token = token;

        if (streamUrl != null) {
            streamUrl = appendToken(streamUrl, token);
        }
        if (mediaFiles != null) {
            VideoVersion videoVersion;
            int size = mediaFiles.size();
            for (int i = 0; i < size; i++) {
                videoVersion = mediaFiles.valueAt(i);
                String tempUrl = videoVersion.url;
                int delim = tempUrl.indexOf('?');
                if (delim >= 0) {
                    tempUrl = tempUrl.substring(0, delim);
                }
                // The media URLs are rewritten in place on the shared VideoVersion objects, so
                // copies made by copyTo see the change too.
                if (token != null) {
                    tempUrl += "?" + token;
                }
                videoVersion.url = tempUrl;
            }
        }
    }

    /**
     * Returns the URL with any existing query removed and "?token" appended. For example,
     * "s.mp4?old" with token "k" gives "s.mp4?k". A blank or null token returns the URL unchanged,
     * query included.
     */
    @NonNull
    private static String appendToken(@NonNull String url, String token) {
        // Add the token
        if (!Utils.isBlankOrNull(token)) {
            int delim = url.indexOf('?');
            if (delim >= 0) {
                url = url.substring(0, delim);
            }
            url = url + "?" + token;
        }

        return url;
    }

    public void setThumbnailUrl(String thumbUrl) {
        thumbnailUrl = thumbUrl;
    }

    @Nullable
    public String getScaledThumbnail(Context context, boolean scaled) {
        String thumbnail = thumbnailUrl;
        if (scaled && thumbnail != null && context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_width);
            final int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_height);
            int width, height;
            // This compares width/height with 16/9 without division. For example, on a 1080x1920
            // screen, 9720 <= 30720, so the width is 1080 and the height is 1080*9/16 = 607.
            if (displayMetrics.widthPixels * 9 <= displayMetrics.heightPixels * 16) {
                width = displayMetrics.widthPixels;
                height = width * 9 / 16;
            } else {
                height = displayMetrics.heightPixels;
                width = height * 16 / 9;
            }
            // Each side is capped on its own, so when only one cap applies the 16:9 ratio is not
            // kept.
            int scaledWidth = Math.min(width, maxWidth);
            int scaledHeight = Math.min(height, maxHeight);
            thumbnail = Utils.getResizedImageUrl(thumbnail, scaledWidth, scaledHeight);
        }

        return thumbnail;
    }

    @Nullable
    public String getThumbnail(@NonNull Context context, int position, int thumbnailSize) {
        // The cache holds one URL for one size, so changing the requested size drops it and the
        // next lines rebuild it.
        if (thumbnailSize != this.thumbnailSize) {
            this.thumbnailSize = thumbnailSize;
            cachedThumbnail = null;
        }

        String thumbnail = this.cachedThumbnail;
        // With a null thumbnailUrl nothing is cached, and null is returned on every call.
        if (thumbnail == null && thumbnailUrl != null) {
            int thumbnailWidthDimen, thumbnailHeightDimen;

            final int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_width);
            final int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_height);

            // 1 = medium, 2 = large, anything else = small; the result is capped at the max dimens
            switch (thumbnailSize) {
                case 1:
                    thumbnailWidthDimen = R.dimen.thumbnail_medium_width;
                    thumbnailHeightDimen = R.dimen.thumbnail_medium_height;
                    break;
                case 2:
                    thumbnailWidthDimen = R.dimen.thumbnail_large_width;
                    thumbnailHeightDimen = R.dimen.thumbnail_large_height;
                    break;
                default:
                    thumbnailWidthDimen = R.dimen.thumbnail_small_width;
                    thumbnailHeightDimen = R.dimen.thumbnail_small_height;
            }
            Resources resources = context.getResources();
            int scaledWidth = Math.min(resources.getDimensionPixelSize(thumbnailWidthDimen), maxWidth);
            int scaledHeight = Math.min(resources.getDimensionPixelSize(thumbnailHeightDimen), maxHeight);
            thumbnail = Utils.getResizedImageUrl(thumbnailUrl, scaledWidth, scaledHeight);

            this.cachedThumbnail = thumbnail;
        }

        return thumbnail;
    }

    public int getVideoCount() {
        return videoCount;
    }

    /**
     * Get whether this item is premium or not.
     *
     * @return true if this item is premium.
     */
    public final boolean isPremium() {
        return premium;
    }

    /**
     * Check the content tags for the tag title. If only one tag exists its value is used.
     *
     * @param title The title to look for.
     * @return The matching tag's value if it is an http or https url, otherwise null.
     */
    @Nullable
    public final String findTagUrl(String title) {
        // With exactly one tag, its value is used whatever the title. Otherwise the first tag
        // whose name matches ignoring case is used. The result is kept only when it is an http or
        // https URL, and an empty or null tag list gives null.
        String url = null;
        if (!Utils.isEmptyCollection(tags)) {
            if (tags.size() == 1) {
                url = tags.get(0).value;
            } else {
                ContentTag tag;
                for (int i = 0, size = tags.size(); i < size; i++) {
                    tag = tags.get(i);
                    if (tag.name != null && tag.name.equalsIgnoreCase(title)) {
                        url = tag.value;
                        break;
                    }
                }
            }

            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                url = null;
            }
        }

        return url;
    }
    /**
     * It is set from "embedVideoCode" in applyVariableDetails and carried through mergeFrom,
     * copyTo and the Parcel round trip.
     */
    public String embedVideoCode;

    public static interface Sourced {
        @Nullable
        String getTitle();

        @Nullable
        String getUrl();
    }

    public static interface Marker {

    }

    /**
     * It is given in seconds, from the JSON "memberLastWatch" record; it is copied by copyTo and
     * mergeFrom.
     */
    public int lastWatchPosition;

    /**
     * Creator used to build Content objects from a Parcel.
     */
    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            // This always builds a plain Content from the parcel, whatever class wrote it.
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
