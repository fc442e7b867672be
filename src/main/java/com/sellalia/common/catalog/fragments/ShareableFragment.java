package com.sellalia.common.catalog.fragments;

import com.sellalia.common.network.pagebuilder.Content;

/**
 * A screen whose current content the toolbar's share item shares: its title and share URL come
 * from {@link Content.Sourced}.
 */
public interface ShareableFragment extends Content.Sourced {

	/** Opens the share sheet for the given title and URL. */
	void share(String title, String url);
}
