/*
 * Loads the comments of one content item page by page, and posts new comments. loadNextPage makes
 * a blocking network call, guarded by a loading flag so that a concurrent caller gets null instead
 * of a duplicate request. A successful page either advances pageNumber or sets it to -1, the end
 * marker that hasMorePages reads. totalCount is refreshed from each response. postComment is
 * static and shares no state with the loader.
 */
package com.sellalia.common.catalog.network.feed;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentLoader {

	/**
	 * The page size is read once, when the class loads, and is used both in the request and in the
	 * end-of-list check.
	 */
	private static final int PAGE_SIZE = PageBuilder.getPageSize();

	private final int contentId;
	private final int contentSiteId;
	/**
	 * Page numbers start at 1, and -1 means there are no more pages.
	 */
	private int pageNumber = 1;
	private boolean loading;

	/**
	 * Written by loadNextPage from "totalCountWithChildren", on whatever thread runs the load.
	 */
	public int totalCount;

	public CommentLoader(int contentId, int contentSiteId) {
		this.contentId = contentId;
		this.contentSiteId = contentSiteId;
	}

	@Nullable
	public final ArrayList<Comment> loadNextPage() {
		final boolean begin;
		// Only the check-and-set of the flag is locked. The network call runs outside the lock, so
		// a second caller returns null at once instead of waiting.
		synchronized (this) {
			if (!loading) {
				loading = true;
				begin = true;
			} else {
				begin = false;
			}
		}
		if (begin) {
			ArrayList<Comment> commentsParsed = null;
			try {
				final String url = Uri.parse(ContentHelper.getApiUrl(R.string.api_comment_get))
						.buildUpon()
						.appendQueryParameter("contentId", String.valueOf(contentId))
						.appendQueryParameter("contentSiteId", String.valueOf(contentSiteId))
						.appendQueryParameter("pageSize", String.valueOf(PAGE_SIZE))
						.appendQueryParameter("pageNumber", String.valueOf(pageNumber))
						.build()
						.toString();
				final JSONObject json = new PageBuilderApiClient().fetchJson(url);
				if (Logger.debug) {
					Logger.debug(getClass(), "API Request (GET): " + url + "\nResponse: " + json);
				}
				// A null response leaves pageNumber unchanged, so the next call asks for the same
				// page again, and this call returns null.
				if (json != null) {
					commentsParsed = new ArrayList<>();
					totalCount = json.optInt("totalCountWithChildren");
					final List<Comment> comments = Comment.parseComments(json);
					if (!ContentHelper.isEmptyCollection(comments)) {
						commentsParsed.addAll(comments);
						// This compares the total count, not the size of this page, with
						// PAGE_SIZE. For example, with a page size of 20 and a total of 12, paging
						// ends after page 1. With a total of 45, pageNumber keeps rising until a
						// page comes back empty.
						if (totalCount < PAGE_SIZE) {
							pageNumber = -1;
						} else {
							pageNumber++;
						}
					} else {
						pageNumber = -1;
					}
				}
			} catch (Exception e) {
				Logger.error(getClass(), "exception in get comment", e);
			} finally {
				// The flag is cleared even after an exception. Otherwise every later call would
				// return null.
				synchronized (this) {
					loading = false;
				}
			}
			return commentsParsed;
		}
		return null;
	}

	public final boolean hasMorePages() {
		return pageNumber != -1;
	}

	/**
	 * Returns true for any non-null response, without looking at its content. Exceptions are
	 * logged and reported as false.
	 */
	public static boolean postComment(int contentId, int contentSiteId, String comment) {
		boolean posted = false;
		try {
			// The ids go in the query string, and the comment text is passed separately as a JSON
			// object.
			Uri.Builder url = Uri.parse(ContentHelper.getApiUrl(R.string.api_comment_post)).buildUpon()
			.appendQueryParameter("contentId", String.valueOf(contentId))
    		.appendQueryParameter("contentSiteId", String.valueOf(contentSiteId));
			JSONObject postComment = new JSONObject();
			postComment.put("comment", comment);
			final JSONObject response = new PageBuilderApiClient().fetchJsonParsed(url.build().toString(), postComment);
			if (response != null) {
				posted = true;
			}
		} catch (Exception e) {
			Logger.error(CommentLoader.class, "exception in postComments", e);
		}
		return posted;
	}

}
