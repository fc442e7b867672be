/*
 * A Runnable that records which fragment now fills the side-drawer activity's container and asks
 * the activity to rebuild its options menu.
 */
package com.sellalia.common.activities.sidedrawer;

import android.support.v4.app.FragmentManager;

import com.sellalia.common.R;

public final class FragmentRefresher implements Runnable {

    final SideDrawerActivity activity;
    final FragmentManager manager;

    public FragmentRefresher(SideDrawerActivity activity, FragmentManager manager) {
        super();
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Store fragment and update actionbar
        activity.currentFragment = manager.findFragmentById(R.id.fragment_container);
        // The menu is invalidated after the assignment, so menu creation can read the fragment
        // just stored.
        activity.supportInvalidateOptionsMenu();
    }
}
