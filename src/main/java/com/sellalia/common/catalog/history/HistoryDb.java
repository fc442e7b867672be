/*
 * Reads and writes legacy watch-history rows in table HistoryTb of MyStuffDB.db as ContentItem
 * objects, through a lazily created singleton built on SqlTable. toValues stores only the id and
 * title. fromCursor reads them back and marks every item as a video.
 */
package com.sellalia.common.catalog.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.SqlTable;

public final class HistoryDb extends SqlTable {
    private static HistoryDb instance;

    @Override
    @NonNull
    public ContentValues toValues(@NonNull Object object) {
        ContentItem item = (ContentItem) object;
        ContentValues values = new ContentValues();
        values.put("contentid", item.id);
        values.put("title", item.title);
        return values;
    }

    @Override
    @NonNull
    public Object fromCursor(@NonNull Cursor cursor) {
        ContentItem item = new ContentItem();
        item.type = Content.Type.VIDEO;
        // Column indexes follow the create statement: 0 is _id, 1 is contentid and 2 is title.
        item.id = cursor.getInt(1);
        item.title = cursor.getString(2);
        return item;
    }

    @NonNull
    public static synchronized HistoryDb getInstance() {
        if (instance == null) {
            instance = new HistoryDb();
        }

        return instance;
    }

    private HistoryDb() {
        super(new DatabaseHelper("MyStuffDB.db", " create table HistoryTb (_id integer primary key autoincrement, contentid text, title text);"), "HistoryTb", "_id", "contentid");
    }
}
