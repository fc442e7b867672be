// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the factory of HTTP data sources.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
	public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
	}
}
