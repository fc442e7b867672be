/*
 * Overrides deep-link error reporting so a URL containing the media site's article path is
 * reported as "article"; other URLs, including null, keep the given category.
 */
package com.sellalia.breakapp.activity;

import com.sellalia.common.catalog.activity.DeepLinkHandler;

public final class ArticleTracker extends DeepLinkHandler
{
    public ArticleTracker(final MainActivity activity)
    {
        super(activity);
    }

    @Override
    protected final void reportError(final String url, final String category)
    {
        super.reportError(url, url != null && url.contains("://www.media-site.example/article/") ? "article" : category);
    }
}
