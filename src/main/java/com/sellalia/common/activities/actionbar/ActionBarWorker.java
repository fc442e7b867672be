package com.sellalia.common.activities.actionbar;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Runs the action bar side of one activity. The app registers its launcher activity class once at
 * start-up (BaseApplication.initFramework).
 */
public final class ActionBarWorker {

    /**
     * The app's launcher activity, the root of its task.
     */
    @Nullable
    private static Class<?> componentClass;

    public static void setComponentClass(@Nullable Class<?> componentClass) {
        ActionBarWorker.componentClass = componentClass;
    }

    @NonNull
    private final Activity activity;

    ActionBarWorker(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Called just before the user is sent to the home screen instead of going Back. The options
     * menu is closed. An activity other than the registered launcher is finished, as Back would
     * have done; the launcher activity stays so the app comes back where it was.
     */
    public void onLeave() {
        activity.closeOptionsMenu();
        if (componentClass != null && !componentClass.isInstance(activity)) {
            activity.finish();
        }
    }
}
