package com.sellalia.common.activities.actionbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.activities.lifecycle.LifecycleListeners;

import java.util.ArrayList;

/**
 * Base activity with an action bar, optionally laid over the content. Every lifecycle step of the
 * activity reaches the listeners registered with it (dialogs, ad frames, list adapters, web
 * views), with this activity and a null fragment as arguments.
 */
public abstract class ActionBarActivity extends AppCompatActivity implements LifecycleActivity,
        ActionBarOwner {

    private final boolean actionBarOverlay;
    private final LifecycleListeners lifecycleListeners = new LifecycleListeners();
    private final ArrayList<ActivityContent.LifecycleCallbacks> contentCallbacks = new ArrayList<>();
    private final ActionBarWorker actionBarWorker;
    private boolean screenLocked;

    /**
     * @param actionBarOverlay If <code>true</code>, the action bar is laid over the content
     */
    public ActionBarActivity(boolean actionBarOverlay) {
        super();
        this.actionBarOverlay = actionBarOverlay;
        actionBarWorker = new ActionBarWorker(this);
    }

    //region ================ Lifecycle relay ================

    @NonNull
    @Override
    public LifecycleListeners getLifecycleListeners() {
        return lifecycleListeners;
    }

    /**
     * Views registered here are released when the activity is destroyed.
     */
    @Override
    public void registerCallbacks(@NonNull ActivityContent.LifecycleCallbacks callback) {
        if (!contentCallbacks.contains(callback)) {
            contentCallbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallbacks(@NonNull ActivityContent.LifecycleCallbacks callback) {
        contentCallbacks.remove(callback);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content view is set
        if (actionBarOverlay) {
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        }

        int layoutId = getContentLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }

        lifecycleListeners.dispatchCreate(this, null, savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleListeners.dispatchRestart(this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleListeners.dispatchStart(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleListeners.dispatchResume(this, null);
    }

    @Override
    protected void onPause() {
        lifecycleListeners.dispatchPause(this, null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleListeners.dispatchStop(this, null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleListeners.dispatchDestroy(this, null);

        // A copy, since a view may unregister itself while it is released
        for (ActivityContent.LifecycleCallbacks callback : new ArrayList<>(contentCallbacks)) {
            callback.onDetach();
        }
        contentCallbacks.clear();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifecycleListeners.dispatchConfigurationChanged(this, null, newConfig);
    }

    /**
     * Only runs when the activity is destroyed for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return lifecycleListeners.dispatchRetainNonConfigurationInstance(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleListeners.dispatchSaveInstanceState(this, null, outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifecycleListeners.dispatchRestoreInstanceState(this, null, savedInstanceState);
    }

    //endregion

    //region ================ Action bar ================

    @NonNull
    @Override
    public ActionBarWorker getActivityController() {
        return actionBarWorker;
    }

    /**
     * Layout set as content view in onCreate; 0 for none, when the subclass sets its content
     * itself.
     */
    @LayoutRes
    protected int getContentLayoutId() {
        return 0;
    }

    /**
     * Called once the content views exist. The base enables the home button, shown as a drawer
     * toggle while the side drawer is enabled.
     */
    public void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(isSideDrawerEnabled());
        }
    }

    /**
     * A locked screen keeps the action bar shown and the side drawer disabled.
     */
    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
        if (screenLocked) {
            setActionBarVisible(true);
        }
        supportInvalidateOptionsMenu();
    }

    public boolean isSideDrawerEnabled() {
        return !screenLocked;
    }

    /**
     * Shows or hides the action bar. It stays shown while the screen is locked.
     */
    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible || screenLocked) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Brings the shown content up to date. The base rebuilds the options menu.
     */
    public void refreshContent() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Sets up the right drawer; subclasses with one fill it.
     */
    protected void setupRightDrawer() {
    }

    /**
     * Opens the settings screen, for activities that have one.
     */
    public void openSettings() {
    }

    /**
     * @return the URL the share action shares, or null for nothing to share
     */
    @Nullable
    public String getCurrentShareUrl() {
        return null;
    }

    @Nullable
    public String getCurrentShareTitle() {
        return null;
    }

    /**
     * @return the item's title as text, for analytics labels; an empty string without one
     */
    @NonNull
    public static String getMenuItemTitle(@NonNull MenuItem item) {
        CharSequence title = item.getTitle();
        return title != null ? title.toString() : "";
    }

    //endregion

    //region ================ Splash ================

    /**
     * Ends a splash or login phase of the activity: the subclass calls it once the splash has been
     * shown and when a login finished. The options menu is rebuilt, since what it offers (the
     * login item, for one) may have changed meanwhile.
     */
    public void dismissSplash() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Hook for a subclass that has work to do when a splash is dismissed by other means than
     * {@link #dismissSplash()}. This base never calls it: dismissSplash runs at every start, and
     * the catalog main activity answers this hook with its login dialog.
     */
    public void onSplashDismissed() {
    }

    //endregion
}
