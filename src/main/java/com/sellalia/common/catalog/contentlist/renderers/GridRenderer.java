/*
 * Sizes the cells of a grid module from the adapter's viewport height and spacing, and picks each
 * cell's image. computeColumnCount splits the viewport height into two, three or five equal cells
 * with gaps between them. Its pixel result is used as the header and footer count and as the base
 * for getCellHeight, which getItemSpan returns. getCellHeight then scales that base by 1.7777778
 * in one direction or the other, depending on orientation.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;

public class GridRenderer extends ModuleRenderer {
    // Methods override base class //////////////////////////////////////////////////////////////
    @Override
    public final int getHeaderCount(@NonNull ContentListAdapter adapter) {
        return computeColumnCount(adapter);
    }

    @Override
    public final int getFooterCount(@NonNull ContentListAdapter adapter) {
        return computeColumnCount(adapter);
    }

    @Override
    public final int getItemSpan(@NonNull ContentListAdapter adapter, ContentListAdapter.ContentItem item, int position, int rowIndex, int viewportWidth) {
        return getCellHeight(adapter, (ContentAssetItem) item, position, rowIndex, viewportWidth);
    }

    // Overrides ModuleRenderer /////////////////////////////////////////////////////////////////
    @Override
    public int getCellHeight(@NonNull ContentListAdapter adapter, ContentAssetItem asset, int position, int rowIndex, int span) {
        final int ret;
        if (adapter.isHorizontal()) {
            // Horizontal lists stretch the base. For example, a base of 326 gives (int)(326 *
            // 1.7777778) = 579, because the cast truncates.
            ret = (int) (computeColumnCount(adapter) * 1.7777778f);
        }
        else {
            if (ContentHelper.isLandscape()) {
                // A vertical list in landscape shrinks the base. For example, 326 / 1.7777778 =
                // 183.4, which is truncated to 183.
                ret = (int)(computeColumnCount(adapter)/1.7777778f);
            }
            else {
                ret = (int)(computeColumnCount(adapter));
            }
        }
        return ret;
    }

    // Help methods /////////////////////////////////////////////////////////////////////////////
    protected int computeColumnCount(@NonNull ContentListAdapter adapter) {
        // Number of cells: a horizontal single module uses 2 in landscape and 3 otherwise. Other
        // horizontal styles use 3 in landscape and 5 otherwise. Vertical lists use 3 on sw720dp or
        // landscape screens and 2 otherwise.
        final int ret;
        if (adapter.isHorizontal()) {
            if (adapter.style==ContentListAdapter.Style.SINGLE_MODULE) {
                ret = ContentHelper.isLandscape() ? 2 : 3;
            }
            else {
                ret = !ContentHelper.isLandscape() ? 5 : 3;
            }
        }
        else {
            ret = ContentHelper.isSw720dp() || ContentHelper.isLandscape() ? 3 : 2;
        }
        // The gaps between cells are subtracted before dividing. For example, height 1000, spacing
        // 10 and 3 cells give (1000 - 2*10) / 3 = 326 after integer division.
        return (adapter.viewportHeight - (ret-1)*adapter.spacing) / ret;
    }

    @Nullable
    @Override
    protected String getImageUrl(@NonNull ContentAssetItem asset) {
        // The collection thumbnail is preferred, and the hero asset is used only when the
        // thumbnail is null or empty.
        String url = asset.getAsset(PageBuilderItemBase.AssetTag.COLLECTION_THUMB);
        if (TextUtils.isEmpty(url)) {
            url = asset.getAsset(PageBuilderItemBase.AssetTag.COLLECTION_HERO);
        }
        return ContentHelper.getThumbnailUrlForSize(url, 1);
    }
}
