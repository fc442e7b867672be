// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the factory of HTTP data sources; it keeps the user agent and listener it was given.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
	private final String userAgent;
	private final TransferListener<? super DataSource> listener;

	public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
		this.userAgent = userAgent;
		this.listener = listener;
	}
}
