package com.breakapps.breakdotcom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device's WebView takes the place its parent lays it out in; Robolectric's keeps no frame, so it
 * stays without size. A device's WebView also tells its client that each page it loads started and
 * finished (it draws nothing here: there is no renderer); Robolectric's tells it nothing. Registered
 * in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	public ShadowDeviceWebView() {
		performSuccessfulPageLoadClientCallbacks();
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
