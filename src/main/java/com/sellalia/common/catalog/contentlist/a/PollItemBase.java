/*
 * Provides an abstract poll item for subclasses that follow an activity lifecycle and redraw
 * themselves. Each one starts as an empty poll built from null JSON.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;

public abstract class PollItemBase extends PollItem implements ActivityLifecycleListener, ActivityContent.LifecycleCallbacks {
    protected int index;
    public boolean lifecycleRegistered;

    @Override public boolean equals(@NonNull Object o) {
        // Equality adds index to the parent's check, so the same poll at two indexes is not equal.
        return super.equals(o) && ((PollItemBase)o).index == index;
    }

    @UiThread public abstract void refreshView();

    protected PollItemBase() {
        // Null JSON leaves the item invalid, with no question and null options, until
        // onItemChanged fills it.
        super(null);
    }
}
