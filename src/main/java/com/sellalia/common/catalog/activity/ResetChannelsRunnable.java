/*
 * Resets every channel section when a refresh is flagged, then tells the navigator on the UI
 * thread that its channels were unbound.
 */
package com.sellalia.common.catalog.activity;

final class ResetChannelsRunnable implements Runnable {
    final ChannelNavigator navigator;

    ResetChannelsRunnable(ChannelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public final void run() {
        if (ChannelNavigator.isRefreshPending()) {
            ChannelNavigator.clearRefreshPending();
        }
        navigator.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.onChannelsUnbound();
            }
        });
    }
}
