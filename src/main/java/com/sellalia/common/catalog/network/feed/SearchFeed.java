/*
 * Pages through search results for one query and one content type, fetching page by page and
 * collecting summary-style catalog items. fetchPage builds the request URL, reads the JSON reply,
 * turns each entry of its "data" array into an item and moves pageNumber forward, or sets it to -1
 * to mark the end. loadMore fetches only while hasMore reports pages left and adds each page to
 * the shared results list through appendItems. A loading flag, checked and set under the object
 * lock, makes an overlapping fetchPage return null rather than send a second request.
 */
package com.sellalia.common.catalog.network.feed;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFeed implements PageBuilder.Pageable<ContentItem> {

    public final String query;
    private final Content.Type contentType;

    /**
     * Read and written only inside synchronized (this) blocks in fetchPage, so checking it and
     * setting it happen as one step.
     */
    private boolean loading;
    /**
     * Stays null until the first non-null list is appended, so getItems and loadMore can return
     * null.
     */
    protected ArrayList<ContentItem> results;
    /**
     * Next 1-based page to request; -1 means paging is over, which is the only value hasMore
     * treats as the end.
     */
    public int pageNumber = 1;
    /**
     * Taken from the first response whose "total" is non-zero, then kept for all later pages.
     */
    public int totalCount;

    public SearchFeed(String query, Content.Type contentType) {
        this.query = query;
        this.contentType = contentType;
    }

    @Override
    @SuppressWarnings("unused")
    @Nullable
    public final String getUri() {
        // No fixed URI exists because fetchPage builds a new request URL for each page.
        return null;
    }

    @Override
    @Nullable
    public final ArrayList<ContentItem> getItems() {
        return results;
    }

    @Nullable
    public final ArrayList<ContentItem> loadMore() {
        // If fetchPage returns null (a fetch already running, or no JSON came back), appendItems
        // ignores it and results stays as it was.
        if (hasMore()) appendItems(fetchPage());
        return results;
    }

    @Override
    public final boolean hasMore() {
        return pageNumber != -1;
    }

    @Override
    public final int getPageSize() {
        // Matches the literal page size of 20 that buildRequestJson sends and that fetchPage
        // compares against.
        return 20;
    }

    @Override
    public final void replaceItems(List<? extends ContentItem> items) {
        // Clears the existing list instead of replacing it, so a list already handed out by
        // getItems sees the new contents; null items leave it empty.
        if (results != null) {
            results.clear();
        }
        appendItems(items);
    }

    @Override
    public final void appendItems(List<? extends ContentItem> items) {
        // A null list is ignored; the first non-null list is copied into a new ArrayList, and
        // later ones are added to it.
        if (items != null) {
            if (results != null) {
                results.addAll(items);
            }
            else {
                results = new ArrayList<>(items);
            }
        }
    }

    @Nullable
    public final ArrayList<ContentItem> fetchPage() {
        boolean shouldLoad;
        // The check and the set are done under one lock so only one caller gets shouldLoad true at
        // a time.
        synchronized (this) {
            if (!loading) {
                loading = true;
                shouldLoad = true;
            }
            else {
                shouldLoad = false;
            }
        }

        ArrayList<ContentItem> returnedItems = null;
        if (shouldLoad) {

            // The search endpoint gets two query parameters: the page-builder version string and
            // the request JSON from buildRequestJson, which appendQueryParameter encodes.
            final String apiUrl = Uri.parse(ContentHelper.getApiUrl(R.string.api_search))
                    .buildUpon()
                    .appendQueryParameter(
                            "version",
                            BaseApplication.getInstance().getString(R.string.page_builder_version)
                    )
                    .appendQueryParameter("apiRequestJson", buildRequestJson(query, contentType, pageNumber))
                    .build()
                    .toString();
            final JSONObject jsonData = new PageBuilderApiClient().fetchJson(apiUrl);

            if (jsonData != null) {
                returnedItems = new ArrayList<>();

                JSONArray array = jsonData.optJSONArray("data");

                // Read only while still zero; a reply with total 0 leaves it 0, so the next reply
                // is read again.
                if (totalCount == 0) {
                    totalCount = jsonData.optInt("total");
                }

                // A missing "data" array counts as an empty page.
                int itemCount = array != null ? array.length() : 0;
                if (itemCount > 0) {
                    for (int i = 0; i < itemCount; i++) {
                        returnedItems.add(
                                ((CatalogItemFactory) ContentParser.getInstance()).createItem(
                                        array.optJSONObject(i),
                                        ContentListAdapter.ItemStyle.SUMMARY
                                )
                        );
                    }

                    // The decision uses totalCount, not the size of this page: with total 45, page
                    // 1 moves pageNumber to 2; with total 12, it becomes -1 after the first page.
                    if (totalCount >= 20) {
                        pageNumber++;
                    } else {
                        pageNumber = -1;
                    }
                } else {
                    // An empty page ends paging.
                    pageNumber = -1;
                }
            }

            // Cleared after the request whether it worked or not; if jsonData was null, pageNumber
            // is unchanged, so the next call asks for the same page again.
            synchronized (this) {
                loading = false;
            }
        }

        return returnedItems;
    }

    /**
     * Returns null for an empty query or a negative page; otherwise a JSON object with
     * contentTypes holding the one type label, the trimmed query as q, pageSize 20 and pageNumber.
     */
    private static String buildRequestJson(@NonNull String query, @NonNull Content.Type type, int pageNumber) {
        if (TextUtils.isEmpty(query) || pageNumber < 0) {
            return null;
        }

        JSONObject requestJson = new JSONObject();

        try {
            ArrayList<String> filters = new ArrayList<>();
            filters.add(type.label);

            requestJson.put("contentTypes", new JSONArray(filters));
            requestJson.put("q", query.trim());
            requestJson.put("pageSize", 20);
            requestJson.put("pageNumber", pageNumber);
        }
        catch (JSONException e) {
            // On a JSONException the fields added before the failure are still returned.
            Logger.warn(SearchFeed.class, "Error", e);
        }

        return requestJson.toString();
    }
}
