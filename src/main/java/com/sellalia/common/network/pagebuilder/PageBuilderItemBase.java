/*
 * Base for page builder entries: an id, a navigation URL, a title and an optional map of graphic
 * asset URLs keyed by AssetTag. Assets come from a JSON array through parseAssets, or from a
 * Parcel written by writeToParcel where each asset is stored under its tag's string key.
 * loadModules fetches the page behind getUri, either on the calling thread or on an AsyncTask that
 * reports to a callback on the UI thread. Each module in the response becomes a PageItem through
 * PageBuilder.createItem.
 */
package com.sellalia.common.network.pagebuilder;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PageBuilderItemBase {
    /**
     * Each tag carries the key used for it in JSON and in Parcels; keys must be unique, since
     * tagsByKey keeps only the last tag for a repeated key.
     */
    public enum AssetTag {
        COLLECTION_HERO("collection_hero"),
        COLLECTION_THUMB("collection_thumb"),
        NAV_INACTIVE("nav_inactive"),
        NAV_ACTIVE("nav_active"),
        NAV_SELECTED("nav_selected"),
        CONTENT_BACKGROUND("background_phone"),
        SCHEDULE_INFO("Schedule Info"),
        SERIES_LOGO("Series Logo"),
        SERIES_LOGO_COLOR("Series Logo Color"),
        SERIES_THUMB("Series Thumbnail")
        ;

        public final String key;

        AssetTag(String key) {
            this.key = key;
        }

        public static AssetTag fromKey(String key) {
            // Returns null for a key that no tag uses, including null.
            return tagsByKey.get(key);
        }
    }

    static final HashMap<String, AssetTag> tagsByKey;

    static {
        // Filled once when the class initializes, mapping every tag's key back to its tag for
        // fromKey.
        AssetTag[] tags = AssetTag.values();
        tagsByKey = new HashMap<String, AssetTag>(tags.length);
        for (AssetTag tag : tags) {
            tagsByKey.put(tag.key, tag);
        }
    }

    public final int itemId;
    public final String navigationUrl;
    public final String title;
    public final EnumMap<AssetTag, String> assets;

    protected PageBuilderItemBase(int itemId, String navigationUrl, String title) {
        this.itemId = itemId;
        this.navigationUrl = navigationUrl;
        this.title = title;
        assets = null;
    }

    protected PageBuilderItemBase(int itemId, String navigationUrl, String title,
                                  EnumMap<AssetTag, String> assets) {
        this.itemId = itemId;
        this.navigationUrl = navigationUrl;
        this.title = title;
        this.assets = assets;
    }

    protected PageBuilderItemBase(@NonNull Parcel in) {
        itemId = in.readInt();
        navigationUrl = in.readString();
        title = in.readString();
        int assetCount = in.readInt();
        // A written count of 0 covers both a null map and an empty one, so an empty map comes back
        // as null.
        if (assetCount <= 0) {
            assets = null;
        } else {
            assets = new EnumMap<AssetTag, String>(AssetTag.class);
            while (assetCount-- > 0) {
                // Each key is turned back into a tag through fromKey, which gives null for a key
                // that matches no tag.
                AssetTag key = AssetTag.fromKey(in.readString());
                String val = in.readString();
                assets.put(key, val);
            }
        }
    }

    @Nullable
    static EnumMap<AssetTag, String> parseAssets(JSONArray assetsJson) {
        EnumMap<AssetTag, String> assets;
        // A null array yields null, while a present array yields a map that may be empty.
        if (assetsJson == null) {
            assets = null;
        } else {
            assets = new EnumMap<AssetTag, String>(AssetTag.class);
            final int length = assetsJson.length();
            for (int i = 0; i < length; ++i) {
                JSONObject json = assetsJson.optJSONObject(i);
                // Entries that are not objects, carry an unknown "assetTag" or have an empty
                // "assetUrl" are skipped; for a repeated tag the later URL wins.
                if (json == null) {
                    continue;
                }
                AssetTag key = AssetTag.fromKey(json.optString("assetTag"));
                if (key != null) {
                    String val = json.optString("assetUrl");
                    if (!TextUtils.isEmpty(val)) {
                        assets.put(key, val);
                    }
                }
            }
        }
        return assets;
    }

    protected PageBuilderItemBase(int itemId, String navigationUrl, String title, JSONArray assets) {
        this(itemId, navigationUrl, title, parseAssets(assets));
    }

    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(itemId);
        dest.writeString(navigationUrl);
        dest.writeString(title);
        // Writes the count followed by key and value pairs, the layout the Parcel constructor
        // reads back.
        if (assets != null) {
            dest.writeInt(assets.size());
            for (AssetTag tag : assets.keySet()) {
                String key = tag.key;
                String val = getAsset(tag);
                dest.writeString(key);
                dest.writeString(val);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public final String getAsset(AssetTag tag) {
        return assets != null ? assets.get(tag) : null;
    }

    public boolean hasCollectionHero() {
        final AssetTag tag = AssetTag.COLLECTION_HERO;
        return assets != null && assets.containsKey(tag);
    }

    public interface PageModulesCallback {
        @UiThread
        public void onModulesLoaded(PageBuilderItemBase item, ArrayList<PageItem> modules,
                                    Object token);
        @UiThread
        public void onModulesError(PageBuilderItemBase item, String errorMsg, Object token);
    }

    final protected Class<?> declaredClass = getClass();

    @Nullable
    public final ArrayList<PageItem> loadModules(final String sourceUri,
                                                 final PageModulesCallback callback,
                                                 final Object token) {
        ArrayList<PageItem> modules = null;
        // Without a callback the fetch runs on the calling thread, and its result, or null after
        // an error, is returned.
        if (callback == null) {
            try {
                // simply return loaded pages
                modules = fetchModules(null, sourceUri);
            } catch (Exception ex) {
                Logger.warn(declaredClass, "Error loading page modules", ex);
            }
        } else {
            // execute asynchronously
            new AsyncTask<Void, Void, ArrayList<PageItem>>() {
                @Nullable
                @Override
                protected final ArrayList<PageItem> doInBackground(Void... params) {
                    return fetchModules(null, sourceUri);
                }

                @Override
                protected final void onPostExecute(ArrayList<PageItem> modules) {
                    try {
                        // A null result means no response was received, and it is reported as an
                        // error.
                        if (modules != null) {
                            callback.onModulesLoaded(PageBuilderItemBase.this, modules, token);
                        } else {
                            callback.onModulesError(PageBuilderItemBase.this,
                                    "Unable to load page modules", token);
                        }
                    } catch (Exception ex) {
                        // If onModulesLoaded itself throws, the same callback then also receives
                        // onModulesError with the same token.
                        Logger.warn(declaredClass, "Error loading page modules", ex);
                        String errorMsg =
                                ex.getClass().getSimpleName() + ": " + ex.getMessage();
                        callback.onModulesError(PageBuilderItemBase.this, errorMsg, token);
                    }
                }
            }.execute();
        }
        return modules;
    }

    @Nullable
    protected final ArrayList<PageItem> fetchModules(String site, String sourceUri) {
        ArrayList<PageItem> pageModules = null;
        // getUri can be overridden, so subclasses choose which page is requested; loadModules
        // always passes a null site here.
        final Uri.Builder builder = PageBuilder.buildUri(R.string.api_page_get, site)
                .appendQueryParameter("uri", getUri()).appendQueryParameter("version", "3");
        if (sourceUri != null) {
            builder.appendQueryParameter("sourceUri", sourceUri);
        }
        String url = builder.build().toString();
        JSONObject json = new PageBuilderApiClient().fetchJson(url);
        // A null response yields null, while a response without "modules" yields an empty list;
        // entries that are not objects or that createItem rejects are left out.
        if (json != null) {
            JSONArray moduleItems = json.optJSONArray("modules");
            int count = moduleItems != null ? moduleItems.length() : 0;
            pageModules = new ArrayList<PageItem>(count);
            for (int i = 0; i < count; ++i) {
                JSONObject pageItem = moduleItems.optJSONObject(i);
                if (pageItem != null) {
                    PageItem viewModule = PageBuilder.createItem(pageItem);
                    if (viewModule != null) {
                        pageModules.add(viewModule);
                    }
                }
            }
        }
        return pageModules;
    }

    @Nullable
    protected String getUri() {
        return navigationUrl;
    }
}
