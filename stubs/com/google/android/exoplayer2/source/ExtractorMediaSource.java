// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a source for a single media file (MP4, MP3...). It reads no data: it checks that the URI is
// one a data source opens (a path, or http, https, file, asset or content) and tells the plain
// duration; any other URI fails and the listener hears onLoadError on its handler.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
	/** Load errors of an ExtractorMediaSource. */
	public interface EventListener {
		void onLoadError(IOException error);
	}

	private final Uri uri;
	private final Handler eventHandler;
	private final EventListener eventListener;

	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
			Handler eventHandler, EventListener eventListener) {
		this.uri = uri;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	public long prepareSource() throws IOException {
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("asset") || scheme.equals("content")) {
			return DEFAULT_DURATION_MS;
		}
		final IOException error = new IOException("Unsupported URI scheme: " + uri);
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					eventListener.onLoadError(error);
				}
			});
		}
		throw error;
	}
}
