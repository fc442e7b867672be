package com.sellalia.common.activities.lifecycle;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.sellalia.common.view.LinearDialogFrame;

import java.util.ArrayList;

/**
 * A page of the activity's content stack (see
 * {@link com.sellalia.common.view.DynamicContentViewWorker}). It is told when it becomes visible to
 * the user, when it stops or starts being the top page, and when Back is pressed while it is on
 * top. Its own lifecycle steps reach the listeners registered with it, with this fragment as the
 * fragment argument.
 */
public abstract class ActivityContent extends Fragment implements LifecycleActivity {

    /**
     * A view inside the page that follows whether the page is on top, and that is released when
     * the page goes away.
     */
    public interface LifecycleCallbacks {
        void setTopContent(boolean topContent);

        void onDetach();
    }

    /**
     * Views registered through registerCallbacks, created on first use.
     */
    public ArrayList<LifecycleCallbacks> callbacks;

    private final LifecycleListeners lifecycleListeners = new LifecycleListeners();

    private boolean topContent = true;
    private boolean visibleToUser;
    private boolean resumed;
    private boolean stopped;

    //region ================ Lifecycle relay ================

    @NonNull
    @Override
    public LifecycleListeners getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public void registerCallbacks(@NonNull LifecycleCallbacks callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallbacks(@NonNull LifecycleCallbacks callback) {
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleListeners.dispatchCreate(getActivity(), this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fragments have no onRestart, so a start after a stop is reported as one first.
        if (stopped) {
            stopped = false;
            lifecycleListeners.dispatchRestart(getActivity(), this);
        }
        lifecycleListeners.dispatchStart(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        lifecycleListeners.dispatchResume(getActivity(), this);
        updateVisibleToUser();
    }

    @Override
    public void onPause() {
        resumed = false;
        updateVisibleToUser();
        lifecycleListeners.dispatchPause(getActivity(), this);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleListeners.dispatchStop(getActivity(), this);
        stopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleListeners.dispatchDestroy(getActivity(), this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifecycleListeners.dispatchConfigurationChanged(getActivity(), this, newConfig);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleListeners.dispatchSaveInstanceState(getActivity(), this, outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            lifecycleListeners.dispatchRestoreInstanceState(getActivity(), this, savedInstanceState);
        }
    }

    /**
     * The registered views are released before the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        if (callbacks != null) {
            // A copy, since a view may unregister itself while it is released.
            for (LifecycleCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onDetach();
            }
        }
        super.onDetach();
    }

    //endregion

    //region ================ Visibility ================

    /**
     * Visible to the user means resumed, not hidden by the content stack, and the selected page
     * of a pager when it sits in one.
     */
    private void updateVisibleToUser() {
        boolean visible = resumed && !isHidden() && getUserVisibleHint();
        if (visible != visibleToUser) {
            setVisibleToUser(visible);
        }
    }

    /**
     * Records whether this page is visible to the user and reports a change to
     * {@link #onVisibilityChanged(boolean)}.
     */
    public void setVisibleToUser(boolean isVisibleToUser) {
        if (visibleToUser != isVisibleToUser) {
            visibleToUser = isVisibleToUser;
            onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Called when the page becomes visible to the user or stops being visible.
     */
    public void onVisibilityChanged(boolean isVisibleToUser) {
    }

    /**
     * Called when the page's view is created and when the content stack shows or hides it, with
     * {@link View#VISIBLE} or {@link View#GONE}.
     */
    public void onVisibilityChanged(int visibility) {
    }

    /**
     * A page shown for the first time has never been hidden, so its new view reports its state here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onVisibilityChanged(isHidden() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(hidden ? View.GONE : View.VISIBLE);
        updateVisibleToUser();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibleToUser();
    }

    //endregion

    //region ================ Content stack ================

    /**
     * Hands the page the frame it is shown in, before the page is added.
     */
    public void attachMatrixListener(LinearDialogFrame frame) {
    }

    /**
     * Told by the content stack of its move state (idle, dragging or settling) while this is the
     * top page.
     */
    public void setMoveState(int moveState) {
    }

    /**
     * Told by the content stack when a page is pushed over this one (false) or when this one is
     * revealed again as the top page (true). Reports the change to
     * {@link #onTopContentChanged(boolean)}, {@link #setObscured(boolean)} and the registered views.
     */
    public void setTopContent(boolean topContent) {
        // The hooks run while isTopFragment still gives the previous state.
        onTopContentChanged(topContent);
        setObscured(!topContent);
        this.topContent = topContent;
        if (callbacks != null) {
            for (LifecycleCallbacks callback : new ArrayList<>(callbacks)) {
                callback.setTopContent(topContent);
            }
        }
    }

    /**
     * Called before the top state changes; {@link #isTopFragment()} still gives the old state.
     */
    public void onTopContentChanged(boolean topContent) {
    }

    /**
     * Called with true while another page covers this one, and with false once it is on top again.
     */
    public void setObscured(boolean obscured) {
    }

    /**
     * A page starts out on top when it is pushed.
     */
    public boolean isTopFragment() {
        return topContent;
    }

    /**
     * Back was pressed while this is the top page.
     *
     * @return true if the page consumed it; otherwise the content stack closes the page
     */
    public boolean onBackPressed() {
        return false;
    }

    //endregion
}
