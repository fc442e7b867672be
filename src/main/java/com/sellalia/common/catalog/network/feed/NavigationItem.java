/*
 * Navigation entry that adds inactive, selected and background asset references and optional text
 * colors to the base page-builder item. When only one of the inactive and selected assets is
 * present, both fields use it. The JSON constructor builds a ColorStateList from the base color
 * unless it is black, while the PageItem constructor always leaves textColors null.
 */
package com.sellalia.common.catalog.network.feed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public class NavigationItem extends com.sellalia.common.network.pagebuilder.NavigationItem {

	public final String inactiveAsset;
	public final String selectedAsset;
	public final String backgroundAsset;
	public final ColorStateList textColors;

	private static final PageBuilderItemBase.AssetTag inactiveTag = PageBuilderItemBase.AssetTag.NAV_INACTIVE;
	private static final PageBuilderItemBase.AssetTag selectedTag = PageBuilderItemBase.AssetTag.NAV_SELECTED;
	private static final PageBuilderItemBase.AssetTag backgroundTag = PageBuilderItemBase.AssetTag.CONTENT_BACKGROUND;

	public NavigationItem(@NonNull JSONObject data, @NonNull Activity activity) {
		super(data);
		final String i = getAsset(inactiveTag);
		final String s = getAsset(selectedTag);

		// For example, an empty inactive asset and a selected asset "x" set both fields to "x";
		// when both are empty, both take the selected value.
		if (TextUtils.isEmpty(i)) {
			inactiveAsset = selectedAsset = s;
		} else if (TextUtils.isEmpty(s)) {
			selectedAsset = inactiveAsset = i;
		} else {
			inactiveAsset = i;
			selectedAsset = s;
		}
		backgroundAsset = getAsset(backgroundTag);

		// Black means no custom color, so textColors stays null.
		if (color != Color.BLACK) {
			final int colorPressed = ContextCompat.getColor(activity, R.color.navigation_item_text_pressed);
			final int colorFocused = ContextCompat.getColor(activity, R.color.navigation_item_text_pressed);
			final int colorActivated = ContextCompat.getColor(activity, R.color.navigation_item_text_pressed);

			// ColorStateList uses the first matching state set, so pressed wins over focused,
			// focused over activated, and the empty set is the default. All three states read the
			// same resource, and if that resource is black, the item's own color is used instead.
			textColors = new ColorStateList(new int[][]{
					new int[]{android.R.attr.state_pressed},
					new int[]{android.R.attr.state_focused},
					new int[]{android.R.attr.state_activated},
					new int[]{}
			}, new int[]{
					colorPressed != Color.BLACK ? colorPressed : color,
					colorFocused != Color.BLACK ? colorFocused : color,
					colorActivated != Color.BLACK ? colorActivated : color,
					color
			});
		} else {
			textColors = null;
		}
	}

	public NavigationItem(@NonNull PageItem item) {
		super(item.itemId, item.navigationUrl, item.title, item.assets);
		final String i = item.getAsset(inactiveTag);
		final String s = item.getAsset(selectedTag);

		if (TextUtils.isEmpty(i)) {
			inactiveAsset = selectedAsset = s;
		} else if (TextUtils.isEmpty(s)) {
			selectedAsset = inactiveAsset = i;
		} else {
			inactiveAsset = i;
			selectedAsset = s;
		}
		backgroundAsset = item.getAsset(backgroundTag);

		// A PageItem carries no color, so no text colors are built.
		textColors = null;
	}
}
