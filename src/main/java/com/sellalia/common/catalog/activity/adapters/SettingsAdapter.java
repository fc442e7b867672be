/*
 * Lists the active rows of one SettingsCategory as views built in code, with no layout inflation
 * and no view reuse. The row count is taken from the category once, at construction. getItem finds
 * a row by walking the category's items and counting only the active ones. Each row reports a tap,
 * a switch change or a button press to the Listener. The constructor links itself into the
 * category so the category's owner can reach it.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.SettingsCategory;
import com.sellalia.common.catalog.models.SettingsItem;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Rows of one settings category. Only active items are listed, so the row count is checkedCount,
 * which SettingsItem keeps equal to the category's enabledCount.
 */
public final class SettingsAdapter extends BaseAdapter {

	/** Receives the row events; a toggle row reports its switch, a row with a badge its button. */
	public interface Listener {
		void onItemClick(@NonNull SettingsItem item);

		void onItemToggle(@NonNull SettingsItem item, boolean checked);

		void onItemButtonClick(@NonNull SettingsItem item);
	}

	/**
	 * Being public, this can be changed from outside. A value above the number of active items
	 * makes getItem return null, and getView then draws an empty padded row for each extra
	 * position.
	 */
	public int checkedCount;
	private final SettingsCategory category;
	private final Listener listener;

	public SettingsAdapter(@NonNull SettingsCategory category, @NonNull Listener listener) {
		this.category = category;
		this.listener = listener;
		// The lock is the class object, so one lock is shared by every SettingsAdapter.
		synchronized (SettingsAdapter.class) {
			this.checkedCount = category.enabledCount;
			category.adapter = this;
		}
	}

	@Override
	public final int getCount() {
		return checkedCount;
	}

	@Override
	public final SettingsItem getItem(int position) {
		synchronized (SettingsAdapter.class) {
			int index = 0;
			// Positions count only active items. With A active, B inactive and C active, position
			// 1 skips B and returns C; a position past the last active item falls through to null.
			for (SettingsItem item : category.items) {
				if (item.isActive()) {
					if (index == position) {
						return item;
					}
					index++;
				}
			}
		}
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final SettingsItem item = getItem(position);
		final Context context = parent.getContext();
		final int padding = (int) Utils.dpToPx(context, 16);
		// A new row is built on every call and convertView is ignored. Padding is 16dp at the
		// sides and 8dp above and below, with at least 48dp of height.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding / 2, padding, padding / 2);
		row.setMinimumHeight((int) Utils.dpToPx(context, 48));
		if (item == null) {
			return row;
		}

		if (!TextUtils.isEmpty(item.subtitle)) {
			// the subtitle of an account row is the member's avatar
			DownloadedImageView avatar = new DownloadedImageView(context, null);
			// The image slot is 32dp square, twice the padding. A subtitle takes the slot before
			// any icon resource in value.
			row.addView(avatar, new LinearLayout.LayoutParams(padding * 2, padding * 2));
			avatar.download(item.subtitle);
		} else if (item.value != 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(item.value);
			row.addView(icon, new LinearLayout.LayoutParams(padding * 2, padding * 2));
		}

		TextView label = new TextView(context);
		label.setTextColor(context.getResources().getColor(R.color.settings_item_title_text));
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setPadding(padding / 2, 0, padding / 2, 0);
		// With labelRes text "Account" and key "x" the label reads "Account (x)". A key without
		// labelRes is shown alone, and with neither the label stays empty.
		if (item.key != null) {
			label.setText(item.labelRes != 0 ? context.getString(item.labelRes) + " (" + item.key + ")" : item.key);
		} else if (item.labelRes != 0) {
			label.setText(item.labelRes);
		}
		// Zero width with weight 1 lets the label take the leftover space, pushing the summary and
		// control to the end.
		row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (item.summaryRes != 0) {
			TextView summary = new TextView(context);
			summary.setText(item.summaryRes);
			summary.setPadding(padding / 2, 0, padding / 2, 0);
			row.addView(summary);
		}
		// A row gets exactly one control: a switch, otherwise a button when badgeCount is set,
		// otherwise a click on the whole row. Switch and button rows get no row click.
		if (item.type.toggle) {
			Switch toggle = new Switch(context);
			// The state is set before the listener is attached, so drawing the row does not report
			// a toggle.
			toggle.setChecked(item.checked);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The item is updated first, so the listener already sees the new state.
					item.checked = isChecked;
					listener.onItemToggle(item, isChecked);
				}
			});
			row.addView(toggle);
		} else if (item.badgeCount != 0) {
			// badgeCount holds the label of the row's button
			Button button = new Button(context);
			button.setText(item.badgeCount);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					listener.onItemButtonClick(item);
				}
			});
			row.addView(button);
		} else {
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					listener.onItemClick(item);
				}
			});
		}
		return row;
	}
}
