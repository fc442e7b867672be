/*
 * A navigation entry with id, link, title, graphic assets and a display color, read from JSON with
 * capitalized keys or built directly without a color.
 */
package com.sellalia.common.network.pagebuilder;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.util.Utils;

import java.util.EnumMap;

import org.json.JSONObject;

public class NavigationItem extends PageBuilderItemBase {
    public final int color;

    public NavigationItem(@NonNull JSONObject json) {
        this(json.optInt("ItemId"), json.optString("NavigationUrl"),
                json.optString("Title"), parseAssets(json.optJSONArray("GraphicAssets")),
                json.optString("HexColor", "0"));
    }

    public NavigationItem(int itemId, String navigationUrl, String title,
                          EnumMap<AssetTag, String> assets) {
          // With no color given, the private constructor falls back to "0".
          this(itemId, navigationUrl, title, assets, null);
    }

    private NavigationItem(int itemId, String navigationUrl, String title,
                           EnumMap<AssetTag, String> assets, String hexColor) {
        super(itemId, navigationUrl, title, assets);
        // An empty "HexColor" and the null from the four-argument constructor both become "0"
        // before parsing, and a missing key already defaults to "0" through optString.
        if (TextUtils.isEmpty(hexColor)) {
            hexColor = "0";
        }
        color = Utils.parseColor(hexColor);
    }
}
