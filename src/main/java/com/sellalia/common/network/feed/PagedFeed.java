/*
 * Base for a Parcelable list that grows page by page. appendItems adds one page and counts it,
 * replaceItems starts over from the first page, and hasMore compares the pages loaded with a page
 * total. The counter, the total and the items go into a Parcel in that order.
 */
package com.sellalia.common.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.network.pagebuilder.PageBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedFeed<T extends Parcelable>
        implements Parcelable, PageBuilder.PagedSource<T> {
    private int pageNumber;
    private int pageCount;

    protected ArrayList<T> items;

    public PagedFeed() {
    }

    protected PagedFeed(@NonNull Parcel in, Creator<T> itemCreator) {
        pageNumber = in.readInt();
        pageCount = in.readInt();
        // Restoring from a Parcel always yields a non-null list, while the no-argument constructor
        // leaves items null until the first append.
        items = new ArrayList<T>();
        in.readTypedList(items, itemCreator);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(pageNumber);
        dest.writeInt(pageCount);
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    @Override
    public final ArrayList<T> getItems() {
        return items;
    }

    @Override
    public synchronized void replaceItems(List<? extends T> newItems) {
        if (items != null) {
            items.clear();
        }
        // With null newItems the list is left empty and the counter stays 0; otherwise appendItems
        // raises it to 1.
        pageNumber = 0;
        appendItems(newItems);
    }

    @Override
    public synchronized void appendItems(List<? extends T> newItems) {
        if (newItems != null) {
            if (items != null) {
                items.addAll(newItems);
            } else {
                items = new ArrayList<T>(newItems);
            }
            // A null page is ignored entirely, so it is not counted as a page.
            ++pageNumber;
        }
    }

    @Override
    public boolean hasMore() {
        // A total of 0 or less is treated as unknown and always allows more; with a total of 3,
        // the feed stops once three pages have been appended.
        return pageCount <= 0 || pageNumber < pageCount;
    }

    @Override
    public final int getCurrentPage() {
        return pageNumber;
    }

    @Override
    public final void setCurrentPage(int currentPage) {
        // The value becomes pageCount, the limit hasMore checks; pageNumber changes only through
        // appendItems and replaceItems.
        this.pageCount = currentPage;
    }

    @Nullable
    public final T getLastItem() {
        T lastItem = null;
        if (items != null && items.size() > 0) {
            int lastIndex = items.size() - 1;
            lastItem = items.get(lastIndex);
        }
        return lastItem;
    }
}
