package com.breakapps.breakdotcom;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device's start of the app: the content providers that the manifest declares start before the
 * application's onCreate, as a device binds the application (Robolectric starts them only when
 * they are first asked for), on a device without Google Play services. Registered in
 * robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowDeviceInstrumentation extends ShadowInstrumentation {

	@RealObject
	private Instrumentation instrumentation;

	@Implementation
	protected void callApplicationOnCreate(Application app) throws Exception {
		// The device has no Google Play services: their advertising-id service cannot be bound. This
		// holds before the app starts, whose Facebook SDK would otherwise wait for it forever.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		for (int i = 0; providers != null && i < providers.length; i++) {
			((ContentProvider) Class.forName(providers[i].name).getDeclaredConstructor().newInstance()).attachInfo(app, providers[i]);
		}
		reflector(InstrumentationReflector.class, instrumentation).callApplicationOnCreate(app);
	}

	@ForType(Instrumentation.class)
	interface InstrumentationReflector {
		@Direct
		void callApplicationOnCreate(Application app);
	}
}
