// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the metadata of cast media: string values by key and images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaMetadata {
	public static final int MEDIA_TYPE_MOVIE = 1;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final Bundle values = new Bundle();
	private final List<WebImage> images = new ArrayList<>();

	public MediaMetadata(int mediaType) {
	}

	public void putString(String key, String value) {
		values.putString(key, value);
	}

	public String getString(String key) {
		return values.getString(key);
	}

	public void addImage(WebImage image) {
		images.add(image);
	}

	public List<WebImage> getImages() {
		return images;
	}
}
