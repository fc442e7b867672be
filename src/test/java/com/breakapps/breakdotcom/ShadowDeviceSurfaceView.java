package com.breakapps.breakdotcom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device's SurfaceView: it has its surface while it is on screen, made or let go at once when its
 * visibility changes (as SurfaceView.setVisibility does on API 35) and at each frame, each time
 * telling the holder's callbacks. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView surfaceView;
	private boolean hasSurface;

	@Implementation
	protected void setVisibility(int visibility) {
		reflector(SurfaceViewReflector.class, surfaceView).setVisibility(visibility);
		update();
	}

	/** Makes or lets go of the surface as the view is on screen or not. */
	void update() {
		boolean shown = surfaceView.isShown() && surfaceView.getWidth() > 0;
		if (shown == hasSurface) return;
		hasSurface = shown;
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			if (shown) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void setVisibility(int visibility);
	}
}
