// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): describes one load, named in load events.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
	public final Uri uri;

	public DataSpec(Uri uri) {
		this.uri = uri;
	}
}
