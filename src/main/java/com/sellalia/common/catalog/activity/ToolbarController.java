/*
 * Runs the activity's toolbar. It inflates the options menu and removes items whose feature flag
 * is off, routes menu selections to the activity or its top fragment, and handles the home click.
 * It also keeps the title, subtitle and navigation icon in step with drawer and content-view
 * state. The search submit listener stores the query and sets menuMode to ALWAYS; a home click
 * resets it to NEVER and asks the activity to rebuild the menu. The view and menu fields are never
 * assigned here, so updateNavIcon and setTitle skip them while they are null.
 */
package com.sellalia.common.catalog.activity;

import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.fragments.GalleryFragment;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.fragments.ShareableFragment;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.util.Logger;

/**
 * Controller for the toolbar: handles the menus, the navigation icon and the titles
 * for the {@link MainActivity}.
 */
public final class ToolbarController implements View.OnClickListener {

	private final Class<?> logTag = getClass();

	final MainActivity activity;

	/**
	 * searchCloseListener dereferences this, and it is only set when handleMenuItem receives the
	 * search item.
	 */
	MenuItem searchItem;
	SearchView searchView;

	ImageView navIcon;
	TextView titleView;
	TextView subtitleView;

	/**
	 * Last submitted search text, kept so a later tap on the search item can rerun that search.
	 */
	String query;

	/**
	 * Last show-as-action mode recorded for the {@link #searchItem}.
	 */
	int menuMode = MenuItem.SHOW_AS_ACTION_NEVER;

	/**
	 * onClick ignores home clicks while this is false.
	 */
	private boolean homeEnabled = true;

	TextView badgeView;

	String pendingText;

	String pendingTitle;

	public ToolbarController(@NonNull MainActivity activity) {
		this.activity = activity;
	}

	public final void inflateMenu(@MenuRes int menuResId, @NonNull Menu menu) {
		activity.getMenuInflater().inflate(menuResId, menu);
		if (!MyStuffFragment.hasPageEnabled()) {
			menu.removeItem(R.id.menu_my_stuff);
		}
		if (!CatalogAppState.catalogInstance.favoritesEnabled) {
			menu.removeItem(R.id.menu_favorite);
		}
		if (!CastManager.isCastAvailable()) {
			menu.removeItem(R.id.media_route_menu_item);
		}
		if (!CatalogAppState.catalogInstance.searchMenuEnabled) {
			menu.removeItem(R.id.menu_search);
		}
		if (!AppFeatures.instance.offlineEnabled) {
			menu.removeItem(R.id.menu_login);
		}
        if (!AppFeatures.instance.castEnabled) {
            menu.removeItem(R.id.menu_share);
        }
	}

	/**
	 * Returns false for unrecognized ids so the caller can fall back to default handling. Every
	 * handled item except share is tracked, with the item title as the label.
	 */
	public final boolean handleMenuItem(@NonNull MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_search) {
			searchItem = item;
			// With the drawer enabled and an earlier query, choosing search reruns that query;
			// otherwise only searchItem is recorded.
			if (activity.isDrawerEnabled() && !TextUtils.isEmpty(query)) {
				activity.showSearch(query);
			}
		} else if (itemId == R.id.menu_login) {
			LoginDialog.create(activity).setLoginSource(LoginDialog.LoginSource.OVERFLOW);
		} else if (itemId == R.id.menu_settings) {
			activity.showSettings(false, null);
		} else if (itemId == R.id.menu_download_image) {
			Fragment fragment = activity.getTopFragment();
			if (fragment instanceof GalleryFragment) {
				((GalleryFragment) fragment).hideAdDialog();
			}
		} else if (itemId == R.id.menu_favorite) {
			activity.registerTabState();
			Fragment fragment = activity.getTopFragment();
			if (fragment instanceof ContentDetailsFragment) {
				((ContentDetailsFragment) fragment).getWorker().addFavorite();
			}
		} else if (itemId == R.id.menu_test_new_flag) {
			AppPreferences.resetModuleLatestContent();
		} else if (itemId == R.id.menu_my_stuff) {
			// Toggles the drawer when My Stuff is already the current fragment; otherwise a new
			// instance is queued.
			if (activity.currentFragment instanceof MyStuffFragment) {
				activity.setMainDrawerOpen(!activity.isMainDrawerOpen());
			} else {
				activity.queueFragment(new MyStuffFragment());
			}
		} else if (itemId == R.id.menu_edit_my_stuff) {
			activity.setMyStuffEditMode(true);
		} else if (itemId == R.id.menu_cancel_edit_my_stuff) {
			activity.setMyStuffEditMode(false);
		} else if (itemId == R.id.menu_share) {
			Fragment current = activity.currentFragment;
			Fragment fragment = activity.getTopFragment();
			// While My Stuff's drawer is open, share acts on its selection rather than on the top
			// fragment.
			if (current instanceof MyStuffFragment && activity.isMainDrawerOpen()) {
				((MyStuffFragment) current).shareSelected();
			} else if (fragment instanceof ShareableFragment) {
				ShareableFragment shareable = (ShareableFragment) fragment;
				shareable.share(shareable.getTitle(), shareable.getUrl());
			}
		} else {
			handled = false;
		}
		if (handled && itemId != R.id.menu_share) {
			Tracker.trackLabeledAction("Menu", "click", MainActivity.getMenuItemTitle(item));
		}
		return handled;
	}

	final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
		@Override
		public final boolean onClose() {
			// On close the item goes back to showing if there is room and collapsing its action
			// view. Returning false lets SearchView run its default close behavior.
			searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			return false;
		}
	};

	/**
	 * Required {@link View.OnClickListener#onClick(View)} method.
	 *
	 * @param v the view that is clicked
	 */
	@Override
	public final void onClick(@NonNull View v) {
		// A home click first clears open content views and closes the drawer. With no content
		// views, an open drawer is closed; otherwise the side pane is toggled.
		if (v.getId() == android.R.id.home && homeEnabled) {
			if (activity.hasContentViews()) {
				activity.clearContentViews();
				activity.setMainDrawerOpen(false);
			} else {
				if (activity.isMainDrawerOpen()) {
					activity.setMainDrawerOpen(false);
				} else {
					activity.toggleSidePane();
				}
			}
			Logger.debug(logTag, "MENU: setMenuMode 0");
			// Resetting to NEVER and then invalidating makes the menu rebuild, so the icons pick
			// up the change.
			menuMode = MenuItem.SHOW_AS_ACTION_NEVER;

			// Force refresh of menu icons.
			activity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Update the navigation icon to show either the hamburger menu or the back button.
	 */
	final void updateNavIcon() {
		if (null == navIcon) {
			return;
		}

		// The back arrow shows exactly when a home click would close something (drawer or content
		// views) instead of toggling the side pane.
		final boolean interceptHamburger = activity.isMainDrawerOpen() || activity.hasContentViews();
		final int iconResId = interceptHamburger ? R.drawable.ic_arrow_back : R.drawable.ic_menu_hamburger;
		navIcon.setImageResource(iconResId);
	}

	final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public final boolean onQueryTextSubmit(String newText) {
			query = newText;
			activity.showSearch(newText);

			// Submitting switches menuMode to ALWAYS and hides the keyboard. Returning true marks
			// the submit as handled here.
			menuMode = MenuItem.SHOW_AS_ACTION_ALWAYS;
			ContentHelper.hideKeyboard(activity, searchView);
			return true;
		}

		@Override
		public final boolean onQueryTextChange(String newText) {
			// Returning false leaves text changes to SearchView's default handling.
			return false;
		}
	};

	/**
	 * A null or empty title hides the title view. The subtitle is shown only in edit mode,
	 * whatever its text.
	 */
	public final void setTitle(String title, boolean showEditMode) {
		if (this.titleView != null) {
			this.titleView.setText(title);
			this.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}

		if (this.subtitleView != null) {
			this.subtitleView.setVisibility(showEditMode ? View.VISIBLE : View.GONE);
		}
	}
}
