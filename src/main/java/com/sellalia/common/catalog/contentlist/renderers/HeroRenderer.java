/*
 * Sizes and images hero cells on top of GridRenderer. Horizontal lists keep the grid's cell height
 * and column count. Otherwise the height is half of viewportWidth in landscape, or viewportHeight
 * divided by 1.7777778 in portrait, and the column count is -1. The image URL prefers the
 * collection hero asset and falls back to the collection thumbnail asset, always requested at size
 * index 2.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;

public final class HeroRenderer extends GridRenderer {
	
	@Override
	public final int getCellHeight(@NonNull ContentListAdapter adapter, ContentAssetItem item, int index, int x, int y) {
		// Examples: in landscape a viewportWidth of 1920 gives 960; in portrait a viewportHeight
		// of 1080 gives (int) 607.5 = 607.
		return adapter.isHorizontal() ? super.getCellHeight(adapter, item, index, x, y) :
			ContentHelper.isLandscape() ? adapter.viewportWidth / 2 :
				(int) ((float) adapter.viewportHeight / 1.7777778F);
	}

	@Override
	protected final int computeColumnCount(@NonNull ContentListAdapter adapter) {
		return adapter.isHorizontal() ? super.computeColumnCount(adapter) : -1;
	}
	
	@Nullable
	@Override
	protected final String getImageUrl(@NonNull ContentAssetItem item) {
		String assetUrl = item.getAsset(PageBuilderItemBase.AssetTag.COLLECTION_HERO);
		// An empty or missing hero asset switches to the thumbnail asset before the size-2 URL is
		// built.
		return ContentHelper.getThumbnailUrlForSize(TextUtils.isEmpty(assetUrl) ? item.getAsset(PageBuilderItemBase.AssetTag.COLLECTION_THUMB) : assetUrl, 2);
	}
	
}
