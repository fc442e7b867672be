/*
 * Supplies the app's Glide setup: the options, component registrations and manifest-parsing choice
 * all come from one GlideConfigModule, no module classes are excluded, and Glide's request manager
 * factory builds each RequestManager as an AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.sellalia.common.util.AppRequestManager;
import com.sellalia.common.util.GlideConfigModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor would generate. Glide 4.8.0
 * looks this class up by name: it applies GlideConfigModule's options and builds every
 * RequestManager as an AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

	/**
	 * A single instance answers the applyOptions, registerComponents and isManifestParsingEnabled
	 * calls, so all three reflect the same configuration object.
	 */
	private final GlideConfigModule appGlideModule = new GlideConfigModule();

	public GeneratedAppGlideModuleImpl() {
	}

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		appGlideModule.registerComponents(context, glide, registry);
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return appGlideModule.isManifestParsingEnabled();
	}

	@NonNull
	@Override
	Set<Class<?>> getExcludedModuleClasses() {
		// An empty set excludes nothing, so any module found through manifest parsing, when that
		// is enabled, is still applied.
		return Collections.emptySet();
	}

	@NonNull
	@Override
	RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
		return new RequestManagerRetriever.RequestManagerFactory() {
			@NonNull
			@Override
			public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
					@NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
				// Every RequestManager Glide creates for a lifecycle and its tree node comes out
				// of here, so its runtime type is always AppRequestManager.
				return new AppRequestManager(glide, lifecycle, treeNode, context);
			}
		};
	}

}
