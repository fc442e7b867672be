// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): an HLS source. It reads no playlist: it checks that the URI is one a data source opens (a
// path, or http, https, file, asset or content) and tells the plain duration; any other URI fails
// and the listener hears onLoadError (for the playlist) on its handler.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class HlsMediaSource implements MediaSource {
	private final Uri manifestUri;
	private final Handler eventHandler;
	private final AdaptiveMediaSourceEventListener eventListener;

	public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
			AdaptiveMediaSourceEventListener eventListener) {
		this.manifestUri = manifestUri;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	public long prepareSource() throws IOException {
		String scheme = manifestUri.getScheme();
		if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("asset") || scheme.equals("content")) {
			return DEFAULT_DURATION_MS;
		}
		final IOException error = new IOException("Unsupported URI scheme: " + manifestUri);
		if (eventHandler != null && eventListener != null) {
			final long now = SystemClock.elapsedRealtime();
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					eventListener.onLoadError(new DataSpec(manifestUri), C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN,
							null, 0, null, C.TIME_UNSET, C.TIME_UNSET, now, 0, 0, error, false);
				}
			});
		}
		throw error;
	}
}
