/*
 * Pages through watched history. With an auth token, it fetches one page from the watched API and
 * merges it with local video history entries in the same date range. Without a token, it pages the
 * local database alone. The constructor's lastEntry, the last item of the previous page, sets the
 * upper date bound for the local query, and totalPages is set as a side effect of getItems. Static
 * helpers add a stats callback that records views locally, a one-off migration from the legacy
 * HistoryDb, and deleteHistory, which asks the server first and then runs the listener's local
 * delete in the background.
 */
package com.sellalia.common.catalog.history;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a Watched Pager client
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public final class WatchedHistoryPager extends PageBuilderApiClient implements PageBuilder.PageData<ContentItem> {

    private int pageSize;
    private int pageNumber;
    private Content.Type contentType;
    private int totalPages;
    private HistoryItem lastEntry;

    @NonNull
    public static StatsPixel.StatsCallback createStatsListener() {
        // sendContentPixel returns the id of the new local row. onPixelSent later pairs that local
        // id with the server's id so the row can be linked.
        return new StatsPixel.StatsCallback() {
            @Override
            public long sendContentPixel(final Content content, final int resultType, final Integer member_visit, final Integer video_visit) {
                // Insert local stats record.
                return HistoryDatabase.getInstance().insertHistory(content, resultType, member_visit, video_visit);
            }

            @Override
            public void onPixelSent(final long localId, final long remoteId) {
                HistoryDatabase.getInstance().updateMemberId(localId, remoteId);
            }
        };
    }

    public static void migrateLegacyHistory() {
        // Runs in the background. All legacy items are converted and inserted in one batch, and
        // the legacy table is then emptied even if it had no rows.
        ContentHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Find legacy history
                final HistoryDb db = HistoryDb.getInstance();

                final ArrayList<ContentItem> historyItems = db.getAll();
                if (!historyItems.isEmpty()) {
                    // Timestamps start at the current time and rise by 1000 ms per item. Three
                    // items get t, t+1000 and t+2000, so the list position becomes an increasing
                    // lastViewedDate.
                    long historyTime = System.currentTimeMillis();
                    final String[] contentTypes = new String[historyItems.size()];
                    final HistoryItem[] items = new HistoryItem[contentTypes.length];
                    int i = 0;
                    // Convert all legacy data into new structure
                    for (final ContentItem historyItem : historyItems) {
                        final HistoryItem converted = new HistoryItem(historyItem, 1, 0, 0, historyTime);
                        historyTime += 1000; // Step one second per item so the order is kept in the database.
                        items[i] = converted;
                        // The first array passed to insertAll holds each item's id as text, in the
                        // same order as items.
                        contentTypes[i] = String.valueOf(historyItem.id);
                        i++;
                    }

                    HistoryDatabase.getInstance().insertAll(contentTypes, items);
                }
                // Delete all legacy history!
                db.deleteAll();
            }
        }, "Migrating thread");
    }


    public WatchedHistoryPager() {

    }

    public WatchedHistoryPager(final int pageNumber, final int pageSize, @NonNull final Content.Type contentType,
                               @Nullable final HistoryItem lastEntry) {
        // pageNumber is sent to the server unchanged and reduced by one for the local query, so
        // page 1 is local page index 0.
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.contentType = contentType;
        this.lastEntry = lastEntry;
    }

    @Override
    public int getTotalCount() {
        // This is a page count, not an item count. It is set only by getItems: always on the local
        // path, and on the remote path only when an empty page comes back.
        return totalPages;
    }

    @NonNull
    @Override
    public ArrayList<ContentItem> getItems() {
        List<HistoryItem> items = null;
        final ArrayList<ContentItem> retItems = new ArrayList<>();
        if (AccountSession.hasAuthToken()) {

            // Get from feed!
            final Uri.Builder ub = Uri.parse(ContentHelper.getApiUrl(R.string.api_watched_get)).buildUpon();
            ub.appendQueryParameter("pageSize", String.valueOf(pageSize));
            ub.appendQueryParameter("pageNumber", String.valueOf(pageNumber));
            ub.appendQueryParameter("contentTypes", String.valueOf(contentType.id));

            // fetch json & parse
            final JSONObject root = fetchJson(ub.build().toString());
            final ArrayList<HistoryItem> remoteItems = parseEntries(root);

            // Merge remote items with any locally cache entries (at top of list!)
            items = mergeWithLocal(remoteItems);
        } else {
            // When user is not logged in, select only local video content.
            final String where = "type = ?";
            items = HistoryDatabase.getInstance().queryPage(pageSize, pageNumber - 1, where,
                    new String[]{String.valueOf(Content.Type.VIDEO.id)});
            // Local count for the total number of pages.
            final int totalCount = (int) HistoryDatabase.getInstance().countByType(Content.Type.VIDEO);
            // Ceiling division: 45 local videos with pageSize 20 give (45 + 19) / 20 = 3 pages.
            totalPages = (totalCount + pageSize - 1) / pageSize;
        }
        // The result is never null. A missing or empty page becomes an empty list.
        if (items != null && !items.isEmpty()) {
            retItems.addAll(items);
        }
        return retItems;
    }

    public final void deleteHistory(final int[] contentIds, @NonNull final DeleteListener listener) {
        // An empty array returns without calling the listener at all.
        if (contentIds.length == 0) {
            return;
        }

        if (AccountSession.hasAuthToken()) {
            try {
                final StringBuilder builder = new StringBuilder();
                for (final int contentId : contentIds) {
                    // Ids of zero or below are skipped and the trailing comma is trimmed, so {12,
                    // 0, 7} becomes "12,7". If every id is skipped, an empty string is still sent.
                    if (contentId > 0) {
                        builder.append(contentId).append(",");
                    }
                }
                if (builder.length() > 0) {
                    builder.setLength(builder.length() - 1);
                }
                final JSONObject jsonData = new JSONObject();
                jsonData.put("contentIds", builder.toString());
                // The callback completes the listener with true on a response and false on an
                // empty reply.
                requestWithParams(R.string.api_watched_delete, jsonData, new DeleteHistoryCallback(listener));

            } catch (Exception e) {
                // On an exception the error is only logged and the listener is never completed.
                Logger.error(logTag, "error in delete history recorrd", e);
            }
        } else {
            // Logged-out users have no server copy, so the local delete runs at once.
            listener.complete(true);
        }
    }

    @Nullable
    private ArrayList<HistoryItem> parseEntries(@Nullable final JSONObject root) {
        if (root != null) {
            int entryCount = 0;
            final JSONArray jsonEntries = root.optJSONArray("contents");
            if (jsonEntries != null) {
                entryCount = jsonEntries.length();
            }
            // An empty page means the server list has ended. For page 4, totalPages becomes 3.
            if (entryCount == 0) {
                // No more entries. Update totalcount if pager is beyond totalcount value.
                if (pageNumber > 0) {
                    totalPages = pageNumber - 1;
                }
            }
            // Parse all downloaded entries.
            final ArrayList<HistoryItem> items = new ArrayList<>(entryCount);
            HistoryItem entry;
            JSONObject jsonEntry;
            for (int i = 0; i < entryCount; i++) {
                // Array elements that are not JSON objects are skipped.
                jsonEntry = jsonEntries.optJSONObject(i);
                if (jsonEntry != null) {
                    entry = new HistoryItem(jsonEntry);
                    items.add(entry);
                }
            }
            return items;
        }
        return null;
    }

    @Nullable
    private List<HistoryItem> mergeWithLocal(@Nullable final List<HistoryItem> remoteItems) {
        // This is a two-way merge by lastViewedDate. It keeps newest-first order as long as both
        // inputs are already newest-first.
        if (remoteItems != null) {
            final List<HistoryItem> localList = selectDbItems(remoteItems);
            final List<HistoryItem> items = new ArrayList<>();

            final Iterator<HistoryItem> localListIterator = localList.iterator();
            final Iterator<HistoryItem> dbListIterator = remoteItems.iterator();

            HistoryItem local = null;
            HistoryItem db = null;

            if (localListIterator.hasNext()) {
                local = localListIterator.next();
            }
            if (dbListIterator.hasNext()) {
                db = dbListIterator.next();
            }

            // Do the best possible merge of both lists while always keeping the last viewed descending order.
            while (local != null || db != null) {
                boolean checkLocal;

                // The local item wins only when it is strictly newer, so on equal dates the remote
                // item goes first. With local [50, 30] and remote [40, 30], the order is 50
                // (local), 40, 30 (remote), then the local 30 unless equals matches it.
                if (local != null && (db == null || local.lastViewedDate > db.lastViewedDate)) {
                    checkLocal = true;
                } else {
                    checkLocal = false;
                }

                if (checkLocal) {
                    // contains uses HistoryItem.equals to drop an entry already added from either
                    // list.
                    if (!items.contains(local)) {
                        items.add(local);
                    }
                    if (localListIterator.hasNext()) {
                        local = localListIterator.next();
                    } else {
                        local = null;
                    }
                } else {
                    if (!items.contains(db)) {
                        items.add(db);
                    }
                    if (dbListIterator.hasNext()) {
                        db = dbListIterator.next();
                    } else {
                        db = null;
                    }
                }
            }

            return items;
        }

        return null;
    }

    /**
     * On success, performDelete runs on a background thread named DeleteHistory. On failure, the
     * stored message is shown as a long toast.
     */
    public abstract static class DeleteListener {
        private final String errorMessage;

        public DeleteListener(final String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @WorkerThread
        public abstract void performDelete();

        public final void complete(final boolean success) {
            if (success) {
                ContentHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        performDelete();
                    }
                }, "DeleteHistory");
            } else {
                ContentHelper.showToast(errorMessage, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Any response body counts as success; its content is not read.
     */
    public static final class DeleteHistoryCallback implements PageBuilderApiClient.ApiCallback {
        private final DeleteListener listener;

        public DeleteHistoryCallback(final DeleteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(@NonNull JSONObject jsonObject) {
            if (listener != null) {
                listener.complete(true);
            }
        }

        @Override
        public void onEmpty() {
            if (listener != null) {
                listener.complete(false);
            }
        }
    }

    @NonNull
    private List<HistoryItem> selectDbItems(@NonNull final List<HistoryItem> serverList) {

        final String contentType = String.valueOf(Content.Type.VIDEO.id);
        String sql = null;
        String[] args;

        final int size = serverList.size();

        // On the first page, with no lastEntry, the local rows have no upper bound. If the
        // server's oldest item on the page has date 1000, every local video with lastViewedDate >=
        // 1000 is selected. If the server returned nothing, all local videos are selected.
        if (lastEntry == null) {
            // no date constraint from server fetch.
            if (size > 0) {
                final HistoryItem dbItem = serverList.get(size - 1);
                final String lastViewDate = Long.toString(dbItem.lastViewedDate);
                // When no partial existed, select all local items newer then last server.
                sql = "lastViewedDate >= ? " + " and type = ?";
                args = new String[]{lastViewDate, contentType};
            } else {
                // when server returned nothing, we walked to the end of the server list, ergo all local items,
                // no date constraint.
                // Paging class will determine when to stop.
                sql = "type = ?";
                args = new String[]{String.valueOf(Content.Type.VIDEO.id)};
            }
        } else {
            // Query for items in between.
            if (serverList.size() == 0) {
                // no more server items, beyond previous
                final String lastPartialDate = Long.toString(lastEntry.lastViewedDate);
                sql = "lastViewedDate <= ? " + " and type = ?";
                args = new String[]{lastPartialDate, contentType};
            } else {
                // Select all items that lie exactly in the server range, newest to last oldest
                final String lastPartialDate = Long.toString(lastEntry.lastViewedDate);
                final HistoryItem dbItem = serverList.get(size - 1);
                final String lastFavDate;
                lastFavDate = Long.toString(dbItem.lastViewedDate);
                // Half-open range: with the page's oldest at 1000 and lastEntry at 5000, dates
                // from 1000 up to but not including 5000 match, so rows equal to lastEntry are not
                // repeated from the previous page.
                sql = "lastViewedDate >= ? and lastViewedDate < ? " + " and type = ?";
                args = new String[]{lastFavDate, lastPartialDate, contentType};
            }
        }

        return HistoryDatabase.getInstance().queryItems(sql, args);
    }

}
