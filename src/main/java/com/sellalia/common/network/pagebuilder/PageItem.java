/*
 * Base for page items parsed from JSON. The id, uri, name and assets go to the superclass, and
 * this class adds a followable flag and a view name, both parcelled after the superclass fields.
 * resolveImageUrl looks up the hero asset, falls back to the thumbnail, and caches the first
 * non-null URL. PageItemFactory pairs a view name with a way to build an item.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public abstract class PageItem extends PageBuilderItemBase {

	/** Can we follow the items that this collection represents? */
	public boolean followable;

	/** Used by our adapters as a view name, generally used for identifying alternate concrete classes */
	public String viewName;

	/**
	 * This field is not parcelled, so it is computed again after an item is restored from a
	 * Parcel.
	 */
	protected String cachedImageUrl;

	public PageItem(@NonNull final JSONObject json) {
		super(json.optInt("id"), json.optString("uri"), json.optString("name"), json.optJSONArray("assets"));
		followable = json.optBoolean("isFollowable");
		// A missing "viewName" gives an empty string, not null.
		viewName = json.optString("viewName");
	}

	protected PageItem(@NonNull final Parcel in) {
		super(in);
		// followable travels as one byte, 1 for true and 0 for false.
		followable = in.readByte() != 0;
		viewName = in.readString();
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (followable ? 1 : 0));
		dest.writeString(viewName);
	}

	@Nullable
	public final String resolveImageUrl() {
		// A null result is not remembered, so when neither asset exists both lookups run again on
		// every call.
		if (cachedImageUrl == null) {
			final String assetTagKey = AssetTag.COLLECTION_HERO.key;
			final AssetTag assetRole = tagsByKey.get(assetTagKey);
			cachedImageUrl = assets.get(assetRole);
		}
		if (cachedImageUrl == null) {
			cachedImageUrl = getAsset(AssetTag.COLLECTION_THUMB);
		}
		return cachedImageUrl;
	}

	public interface PageItemFactory {
		String getViewName();
		PageItem create(@NonNull JSONObject json);
	}
}
