// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the factory of data sources for any URI (network through an HTTP factory, or local).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
	public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
	}

	public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
			DataSource.Factory baseDataSourceFactory) {
	}
}
