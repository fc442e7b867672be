/*
 * Records the API environment when the debug settings screen is attached or shown, and when it is
 * hidden or detached compares it again; if it changed, it asks the activity's channels controller
 * to reload channels. It also removes any fragment already sitting at the debug preferences
 * container, both before its own view is built and when it is detached.
 */
package com.sellalia.common.catalog.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.ApiEnvironment;
import com.sellalia.common.util.Logger;

/**
 * Represents the Settings Debug section
 */
public final class DebugSettingsFragment extends BaseFragment {

	/**
	 * Environment when shown, used to detect whether it was changed
	 */
	private ApiEnvironment environment;

	/**
	 * The settings menu (1)
	 */
	@Override
	public final int getMenuMode(boolean isLandscape) { return 1; }

	@Override
	@LayoutRes
	protected final int getLayoutId() { return R.layout.debug_settings; }

	@Override
	protected final void setupPhoneContent() {}

	@Override
	protected final void setupTabletContent() {}

	/**
	 * Remove any leftover preference fragment before the view is created
	 */
	@Override
	protected final View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
		// Passing true forces the queued removal to run at once, before super builds the view,
		// rather than leaving it pending.
		removeDebugPreferences(true);
		return super.createContentView(inflater, container);
	}


	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Baseline taken on attach; notifyEnvironmentChanged compares against it later.
		environment = ApiEnvironment.current;
	}

	@Override
	public final void onDetach() {
		// Preferences are removed and channels reloaded before super.onDetach, while the activity
		// reference is still in use.
		removeDebugPreferences(false);
		notifyEnvironmentChanged();
		super.onDetach();
	}

	@Override
	public final void onVisibilityChanged(boolean isVisibleToUser) {
		super.onVisibilityChanged(isVisibleToUser);
		if (isVisibleToUser) {
			// Each time the screen becomes visible the baseline is refreshed, so only changes made
			// during this showing trigger a reload.
			environment = ApiEnvironment.current;
		}
		else {
			notifyEnvironmentChanged();
		}
	}

	private void notifyEnvironmentChanged() {
		// Compares by reference; loadChannels(true) runs only if the environment differs and the
		// activity is alive with a non-null channels controller.
		if (environment != ApiEnvironment.current && ContentHelper.isActivityAlive(activity) && activity.channelsController != null) activity.channelsController.loadChannels(true);
	}

	private void removeDebugPreferences(boolean onAttach) {
		if (ContentHelper.isActivityAlive(activity)) {
			//Remove preference fragment if getting back on same activity to avoid two of them showing
			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment tempFragment = fm.findFragmentById(R.id.debug_preferences);
			if (tempFragment != null) {
				try {
					// commitAllowingStateLoss lets the removal go ahead even after the activity
					// state has been saved.
					fm.beginTransaction().remove(tempFragment).commitAllowingStateLoss();
					if (onAttach) fm.executePendingTransactions();
				}
				catch (Exception e) {
					Logger.warn(fragmentClass, "Error removing existing DebugPreferenceFragment");
				}
			}
		}
	}

}
