package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A lifecycle listener that is also told of configuration changes and of the saved instance state.
 */
public interface ActivityLifecycleListener2 extends ActivityLifecycleListener {

    void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig);

    /**
     * Called when the activity is destroyed for a configuration change. The listeners are chained:
     * each gets the object returned by the one before (null for the first), and the last result is
     * what the activity retains.
     */
    Object onRetainNonConfigurationInstance(Activity activity, Object current);

    void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState);

    void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState);
}
