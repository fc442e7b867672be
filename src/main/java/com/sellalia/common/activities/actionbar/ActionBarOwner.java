package com.sellalia.common.activities.actionbar;

import android.support.annotation.NonNull;

/**
 * An activity whose action bar is run by an {@link ActionBarWorker}.
 */
public interface ActionBarOwner {

    @NonNull
    ActionBarWorker getActivityController();
}
