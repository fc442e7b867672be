/*
 * Catalog application that returns a CatalogItemFactory as its content parser and, once base
 * startup has run, gives StatsPixel a listener created by WatchedHistoryPager.
 */
package com.sellalia.common.catalog;

import android.support.annotation.NonNull;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.history.WatchedHistoryPager;
import com.sellalia.common.contentlist.ContentParser;

public class BaseApplication extends com.sellalia.common.BaseApplication {
	@Override
	@NonNull
	public final ContentParser createContentListFactory() {
		return new CatalogItemFactory();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		StatsPixel.setListener( WatchedHistoryPager.createStatsListener() );
	}
}
