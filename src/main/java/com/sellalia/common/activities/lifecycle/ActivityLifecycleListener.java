package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Receives the lifecycle steps of the activity or content fragment it is registered with (see
 * {@link LifecycleActivity#addLifecycleListener}). An activity passes itself and a null fragment; a
 * content fragment passes its activity and itself.
 */
public interface ActivityLifecycleListener {

    void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState);

    /**
     * Called before {@link #onStart} when the host starts again after a stop.
     */
    void onRestart(Activity activity, Fragment fragment);

    void onStart(Activity activity, Fragment fragment);

    void onResume(Activity activity, Fragment fragment);

    void onPause(Activity activity, Fragment fragment);

    void onStop(Activity activity, Fragment fragment);

    void onDestroy(Activity activity, Fragment fragment);
}
