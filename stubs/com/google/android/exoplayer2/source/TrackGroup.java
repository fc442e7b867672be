// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a group of tracks that carry the same content in different formats.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
	public final int length;
	private final Format[] formats;

	public TrackGroup(Format... formats) {
		this.formats = formats;
		this.length = formats.length;
	}

	public Format getFormat(int index) {
		return formats[index];
	}
}
