package com.sellalia.common.activities.lifecycle;

import android.support.annotation.NonNull;

/**
 * A host whose lifecycle reaches registered listeners: the base activity
 * ({@link com.sellalia.common.activities.actionbar.ActionBarActivity}) and every content fragment
 * ({@link ActivityContent}).
 */
public interface LifecycleActivity {

    /**
     * Registers a listener for this host's lifecycle steps. It is held weakly, and adding it again
     * has no effect.
     */
    default void addLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        getLifecycleListeners().add(listener);
    }

    default void removeLifecycleListener(@NonNull ActivityLifecycleListener listener) {
        getLifecycleListeners().remove(listener);
    }

    @NonNull
    LifecycleListeners getLifecycleListeners();

    /**
     * Registers a view that is told when this host's content stops or starts being the top
     * content, and when it goes away.
     */
    void registerCallbacks(@NonNull ActivityContent.LifecycleCallbacks callbacks);

    void unregisterCallbacks(@NonNull ActivityContent.LifecycleCallbacks callbacks);
}
