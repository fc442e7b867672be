// Stand-in for the Play services 11.x WebImage (not served): an image at a URL, as in Cast media
// metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
	private final Uri url;

	public WebImage(Uri url) {
		this.url = url;
	}

	public Uri getUrl() {
		return url;
	}
}
