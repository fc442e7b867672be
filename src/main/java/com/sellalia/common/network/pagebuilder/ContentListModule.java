/*
 * A page module holding a list of Content items, filled first from the "contentList" of its JSON
 * and then extended page by page. getLoader builds a ContentPageLoader that asks the server for
 * the page after the last loaded item, and the caller feeds the result back through appendItems,
 * which also tells the listener. hasMore relies on remainingCount, which starts at -1 as unknown.
 * The module and its contents survive a Parcel round trip, with a list count of -1 standing for no
 * list.
 */
package com.sellalia.common.network.pagebuilder;

import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.R;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentListModule extends PageItem implements PageBuilder.Pageable<Content>, ContentExtras {
    protected ArrayList<Content> contents;
    private int itemCount;

    public int remainingCount = -1;
    public int totalCount;

    protected ContentListModule(@NonNull Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them after the superclass fields.
        totalCount = in.readInt();
        remainingCount = in.readInt();
        itemCount = in.readInt();
        int count = in.readInt();
        // -1 marks a list that was null when written, so it comes back null rather than empty.
        if (count >= 0) {
            contents = new ArrayList<Content>(count);
            in.readList(contents, Content.class.getClassLoader());
        }
    }

    public ContentListModule(@NonNull JSONObject json) {
        super(json);
        final JSONArray contentList = json.optJSONArray("contentList");
        if (contentList != null) {
            final int length = contentList.length();
            if (length > 0) {
                ContentParser parser = ContentParser.getInstance();
                ArrayList<Content> parsedContents = new ArrayList<Content>(length);
                for (int i = 0; i < length; ++i) {
                    JSONObject object = contentList.optJSONObject(i);
                    Content c = parser.parseContentWithStyle(object, ContentListAdapter.ItemStyle.SUMMARY);
                    if (c != null) {
                        // link the content back to this module and its position in it
                        c.extras = this;
                        // Uses the count of items kept so far, so a skipped entry leaves no gap:
                        // if the second of three entries fails to parse, the third gets index 1.
                        c.extrasState = parsedContents.size();
                        c.setOwnerUrl("content list");
                        parsedContents.add(c);
                    }
                }
                // Runs inside the constructor, before any listener can have been set, so no
                // onContentsLoaded call results here.
                replaceItems(parsedContents);
            }
        }

        JSONObject pageModuleJson = json.optJSONObject("pageModule");
        int count = 0;
        if (pageModuleJson != null) {
            JSONObject options = pageModuleJson.optJSONObject("pageModuleOptions");
            if (options != null) {
                count = options.optInt("itemCount");
            }
        }
        // if specific item count is unknown, use default page size
        itemCount = count <= 0
                ? PageBuilder.getPageSize()
                : count;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(totalCount);
        dest.writeInt(remainingCount);
        dest.writeInt(itemCount);
        // The count written first lets the Parcel constructor tell a null list (-1) from an empty
        // one (0).
        if (contents == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(contents.size());
            dest.writeList(contents);
        }
    }

    @Nullable
    @Override
    public final ArrayList<Content> getItems() {
        return contents;
    }

    @Override
    public final synchronized void replaceItems(List<? extends Content> newItems) {
        if (contents != null) {
            contents.clear();
        }
        appendItems(newItems);
    }

    @Override
    public synchronized void appendItems(List<? extends Content> newItems) {
        if (newItems != null) {
            if (contents != null) {
                contents.addAll(newItems);
            } else {
                contents = new ArrayList<Content>(newItems);
            }
            if (listener != null) {
                // The listener receives only the newly added page, not the whole list.
                listener.onContentsLoaded(newItems);
            }
        }
    }

    @Override
    public final boolean hasMore() {
        // Before anything has loaded the module always reports more; after that it stops only when
        // remainingCount is exactly 0, so the initial -1 keeps paging open.
        return contents == null || remainingCount != 0;
    }

    public interface ContentListListener {
        public void onContentsLoaded(List<? extends Content> contentList);
    }

    public ContentListListener listener;

    /**
     * Builds its request URL once in the constructor and fetches one page with load; failed and
     * remaining describe the result of the last load.
     */
    public static final class ContentPageLoader {
        protected boolean failed;
        public int remaining;
        private final String url;

        protected ContentPageLoader(int count, String parentUri, int lastId, int moduleId) {
            // A module id of 0 selects the endpoint addressed by the page uri alone; any other id
            // selects the by-module endpoint and adds pageModuleId.
            final Uri.Builder builder = PageBuilder.buildUri(moduleId == 0
                            ? R.string.api_page_module_get
                            : R.string.api_page_by_module_id_get, null)
                    .appendQueryParameter("uri", parentUri)
                    .appendQueryParameter("pageSize", String.valueOf(count));
            if (moduleId != 0) {
                builder.appendQueryParameter("pageModuleId", String.valueOf(moduleId));
            }
            // Only a positive id asks for the items after that content; 0 requests the first page.
            if (lastId > 0) {
                builder.appendQueryParameter("lastContentId", String.valueOf(lastId));
            }
            url = builder.build().toString();
        }

        public final boolean isFailed() {
            return failed;
        }

        @NonNull
        public final ArrayList<Content> load() {
            // fetchJson returns the parsed response directly, so load blocks until it arrives;
            // PageBuilderItemBase calls the same fetch from doInBackground.
            JSONObject json = new PageBuilderApiClient().fetchJson(url);
            ArrayList<Content> contents = new ArrayList<Content>();
            if (json != null) {
                final JSONArray array = json.optJSONArray("contentList");
                final ContentParser c = ContentParser.getInstance();
                int count = array != null ? array.length() : 0;
                for (int i = 0; i < count; ++i) {
                    JSONObject o = array.optJSONObject(i);
                    Content p = c.parseContentWithStyle(o, ContentListAdapter.ItemStyle.SUMMARY);
                    if (p != null) {
                        p.setOwnerUrl("content list");
                        contents.add(p);
                    }
                }
                // remaining is 0 when the response held no entries, whatever "contentRemainingAmt"
                // says; count is the array length, so it is nonzero even if every entry fails to
                // parse.
                remaining = count != 0 ? json.optInt("contentRemainingAmt") : 0;
            } else {
                // A null response marks the loader failed and yields an empty list, never null.
                failed = true;
            }
            return contents;
        }
    }

    @NonNull
    public final ContentPageLoader getLoader() {
        int lastId = 0;
        // lastId stays 0 when nothing is loaded or the last slot is null, which makes the loader
        // request the first page.
        if (contents != null && contents.size() > 0) {
            int idx = contents.size() - 1;
            final Content c = contents.get(idx);
            if (c != null) {
                lastId = c.id;
            }
        }
        // Passes the module's own item id as moduleId, so a module whose id is 0 is loaded by uri
        // only.
        return new ContentPageLoader(itemCount, navigationUrl, lastId, itemId);
    }

    @Nullable
    @Override
    public final String getUri() {
        return navigationUrl;
    }

    @Override
    public final int getPageSize() {
        return itemCount;
    }
}
