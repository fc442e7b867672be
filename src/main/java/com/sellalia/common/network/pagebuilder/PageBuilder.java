package com.sellalia.common.network.pagebuilder;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static configuration, a view-name factory registry and paging helpers. Call initialize before
 * building URIs or reading the page size.
 */
public class PageBuilder {

	private static final Class<?> TAG = PageBuilder.class;

	static int pageSize;

	private static String siteName;

	private static String appName;

	private static boolean initialized;

	private static String siteId; // default site id, used when a call does not supply one

	private static int siteIdNumber;


	/**
	 * Only the first call has any effect; later calls are ignored even with a different app name
	 * or page size.
	 */
	public static void initialize(@NonNull final Context context, final String appNameOverride, final int pageSize) {
		if (initialized) {
			// already initialized
			return;
		}
		initialized = true;

		siteName = context.getString(R.string.page_builder_site_name);
		appName = TextUtils.isEmpty(appNameOverride) ? context.getString(R.string.api_app_name) : appNameOverride;

		siteId = context.getString(R.string.page_builder_site_id);
		try {
			// A non-numeric site id leaves getSiteId() at 0, but the raw string is still sent as
			// the siteId query parameter.
			siteIdNumber = Integer.parseInt(siteId);
		} catch (NumberFormatException e) {
			Logger.error(TAG, "Cannot parse site ID to an integer: " + siteId);
			siteIdNumber = 0;
		}

		PageBuilder.pageSize = pageSize;
	}

	private static final Map<String, PageItem.PageItemFactory> factories = new HashMap<>();

	/**
	 * Keyed by the lower-cased view name, so a later factory whose name differs only in case
	 * replaces the earlier one.
	 */
	public static void registerFactory(@NonNull final PageItem.PageItemFactory factory) {
		factories.put(factory.getViewName().toLowerCase(), factory);
	}

	@Nullable
	public static PageItem createItem(@NonNull final JSONObject json) {
		final String viewName = json.optString("viewName");

		if (!TextUtils.isEmpty(viewName)) {
			final PageItem.PageItemFactory factory = factories.get(viewName.toLowerCase());
			if (factory != null) {
				final PageItem item = factory.create(json);
				if (item != null) {
					item.viewName = viewName;
				}
				return item;
			}
		}
		return null;
	}

	public static Uri.Builder buildUri(final int apiResId, final String path) {
		final String baseUri = Utils.getApiUrl(apiResId);
		return buildUriWithSite(baseUri, path);
	}

	/**
	 * A null or empty siteId falls back to the default read in initialize.
	 */
	public static Uri.Builder buildUriWithSite(final String baseUri, final String siteId) {
		return Uri.parse(baseUri).buildUpon()
				.appendQueryParameter("siteName", siteName)
				.appendQueryParameter("appName", appName)
				.appendQueryParameter("siteId", TextUtils.isEmpty(siteId) ? PageBuilder.siteId : siteId);
	}

	/**
	 * The listener is required. With a null parser every entry is skipped and an empty list is
	 * delivered. Parser results are added as returned, null included. An empty or failed response
	 * calls onError.
	 */
	public static void loadMenu(final DownloadListener listener, final ItemParser parser) {
		if (listener == null) {
			throw new NullPointerException("Download listener cannot be null");
		}

		final String menuUri = buildUri(R.string.api_menu_get, null).build().toString();
		new PageBuilderApiClient().request(menuUri, new PageBuilderApiClient.ApiCallback() {
			@Override
			public void onResponse(@NonNull final JSONObject data) {
				final ArrayList<NavigationItem> items = new ArrayList<>();
				final JSONArray array = data.optJSONArray("data");
				final int count = array != null ? array.length() : 0;
				for (int i = 0; i < count; i++) {
					final JSONObject json = array.optJSONObject(i);
					if (json != null && parser != null) {
						final NavigationItem item = parser.parse(json);
						items.add(item);
					}
				}
				listener.onMenuLoaded(items);
			}

			@Override
			public void onEmpty() {
				listener.onError();
			}
		});
	}

	public interface ItemParser {
		NavigationItem parse(JSONObject json);
	}

	public interface DownloadListener {
		void onMenuLoaded(ArrayList<NavigationItem> items);
		void onError();
	}

	public interface PageData<T> {
		int getTotalCount();

		ArrayList<T> getItems();
	}
	
	public interface Pageable<T> {
		/** Returns the number of items loaded per page; 0 or less means the default page size */
		int getPageSize();
		
		/** Returns a list containing the items or null if they have not been loaded. You will need to
		 * load them if null or empty */
		@Nullable
		ArrayList<T> getItems();
		
		/**
		 * Replace the content of this object with the new items
		 * @param items new items
		 */
		void replaceItems(final List<? extends T> items);

		/**
		 * Appends the new items to this object.
		 * @param items new items
		 */
		void appendItems(final List<? extends T> items);

		/**
		 * @return true if this item has more pages
		 */
		boolean hasMore();

		@Nullable
		String getUri();
	}


	public interface PagedSource<T> extends Pageable<T> {
		PageData<T> getPage(int page);
		int getCurrentPage();
		void setCurrentPage(int page);
	}

	public interface PageLoadCallback<T> {
		void onLoaded(Pageable<T> pageable, ArrayList<T> items, Object tag);
		void onLoadError(Object tag);
	}

	public interface NextPageListener<T> {
		void onPageLoaded(Pageable<T> pageable, Object tag);
	}

	@Nullable
	public static <T> ArrayList<T> loadItems(@NonNull final Pageable<T> pageable) {
		return loadItemsWithCallback(pageable, true, null, null);
	}
	
	/**
	 * @param useIncremental if true, and there is cached data, then the next page of data will be loaded.
	 *        if false, then the first page of data will be loaded and replace existing data
	 */
	@Nullable
	public static <T> ArrayList<T> loadItemsWithCallback(@NonNull final Pageable<T> pageable, 
			final boolean useIncremental, final PageLoadCallback<T> callback, final Object tag) {
		return loadNextPage(pageable, useIncremental, null, callback, tag);
	}
	
	@Nullable
	public static <T> ArrayList<T> loadNextPage(@NonNull final Pageable<T> pageable, 
			final boolean useIncremental, final NextPageListener<T> nextPageListener, final PageLoadCallback<T> callback, final Object tag) {
		ArrayList<T> retItems = null;

		// Loads only when more pages remain or a full reload is requested. Otherwise the current
		// items come back unchanged.
		if (pageable.hasMore() || !useIncremental) {
			// Without a callback the load runs on the calling thread. With one, the current items
			// are returned at once and the result arrives later in onPostExecute.
			if (callback == null) {
				retItems = loadItemsInternal(pageable, useIncremental, nextPageListener, tag);
			} else {
				// return the current items while the page loads in the background
				retItems = pageable.getItems();
				
				new AsyncTask<Void, Void, ArrayList<T>>() {

					@Nullable
					@Override
					protected final ArrayList<T> doInBackground(final Void[] params) {
						return loadItemsInternal(pageable, useIncremental, nextPageListener, tag);
					}

					@Override
					protected final void onPostExecute(final ArrayList<T> items) {
						try {
							// Null means loadItemsInternal caught an exception.
							if (items == null) {
								callback.onLoadError(tag);
							} else {
								callback.onLoaded(pageable, items, tag);
							}
						} catch (Exception e) {
							Logger.warn(TAG, "Error loading next page of feed items", e);
							final StringBuilder sb = new StringBuilder()
									.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
							callback.onLoadError(tag); // ensure that the callback is invoked in case of error
						}
					}
				}.execute();
			}
		} else {
			// no more items to load from this instance
			retItems = pageable.getItems();
		}
		
		return retItems;
	}
	
	@Nullable
	private static <T> ArrayList<T> loadItemsInternal(final Pageable<T> pageable, final boolean useIncremental, 
			final NextPageListener<T> nextPageListener, final Object tag) {
		ArrayList<T> items = null;
		try {
			// Locking on the pageable keeps two loads of the same object from interleaving their
			// page counters and item lists.
			synchronized (pageable) {
				if (pageable instanceof ContentListModule) {
					final ContentListModule list = (ContentListModule) pageable;
					final ContentListModule.ContentPageLoader loader = list.getLoader();
					list.appendItems(loader.load());
					list.remainingCount = loader.remaining;
					if (nextPageListener != null && loader.isFailed()) {
						nextPageListener.onPageLoaded(pageable, tag);
					}
				} else if (pageable instanceof PagedSource) {
					final PagedSource<T> source = (PagedSource<T>) pageable;
					PageData<T> pd;
					final ArrayList<T> sourceItems = source.getItems();

					// No items yet, or a full reload: page 1 replaces the whole data set.
					if (sourceItems == null || !useIncremental) {
						// replace entire data-set
						pd = source.getPage(1);
						if (pd != null) {
							source.replaceItems(pd.getItems());
						}
					} else {
						// load the next page
						pd = source.getPage(source.getCurrentPage() + 1);
						if (pd != null) {
							List<T> moreItems = pd.getItems();
							if (sourceItems.size() > 0) {
								// the source items are not null, so need to check to see if there is overlap of data
								// to do this, treat the end of the existing items as a new page delimiter and see if
								// we can find it in the new list
								final T lastExistingItem = sourceItems.get(sourceItems.size() - 1);

								final int moreCount = moreItems.size();
								for (int i = 0; i < moreCount; i++) {
									if (lastExistingItem.equals(moreItems.get(i))) {
										if (++i == moreCount) {
											// everything in this page has been added already
											// so don't include in the result set
											moreItems = null;
										} else {
											// keep only the part of the page
											// that contains items not in the existing data set
											moreItems = moreItems.subList(i, moreCount);
										}
										break;
									}
								}

							}
							if (moreItems != null) {
								source.appendItems(moreItems);
							}
						}
					}
					if (pd != null) {
						source.setCurrentPage(pd.getTotalCount());
					}
				}
				// otherwise assume source items have changed underneath us
				items = pageable.getItems();
			}
		} catch (Exception e) {
			// Any failure returns null, which callers treat as a load error.
			Logger.error(TAG, "Exception in loadContentItemsInternal: " + e.getMessage(), e);
		}
		
		return items;
	}

	public static int getPageSize() {
		return pageSize;
	}

	public static int getSiteId() {
		return siteIdNumber;
	}
}
