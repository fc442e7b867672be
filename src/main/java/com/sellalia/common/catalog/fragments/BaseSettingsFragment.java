/*
 * Builds a settings screen as a scroll view of titles and rows, with no list widget. Each title
 * from getCategoryTitles gets a SettingsCategory whose SettingsItems are made from the ItemTypes
 * that getItemsForCategory returns. Each category gets a SettingsAdapter that draws its rows.
 * buildCategories runs for both phone and tablet setup and ends by filling the layout. A data
 * change on any category's adapter refills the whole layout on the main thread. Row events reach
 * overridable handlers whose defaults only log a warning.
 */
package com.sellalia.common.catalog.fragments;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.catalog.models.SettingsCategory;
import com.sellalia.common.catalog.models.SettingsItem;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the settings screens. Each category title from getCategoryTitles() gets the rows that
 * getItemsForCategory() lists, one SettingsItem per ItemType, shown through a SettingsAdapter.
 * Row taps go to handleItemClick, switches to handleItemToggle and row buttons to onUnfollow.
 */
public abstract class BaseSettingsFragment extends BaseFragment {

	/**
	 * Kind of a settings row. Rows are told apart by identity, so a screen may add its own rows as
	 * anonymous subclasses.
	 */
	public static class ItemType {
		public static final ItemType LOG_IN = new ItemType(R.string.login_title, false, false);
		public static final ItemType LOG_OUT = new ItemType(R.string.settings_item_log_out, false, false);
		public static final ItemType NOTIFICATIONS_PAGE = new ItemType(R.string.settings_header_notifications, false, false);
		/**
		 * Switch types override isChecked to read the stored preference, so the switch shows the
		 * current value each time rows are built.
		 */
		public static final ItemType BACKGROUND_AUDIO = new ItemType(R.string.settings_item_background_audio, true, false) {
			@Override
			boolean isChecked() {
				return AppPreferences.isBackgroundAudio();
			}
		};
		public static final ItemType HD_IN_AUTO = new ItemType(R.string.settings_item_hd_in_auto, true, false) {
			@Override
			boolean isChecked() {
				return AppPreferences.isAutoHd();
			}
		};
		public static final ItemType AUTO_PLAY = new ItemType(R.string.settings_item_autoplay, true, false) {
			@Override
			boolean isChecked() {
				return AppPreferences.isAutoplayNext();
			}
		};
		/**
		 * Restricted types are built hidden unless debug access is unlocked; see createItem.
		 */
		public static final ItemType DEBUG_SETTINGS = new ItemType(R.string.settings_item_debug_settings, false, true);
		public static final ItemType DEBUG_LOGGING = new ItemType(R.string.settings_item_debug_logging, true, true) {
			@Override
			boolean isChecked() {
				return Logger.debug;
			}
		};
		public static final ItemType FAQ = new ItemType(R.string.settings_item_faq_title, false, false);
		public static final ItemType TERMS_AND_PRIVACY = new ItemType(R.string.settings_header_policies, false, false);
		public static final ItemType CONTACT_US = new ItemType(R.string.settings_item_contact_us, false, false);
		public static final ItemType TERMS_OF_USE = new ItemType(R.string.settings_item_terms_title, false, false);
		public static final ItemType PRIVACY_POLICY = new ItemType(R.string.settings_item_privacy_title, false, false);
		public static final ItemType SUBSCRIPTION_TERMS = new ItemType(R.string.settings_item_subscription_terms_title, false, false);
		public static final ItemType NOTIFICATIONS_TOGGLE = new ItemType(R.string.settings_item_push_notifications, true, false) {
			@Override
			boolean isChecked() {
				return AppPreferences.isNotificationsEnabled();
			}
		};

		@StringRes
		public final int labelRes;
		/** true for a row with a switch */
		public final boolean toggle;
		/** true for a row shown only once debug access is unlocked */
		public final boolean restricted;

		/**
		 * The three-argument constructor is package-private, so this is the only constructor open
		 * to other packages. A screen's own type starts with no label, no switch and no
		 * restriction, and is told apart only by its identity.
		 */
		public ItemType() {
			this(0, false, false);
		}

		ItemType(@StringRes int labelRes, boolean toggle, boolean restricted) {
			this.labelRes = labelRes;
			this.toggle = toggle;
			this.restricted = restricted;
		}

		/**
		 * Package-private, so only types in this package can report a checked state; any other
		 * type starts unchecked.
		 */
		boolean isChecked() {
			return false;
		}

		@Nullable
		public SettingsItem createItem() {
			SettingsItem.SettingsItemBuilder builder = new SettingsItem.SettingsItemBuilder();
			builder.type = this;
			builder.labelRes = labelRes;
			builder.restricted = restricted;
			// A restricted row is still built while debug access is locked, only marked not
			// visible.
			builder.visible = !restricted || isDebugUnlocked();
			SettingsItem item = builder.build();
			// build() may return null; buildCategories then adds no row for that type.
			if (item != null) {
				item.checked = isChecked();
			}
			return item;
		}
	}

	/** Links to the app's social pages. */
	public static final class ItemTypeSocial extends ItemType {
		public static final ItemTypeSocial FACEBOOK = new ItemTypeSocial(R.string.settings_item_facebook);
		public static final ItemTypeSocial TWITTER = new ItemTypeSocial(R.string.settings_item_twitter);

		/**
		 * With the constructor private, FACEBOOK and TWITTER are the only social types.
		 */
		private ItemTypeSocial(@StringRes int labelRes) {
			super(labelRes, false, false);
		}
	}

	/** The row built for each type shown, for screens that change a row later. */
	protected final Map<ItemType, SettingsItem> itemsByType = new HashMap<>();
	/**
	 * Categories of the current build, in the order of getCategoryTitles, leaving out titles with
	 * no types.
	 */
	private final List<SettingsCategory> categories = new ArrayList<>();
	/**
	 * Stays null until createContentView runs; until then fillList does nothing.
	 */
	private LinearLayout listLayout;

	/**
	 * Shared by every category's adapter; passes each row event on by the row's type.
	 */
	private final SettingsAdapter.Listener rowListener = new SettingsAdapter.Listener() {
		@Override
		public final void onItemClick(@NonNull SettingsItem item) {
			handleItemClick(item.type);
		}

		@Override
		public final void onItemToggle(@NonNull SettingsItem item, boolean checked) {
			handleItemToggle(item.type, checked);
		}

		@Override
		public final void onItemButtonClick(@NonNull SettingsItem item) {
			onUnfollow(item.type);
		}
	};

	/**
	 * Registered on every category's adapter, so a notifyDataSetChanged on any one of them redraws
	 * the whole list.
	 */
	private final DataSetObserver rowObserver = new DataSetObserver() {
		@Override
		public final void onChanged() {
			rebuildItems();
		}
	};

	/*  METHODS TO OVERRIDE  */

	/** @return the string shown as the screen's title */
	@StringRes
	protected abstract int getHeaderLayoutRes();

	/** @return true to show the title as the first row as well */
	protected boolean isHeaderEnabled() {
		return false;
	}

	@NonNull
	protected abstract int[] getCategoryTitles();

	/** @return the rows of one category, in order; null or empty leaves the category out */
	@Nullable
	protected abstract List<? extends ItemType> getItemsForCategory(int categoryTitle);

	/*  UI EVENT HANDLING  */

	/** A tap on a row without a switch or button. */
	public void handleItemClick(ItemType item) {
		// Rows without a switch or button are routed through handleItemSelected, so a screen may
		// override either method.
		handleItemSelected(item);
	}

	public void handleItemSelected(ItemType item) {
		Logger.warn(fragmentClass, "Unhandled settings item");
	}

	public void handleItemToggle(ItemType item, boolean checked) {
		Logger.warn(fragmentClass, "Unhandled settings toggle");
	}

	/** The button of a followed feed's row. */
	public void onUnfollow(ItemType item) {
		Logger.warn(fragmentClass, "Unhandled settings button");
	}

	/**
	 * Decides at build time whether restricted rows are visible.
	 */
	protected static boolean isDebugUnlocked() {
		return AppPreferences.hasDebugLoggingAccess();
	}

	/*  LIST  */

	/** The settings menu (1) */
	@Override
	public final int getMenuMode(boolean inDrawer) {
		return 1;
	}

	@Override
	protected final int getLayoutId() {
		// 0, because createContentView builds the views in code.
		return 0;
	}

	@Override
	protected final View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
		ScrollView scrollView = new ScrollView(inflater.getContext());
		scrollView.setBackgroundResource(R.color.settings_background);
		listLayout = new LinearLayout(inflater.getContext());
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);
		return scrollView;
	}

	@Override
	protected final void setupTabletContent() {
		buildCategories();
	}

	@Override
	protected final void setupPhoneContent() {
		buildCategories();
	}

	private void buildCategories() {
		// The screen's title is set again on every build.
		activity.setTitle(getString(getHeaderLayoutRes()));
		// Observers are removed from the previous build's adapters first, so those dropped
		// adapters can no longer trigger redraws.
		for (SettingsCategory category : categories) {
			if (category.adapter != null) {
				category.adapter.unregisterDataSetObserver(rowObserver);
			}
		}
		categories.clear();
		itemsByType.clear();
		for (int titleRes : getCategoryTitles()) {
			List<? extends ItemType> types = getItemsForCategory(titleRes);
			if (types == null || types.isEmpty()) {
				continue;
			}
			ArrayList<SettingsItem> items = new ArrayList<>(types.size());
			for (ItemType type : types) {
				SettingsItem item = type.createItem();
				if (item != null) {
					items.add(item);
					// A type listed in two categories keeps the row of the later category, since
					// put replaces the earlier entry.
					itemsByType.put(type, item);
				}
			}
			SettingsCategory category = new SettingsCategory(titleRes, items.toArray(new SettingsItem[items.size()]));
			// The SettingsAdapter constructor stores itself as category.adapter, which is how
			// fillList and the next build reach it.
			new SettingsAdapter(category, rowListener).registerDataSetObserver(rowObserver);
			categories.add(category);
		}
		rebuildItems();
	}

	/** Redraws every row, for example after a row's text changed. */
	protected final void rebuildItems() {
		// fillList changes views, so it is handed to Utils.runOnMainThread rather than run on the
		// caller's thread.
		Utils.runOnMainThread(new Runnable() {
			@Override
			public final void run() {
				fillList();
			}
		});
	}

	private void fillList() {
		if (listLayout == null) {
			return;
		}
		// The list is redrawn from scratch: old views are removed and every row is created again,
		// without a convertView.
		listLayout.removeAllViews();
		final int padding = (int) Utils.dpToPx(listLayout.getContext(), 16);
		if (isHeaderEnabled()) {
			// The header is 22sp and category titles are 14sp. Both get 16dp padding with 8dp
			// below.
			listLayout.addView(createTitle(getHeaderLayoutRes(), 22, padding));
		}
		for (SettingsCategory category : categories) {
			SettingsAdapter adapter = category.adapter;
			// A category with no active rows gets no title either.
			if (adapter.getCount() == 0) {
				continue;
			}
			listLayout.addView(createTitle(category.titleRes, 14, padding));
			for (int i = 0; i < adapter.getCount(); i++) {
				listLayout.addView(adapter.getView(i, null, listLayout));
			}
		}
	}

	@NonNull
	private TextView createTitle(@StringRes int titleRes, int textSize, int padding) {
		TextView title = new TextView(listLayout.getContext());
		title.setText(titleRes);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		title.setTextColor(getResources().getColor(R.color.settings_item_title_text));
		title.setPadding(padding, padding, padding, padding / 2);
		return title;
	}
}
