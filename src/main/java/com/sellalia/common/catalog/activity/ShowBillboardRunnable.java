/*
 * Shows the billboard close button while the navigator still holds a billboard ad frame.
 */
package com.sellalia.common.catalog.activity;

import android.view.View;

final class ShowBillboardRunnable implements Runnable {
    final ChannelNavigator navigator;

    ShowBillboardRunnable(ChannelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public final void run() {
        if (navigator.billboardAd != null)
            navigator.billboardCloseButton.setVisibility(View.VISIBLE);
    }
}
