package com.sellalia.common.contentlist;

final class ContentListAdapter$3 implements Runnable {

    final ContentListAdapter adapter;

    ContentListAdapter$3(ContentListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Shows the footer: placeholders are dropped and the last row is no longer held back.
     */
    @Override
    public final void run() {
        adapter.footerVisible = true;
        adapter.totalItems = 0;
        adapter.updatePlaceholderCount();
        adapter.headerActive = false;
        adapter.notifyDataSetChanged();
    }

}
