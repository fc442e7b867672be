package com.sellalia.common.activities.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The lifecycle listeners of one host, held weakly so a registered view or dialog does not keep
 * itself alive, and the dispatch of each lifecycle step to them. The object is its own lock.
 * Between beginDispatch and endDispatch the list is not changed: listeners added or removed while
 * a step is being dispatched (a dialog dismissing itself in onDestroy, for example) are applied
 * once the outermost dispatch ends.
 */
public final class LifecycleListeners {

    private static final int CREATE = 0;
    private static final int RESTART = 1;
    private static final int START = 2;
    private static final int RESUME = 3;
    private static final int PAUSE = 4;
    private static final int STOP = 5;
    private static final int DESTROY = 6;
    private static final int CONFIGURATION_CHANGED = 7;
    private static final int RETAIN = 8;
    private static final int SAVE_STATE = 9;
    private static final int RESTORE_STATE = 10;

    /**
     * Registered listeners in registration order. Entries whose listener was collected are
     * dropped when no dispatch is running.
     */
    public final List<WeakReference<ActivityLifecycleListener>> listeners = new ArrayList<>();

    /**
     * Changes made during a dispatch, in order: the listener and true to add, false to remove.
     */
    private final List<ActivityLifecycleListener> pendingListeners = new ArrayList<>();
    private final List<Boolean> pendingAdds = new ArrayList<>();

    private int dispatchDepth;

    public synchronized void add(@NonNull ActivityLifecycleListener listener) {
        if (dispatchDepth > 0) {
            pendingListeners.add(listener);
            pendingAdds.add(Boolean.TRUE);
        } else if (indexOf(listener) < 0) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public synchronized void remove(@NonNull ActivityLifecycleListener listener) {
        if (dispatchDepth > 0) {
            pendingListeners.add(listener);
            pendingAdds.add(Boolean.FALSE);
        } else {
            int index = indexOf(listener);
            if (index >= 0) {
                listeners.remove(index);
            }
        }
    }

    /**
     * Freezes the list until the matching endDispatch. Calls may nest.
     */
    public synchronized void beginDispatch() {
        dispatchDepth++;
    }

    /**
     * Ends a dispatch. When the outermost one ends, the changes made meanwhile are applied and
     * collected listeners are dropped.
     */
    public synchronized void endDispatch() {
        if (dispatchDepth > 0) {
            dispatchDepth--;
        }
        if (dispatchDepth == 0) {
            for (int i = 0; i < pendingListeners.size(); i++) {
                if (pendingAdds.get(i)) {
                    add(pendingListeners.get(i));
                } else {
                    remove(pendingListeners.get(i));
                }
            }
            pendingListeners.clear();
            pendingAdds.clear();

            Iterator<WeakReference<ActivityLifecycleListener>> it = listeners.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
        }
    }

    private int indexOf(ActivityLifecycleListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the listener was removed during the running dispatch, so it gets no further steps.
     */
    private boolean isRemovalPending(ActivityLifecycleListener listener) {
        for (int i = pendingListeners.size() - 1; i >= 0; i--) {
            if (pendingListeners.get(i) == listener) {
                return !pendingAdds.get(i);
            }
        }
        return false;
    }

    public void dispatchCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
        dispatch(CREATE, activity, fragment, savedInstanceState);
    }

    public void dispatchRestart(Activity activity, Fragment fragment) {
        dispatch(RESTART, activity, fragment, null);
    }

    public void dispatchStart(Activity activity, Fragment fragment) {
        dispatch(START, activity, fragment, null);
    }

    public void dispatchResume(Activity activity, Fragment fragment) {
        dispatch(RESUME, activity, fragment, null);
    }

    public void dispatchPause(Activity activity, Fragment fragment) {
        dispatch(PAUSE, activity, fragment, null);
    }

    public void dispatchStop(Activity activity, Fragment fragment) {
        dispatch(STOP, activity, fragment, null);
    }

    public void dispatchDestroy(Activity activity, Fragment fragment) {
        dispatch(DESTROY, activity, fragment, null);
    }

    public void dispatchConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
        dispatch(CONFIGURATION_CHANGED, activity, fragment, newConfig);
    }

    /**
     * @return the object the last listener returned, or null without listeners
     */
    public Object dispatchRetainNonConfigurationInstance(Activity activity) {
        return dispatch(RETAIN, activity, null, null);
    }

    public void dispatchSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {
        dispatch(SAVE_STATE, activity, fragment, outState);
    }

    public void dispatchRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {
        dispatch(RESTORE_STATE, activity, fragment, savedInstanceState);
    }

    /**
     * Sends one step to every live listener in registration order. The four steps of
     * ActivityLifecycleListener2 only reach listeners of that type.
     *
     * @param argument the Bundle or Configuration of the step; for RETAIN the chained object
     */
    private Object dispatch(int step, Activity activity, Fragment fragment, Object argument) {
        synchronized (this) {
            beginDispatch();
            try {
                for (WeakReference<ActivityLifecycleListener> reference : listeners) {
                    ActivityLifecycleListener listener = reference.get();
                    if (listener == null || isRemovalPending(listener)) {
                        continue;
                    }
                    switch (step) {
                        case CREATE:
                            listener.onCreate(activity, fragment, (Bundle) argument);
                            break;
                        case RESTART:
                            listener.onRestart(activity, fragment);
                            break;
                        case START:
                            listener.onStart(activity, fragment);
                            break;
                        case RESUME:
                            listener.onResume(activity, fragment);
                            break;
                        case PAUSE:
                            listener.onPause(activity, fragment);
                            break;
                        case STOP:
                            listener.onStop(activity, fragment);
                            break;
                        case DESTROY:
                            listener.onDestroy(activity, fragment);
                            break;
                        default:
                            if (listener instanceof ActivityLifecycleListener2) {
                                ActivityLifecycleListener2 listener2 = (ActivityLifecycleListener2) listener;
                                if (step == CONFIGURATION_CHANGED) {
                                    listener2.onConfigurationChanged(activity, fragment, (Configuration) argument);
                                } else if (step == RETAIN) {
                                    argument = listener2.onRetainNonConfigurationInstance(activity, argument);
                                } else if (step == SAVE_STATE) {
                                    listener2.onSaveInstanceState(activity, fragment, (Bundle) argument);
                                } else if (step == RESTORE_STATE) {
                                    listener2.onRestoreInstanceState(activity, fragment, (Bundle) argument);
                                }
                            }
                            break;
                    }
                }
            } finally {
                endDispatch();
            }
        }
        return argument;
    }
}
