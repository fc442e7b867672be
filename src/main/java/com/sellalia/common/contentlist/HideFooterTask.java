/*
 * Hides the adapter's footer when run: it restores totalItems from pendingCount, recomputes the
 * placeholder rows and refreshes the list.
 */
package com.sellalia.common.contentlist;

public final class HideFooterTask implements Runnable {

    final ContentListAdapter adapter;

    public HideFooterTask(ContentListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.footerVisible = false;
        adapter.totalItems = adapter.pendingCount;
        adapter.updatePlaceholderCount();
        adapter.notifyDataSetChanged();
    }

}
