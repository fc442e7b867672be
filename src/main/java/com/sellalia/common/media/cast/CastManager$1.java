package com.sellalia.common.media.cast;

import android.support.v7.media.MediaRouter;

/**
 * The media route callback of a CastManager: selecting a cast route connects to its device,
 * unselecting it disconnects.
 */
public final class CastManager$1 extends MediaRouter.Callback {
	private final CastManager castManager;

	public CastManager$1(CastManager castManager) {
		this.castManager = castManager;
	}

	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
		castManager.selectDevice(route);
	}

	@Override
	public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
		if (!route.isDefault()) {
			castManager.unselectDevice();
		}
	}
}
