/*
 * Builds a notification settings list in two categories: a push notifications toggle, offered only
 * when push is enabled and Google Play is installed, and the followed feeds sorted by name. Each
 * followed feed gets its own ItemType instance that keys two maps, one to its feed and one, filled
 * when the list item is created, to its UI item. Toggling push tracks the change, saves it and
 * sends the notification state. Unfollowing removes the feed by slug from the list loaded for the
 * following category, unticks its item, drops both map entries, saves the list and sends the
 * state; it relies on that category having been built first.
 */
package com.sellalia.common.catalog.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.FollowableFeed;
import com.sellalia.common.catalog.models.SettingsItem;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.view.NotificationHandler;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class loads followed feeds from {@link AppPreferences} and lists them as items.
 * Unfollowing any of the followed items removes the feed from followed feeds. Toggling the
 * enabled value of notifications saves enabled value to preferences and sends the
 * notification state.
 */
public final class NotificationSettingsFragment extends BaseSettingsFragment {

	/**
	 * Maps adapter item to its followed feed
	 */
	private final HashMap<ItemType, FollowableFeed> feedByItem = new HashMap<>();
	/**
	 *  Maps adapter item to ui item for updating its state in list
	 */
	private final HashMap<ItemType, SettingsItem> settingsByItem = new HashMap<>();
	/**
	 * Stores list of followed feeds loaded
	 */
	private List<FollowableFeed> followedFeeds;

	@Override
	protected final int getHeaderLayoutRes() {
		// The header is given as a string resource.
		return R.string.settings_header_notifications;
	}

	@NonNull
	@Override
	protected final int[] getCategoryTitles() {
		// Categories in display order: push notifications first, then following.
		return new int[] { R.string.settings_category_push_notifications,
				R.string.settings_category_following };
	}

	@Nullable
	@Override
	protected final List<ItemType> getItemsForCategory(int titleRes) {

		// Stays null when a category has nothing to show or the title is not one of the two.
		List<ItemType> followedItems = null;
		//Setup push notifications item
		if (titleRes == R.string.settings_category_push_notifications) {
			if (AppFeatures.instance.pushEnabled && Utils.isGooglePlayInstalled()) {
				followedItems = new ArrayList<>(1);
				followedItems.add(ItemType.NOTIFICATIONS_TOGGLE);
			}
		}
		//Setup followed feeds
		else if (titleRes == R.string.settings_category_following) {
			// Reloaded on each call, replacing the list that onUnfollow edits and saves.
			followedFeeds = AppPreferences.getFollowedFeeds();
			if (followedFeeds != null && !followedFeeds.isEmpty()) {
				// Sorted in place, so the list saved after an unfollow keeps this name order.
				Collections.sort(followedFeeds, new FollowableFeed.NameComparator());
				int size = followedFeeds.size();
				followedItems = new ArrayList<>(size);
				for (final FollowableFeed feed : followedFeeds) {
					// A new ItemType instance per feed serves as its key in both maps.
					ItemType followedFeed = new ItemType() {
						@Override
						@Nullable
						public final SettingsItem createItem() {
							SettingsItem.SettingsItemBuilder itemBuilder = new SettingsItem.SettingsItemBuilder();
							itemBuilder.key = feed.name;
							// The following button label is passed as a string resource id.
							itemBuilder.badgeCount = R.string.settings_item_following_button;
							itemBuilder.type = this;
							SettingsItem item = itemBuilder.build();
							// Recorded when the UI item is created so onUnfollow can untick it; a
							// later call for the same key replaces the entry.
							settingsByItem.put(this, item);
							return item;
						}
					};
					followedItems.add(followedFeed);
					feedByItem.put(followedFeed, feed);
				}
			}
		}
		return followedItems;
	}

	@Override
	public final void handleItemToggle(ItemType item, boolean toggled) {
		// Only the push toggle is handled here; every other toggle goes to the parent.
		if (item == ItemType.NOTIFICATIONS_TOGGLE) {
			Tracker.trackLabeledAction("Settings", "push_notifications_changed",
					toggled ? "enabled" : "disabled");
			AppPreferences.setNotificationsEnabled(toggled);
			NotificationHandler.getInstance().sendNotificationState();
		}
		else {
			super.handleItemToggle(item, toggled);
		}
	}

	@Override
	public final void onUnfollow(ItemType item) {
		// Items with no mapped feed, such as the push toggle, are ignored.
		FollowableFeed followed = feedByItem.get(item);
		if (followed != null) {
			Iterator<FollowableFeed> iter = followedFeeds.iterator();
			while (iter.hasNext()) {
				// Matches by slug rather than by object and removes only the first match.
				FollowableFeed f = iter.next();
				//Remove from followed list
				if (followed.slug.equals(f.slug)) {
					Tracker.trackLabeledAction("Settings", "feed_unfollowed", followed.slug);
					iter.remove();
					break;
				}
			}
			SettingsItem toggle = settingsByItem.get(item);
			// The UI item is unticked before both mappings are dropped, so a second unfollow of
			// the same item does nothing.
			if (toggle != null) toggle.setToggled(false);
			settingsByItem.remove(item);
			feedByItem.remove(item);
			// The whole remaining list is saved, then the notification state is sent so it
			// reflects the removal.
			AppPreferences.saveFollowedFeeds(followedFeeds);
			NotificationHandler.getInstance().sendNotificationState();
		}
	}

}
