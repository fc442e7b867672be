/*
 * Base lifecycle for the catalog's content fragments. It keeps a MainActivity reference from
 * attach to detach, runs either tablet or phone setup once per created view, and reuses one
 * inflated root view when the view is recreated.
 */
package com.sellalia.common.catalog.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.util.Utils;

public abstract class BaseFragment extends ActivityContent {
    /**
     * Holds the runtime subclass, since getClass runs on the constructed instance.
     */
    public final Class<?> fragmentClass;
    protected MainActivity activity;
    public boolean isTablet;
    /**
     * True after attach but overwritten by each visibility change, so it means attached and
     * currently visible.
     */
    boolean isAttached;
    protected boolean isLoaded;
    protected View rootView;

    public BaseFragment() {
        fragmentClass = getClass();
    }

    public int getMenuMode(boolean inDrawer) {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity.
        this.activity = (MainActivity) activity;
        isAttached = true;
    }

    @Override
    public void onDetach() {
        this.activity = null;
        this.isAttached = false;
        super.onDetach();
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        isAttached = isVisibleToUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once per creation, so later configuration changes do not update it.
        isTablet = Utils.getDisplayType(getResources().getConfiguration()) == Utils.DisplayType.TABLET;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from before is reused after it is removed from its old parent, so that
        // the new container can add it.
        if (rootView == null) {
            rootView = createContentView(inflater, container);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    protected View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isLoaded limits setup to once per view, and onDestroyView clears it along with rootView.
        if (!isLoaded) {
            if (isTablet) {
                setupTabletContent();
            } else {
                setupPhoneContent();
            }
            isLoaded = true;
        }
    }

    protected abstract void setupTabletContent();

    protected abstract void setupPhoneContent();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        isLoaded = false;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        int res = R.menu.main;
        if (res <= 0) {
            super.onPrepareOptionsMenu(menu);
        } else {
            menu.clear();
            activity.getMenuInflater().inflate(res, menu);
        }
    }

    public final boolean isActivityActive() {
        // A finishing activity counts as inactive even though the reference is still set.
        return activity != null && !activity.isFinishing();
    }
}
