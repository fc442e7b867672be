/*
 * Shows the adapter's footer when run: it zeroes totalItems and the placeholder rows, counts the
 * held-back last row again and refreshes the list.
 */
package com.sellalia.common.contentlist;

final class ShowFooterTask implements Runnable {

    final ContentListAdapter adapter;

    ShowFooterTask(ContentListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.footerVisible = true;
        adapter.totalItems = 0;
        adapter.updatePlaceholderCount();
        adapter.headerActive = false;
        adapter.notifyDataSetChanged();
    }

}
