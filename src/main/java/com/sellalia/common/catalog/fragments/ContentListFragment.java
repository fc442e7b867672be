package com.sellalia.common.catalog.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.PlaybackQueue;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.ContentFeedController;
import com.sellalia.common.catalog.network.feed.CurrentContentItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.network.feed.NextContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class loads a list of ContentItems and shows them in a ListView.
 * Content items are simple summary items build from one base content
 */
public class ContentListFragment extends AdFragment implements
		View.OnClickListener, AbsListView.RecyclerListener,
		PlaybackQueue.FeedNextListener, PageBuilderItemBase.PageModulesCallback {

	/**
	 * Create arguments needed to start this fragment. Arguments should contain
	 * either page content or a simple content item.
	 */
	@NonNull
	public static Bundle createArguments(Content content, FeedSection page,
			PageBuilder.Pageable<? extends Content> parent, ArrayList<? extends Content> items, int index) {
		// Built by PlaybackQueue so that restoreState in onActivityCreated can read the same
		// bundle back.
		return PlaybackQueue.createArguments(page, parent, items, index, content);
	}

	protected Bundle arguments;
	public ListView lv;
	protected Content content;
	protected PageItem module;

	private PlaybackQueue queue;
	private ArrayList<ContentListAdapter.ContentItem> pendingItems;
	protected AnimationImageView loadingView;
	private boolean hasSpecialItems;
	private ContentItem nextContent;
	private boolean contentLoaded;
	public ContentListController adapter;
	private String title;
	private ContentFeedController feedLoader;
	private String trackingId;

	/**
	 * Content item that should be used as ad extras
	 */
	@Override
	@Nullable
	final Content getAdExtras() {
		return content;
	}

	/**
	 * List style passed to the adapter, null for the default style
	 */
	@Nullable
	protected ContentListAdapter.Style getStyle() { return null; }

	@Override
	protected final void updateAdVisibility(boolean showAd) {
		super.updateAdVisibility(showAd);
		// On phones a true flag hides the frame and stops it from appearing when an ad loads, and
		// false makes it visible. Tablets keep only the base behaviour.
		if (!isTablet) {
			if (showAd) {
				adFrame.setDisplayOnLoad(false);
				adFrame.setVisibility(View.GONE);
			} else {
				adFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	@NonNull
	@Override
	protected final DfpAdWorker.AdTag getAdTag() { return DfpAdWorker.AdTag.ARTICLE_DETAIL; }

	@Override
	protected final View createContentView(@NonNull LayoutInflater inflater, ViewGroup container) {
		//If derived class doesn't define layout return code based listview
		if (getLayoutId() == 0) {
			// This id lets setupViews find the list even though this view is the root itself.
			ListView view = new ListView(inflater.getContext());
			view.setId(R.id.list);
			view.setBackgroundResource(R.color.content_list_fragment_background);
			return view;
		}
		else {
			return super.createContentView(inflater, container);
		}
	}

	@Override
	@LayoutRes
	protected int getLayoutId() { return R.layout.content_list_fragment; }

	@Override
	protected final void setupTabletContent() {
		super.setupTabletContent();
		setupViews();
	}

	@Override
	protected final void setupPhoneContent() {
		super.setupPhoneContent();
		setupViews();
	}

	/**
	 * Finds the list view and sets up its adapter and feed loader
	 */
	protected void setupViews() {
		// When createContentView built the list in code, the list is the root. Otherwise it is
		// looked up inside the inflated layout.
		lv = (ListView)(rootView.getId() == R.id.list ? rootView : rootView.findViewById(R.id.list));

		//Setup adapter
		adapter = activity.createListController(lv, null, null, getHeaderItems(), getStyle());
		lv.setTag(this);
		// Recycled rows stop their video through onMovedToScrapHeap.
		lv.setRecyclerListener(this);
		lv.setAdapter(adapter);
		loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);

		//Add feed loader that works on the same adapter
		feedLoader = new ContentFeedController();
		feedLoader.adapter = adapter;
	}

	/**
	 * Override to add header items to the list
	 */
	@Nullable
	protected List<ContentListAdapter.ContentItem> getHeaderItems() {
		return null;
	}

	@Override
	public void onMovedToScrapHeap(@NonNull View view) {
		// A recycled row that holds a video stops playing before the view is reused.
		VideoView video = (VideoView) view.findViewById(R.id.video);
		if (video != null) video.pausePlayback();
	}

	@Override
	public void onVisibilityChanged(boolean isVisibleToUser) {
		super.onVisibilityChanged(isVisibleToUser);
		// Existing items are refreshed each time the fragment becomes visible. feedLoader is null
		// until the list has been set up.
		if (isVisibleToUser && feedLoader != null) feedLoader.refreshItems();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//Lazy restore if possible
		if (isLoaded) {
			// Already loaded, so the current state is kept and nothing is reloaded.
			super.onActivityCreated(savedInstanceState);
			return;
		}

		//Restore arguments
		arguments = getArguments();
		// Without arguments, nothing is restored or loaded.
		if (arguments == null) {
			super.onActivityCreated(savedInstanceState);
			return;
		}

		//Restore information if we came from a PlaybackQueue/Navigator
		PlaybackQueue restored = new PlaybackQueue(this);
		restored.restoreState(arguments);
		// The queue is kept only when the arguments held a next item, a page feed or an item list.
		// Otherwise queue stays null and next-content handling is off.
		boolean hasQueue = restored.nextItem != null ||
			restored.pageFeed != null ||
			restored.items != null;
		if (hasQueue) queue = restored;
		content = restored.currentItem;

		boolean contentFromArguments = false;
		//If not, restore raw content item that is used in caching
		if (content == null) {
			content = arguments.getParcelable("content");
			//We need to continue loading
			contentFromArguments = true;
		}
		if (content != null) {
			if (Logger.debug) Logger.info(fragmentClass, "Content Type: " + content.type + ", ID: "
					+ content.id + ", URI: " + content.uri + ", Title: " + content.title);
			trackingId = ContentHelper.resolveContentUrl(content.shareUrl, content.id);
			title = content.title;
			// The content is now known, so the options menu is rebuilt.
			activity.invalidateOptionsMenu();
		}

		//Restore module identified by id (parsing the content can be heavy so could take a while
		//to process
		boolean load = true;
		// A freshly read module always loads. If a module is already held, loading happens only
		// when the content came from the raw "content" argument.
		if (module == null) {
			module = arguments.getParcelable("module");
			if (Logger.debug && module != null) Logger.info(fragmentClass, "Content Type: " + module.getClass()
					.getSimpleName() + ", ID: " + module.itemId + ", URI" + module.navigationUrl +
					", Title: " + module.title);
		}
		else {
			load = contentFromArguments;
		}
		super.onActivityCreated(savedInstanceState);
		if (load) loadContent();
	}

	@Override
	public void onPause() {
		// The timer stops while paused and is restarted through loadNextIfNeeded in onResume.
		if (queue != null) queue.cancelTimer();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (queue != null) queue.loadNextIfNeeded();
	}

	/**
	 * This can be called to refresh content
	 */
	protected final void loadContent() {
		// Content takes priority over module. With neither, nothing loads and the spinner is left
		// as it was.
		if (content != null) {
			showLoading(true);
			//We only have a simple content we can load modules with
			new com.sellalia.common.network.pagebuilder.ContentItem(content.id, content.type,
					content.title).loadModules(null, this, null);
		}
		else if (module != null) {
			//We have the full module and can load it's items if possible
			showLoading(true);
			module.loadModules(null, this, null);
		}
	}

	/**
	 * Title of the loaded content
	 */
	@Override
	@Nullable
	public final String getTitle() { return content == null ? null : content.title; }

	/**
	 * Tracking id resolved from the content's share URL and id
	 */
	@Override
	@Nullable
	public final String getUrl() { return trackingId; }

	@Override
	@UiThread
	public void onModulesError(PageBuilderItemBase module, String error, Object extraData) {
		showLoading(false);
		Logger.warn(fragmentClass, "Error onLoadContentDetailError: " + error);
	}

	@Override
	@UiThread
	public void onModulesLoaded(PageBuilderItemBase module, @NonNull ArrayList<PageItem> result,
									  Object extraData) {
		// The list is cleared before any items are added, so a reload replaces the list instead of
		// appending to it.
		clearAdapter();
		contentLoaded = true;
		// Collecting starts here so that all items from this load, plus the next-content row,
		// reach the adapter as one batch in flushPendingItems.
		initItemsIfNeeded();
		addItems(result);
		showLoading(false);
		// When the result already carries a NextContentItem, no separate next-content row is added
		// or requested.
		if (!hasSpecialItems) {
			//We already have next content, show it in the list
			if (nextContent != null) addItem(nextContent);
			//try to load the next content and when that's loaded onNextAvailabilityChanged is called
			else if (queue != null) queue.loadNextPage();
		}
		flushPendingItems();
	}

	/**
	 * Add items to list
	 */
	protected void addItems(@NonNull ArrayList<PageItem> items) {
		// Reset on every call, then set again if any item in this batch is a NextContentItem.
		hasSpecialItems = false;

		if (!ContentHelper.isEmptyCollection(items)) {
			// If the caller already started collecting, the caller is left to flush.
			boolean firstItems = initItemsIfNeeded();

			boolean highlighted = false;

			//Use highlighted style for related from articles only
			for (PageItem pageItem : items) {
				// A single ARTICLE current item is enough to highlight every item in the batch.
				if (pageItem instanceof CurrentContentItem &&
						((CurrentContentItem)pageItem).content.type == Content.Type.ARTICLE) {
					highlighted = true;
					break;
				}
			}

			//Try to update ads
			if (highlighted) {
				if (isTablet) showAdDialog();
				else if (adFrame != null) updateAdVisibility(ContentHelper.isLandscape());
			}

			// This cast requires the app's ContentParser instance to be a CatalogItemFactory.
			CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();
			for (PageItem item : items) {
				//Check if any of the items is next content
				if (item instanceof NextContentItem) hasSpecialItems = true;

				List<ContentItem> subItems = factory.createFeedItems(item, ContentListAdapter.ItemStyle.DETAILS);
				// A null from the factory adds nothing for that page item.
				if (subItems != null) for (ContentItem subItem : subItems){
					subItem.highlighted = highlighted;
					addItem(subItem);
				}
			}
			//Flush the collected items if collecting was started here
			if (firstItems) flushPendingItems();
		}
		// Load more is enabled even when the batch is empty.
		adapter.enableLoadMore();
	}

	private void showLoading(final boolean show) {
		// The call is posted to the UI thread, so it can come from any thread. It is skipped once
		// the activity is no longer active.
		if (loadingView != null && isActivityActive()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingView.showAnimation(show);
				}
			});
		}
	}

	@Override
	public final void onNextAvailabilityChanged(boolean available) {
		// Only one next-content row is ever added. The call is ignored once nextContent is set,
		// and also before the first modules load, because onModulesLoaded adds the row itself in
		// that case.
		if (queue != null && nextContent == null && contentLoaded) {
			Content item = queue.nextItem;
			if (item == null) {
				nextContent = null;
			}
			else {
				nextContent = ((CatalogItemFactory) ContentParser.getInstance()).
						createItemFromContent(item, ContentListAdapter.ItemStyle.NEXT);
				if (nextContent != null) {
					nextContent.clickListener = this;
					if (ContentHelper.isActivityAlive(activity)) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//Add next content item to list
								addItem(nextContent);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Opens the next content when its list item is clicked
	 */
	@Override
	public void onClick(View view) {
		// nextContent is set in onNextAvailabilityChanged before its row can be clicked. With a
		// queue, the feed position is passed along too.
		if (queue != null) activity.openContentWithLayout(nextContent, null, queue.pageFeed, queue.items, queue.index);
		else activity.openContent(nextContent, 0);
		Tracker.trackLabeledAction("NextContent", "next_content", nextContent.type.label);
	}


	/**
	 * Marks the content as loaded or not yet loaded; a reload starts from not loaded, so no
	 * next-content row is added before its modules arrive.
	 */
	protected final void setLoadingState(boolean loaded) {
		contentLoaded = loaded;
	}

	/**
	 * Start collecting items to list that needs to be added first.
	 * Returns true if collecting was started by this call.
	 */
	private boolean initItemsIfNeeded() {
		// Returns false while a batch is already being collected, so nested callers don't flush
		// early.
		if (pendingItems != null) return false;
		pendingItems = new ArrayList<>();
		return true;
	}

	/**
	 * Clear all data already in list before loading again
	 */
	protected final void clearAdapter() {
		if (isActivityActive()) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.getContentAdapter().clear();
			}
		});
	}

	/**
	 * Pass the collected items to the adapter and the feed loader
	 */
	private void flushPendingItems() {
		// If nothing is being collected or the activity is not active, nothing happens and the
		// items stay pending.
		if (pendingItems != null && isActivityActive()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setAdapterItems(pendingItems);
					if (feedLoader != null) feedLoader.addItems(pendingItems);
					// After this, addItem calls go straight to the adapter again.
					pendingItems = null;
				}
			});
		}
	}

	/**
	 * Items that are queued are passed to adapter here
	 */
	protected void setAdapterItems(ArrayList<ContentListAdapter.ContentItem> items) {
		adapter.getContentAdapter().addItems(items);
	}

	/**
	 * Add single item to list. Call only from UI thread.
	 */
	protected final void addItem(ContentListAdapter.ContentItem item) {
		// While a batch is being collected, the item waits for flushPendingItems. Otherwise it is
		// added at once to both the adapter and the feed loader.
		if (pendingItems != null) pendingItems.add(item);
		else {
			final ArrayList<ContentListAdapter.ContentItem> items = new ArrayList<>(1);
			items.add(item);

			if (isActivityActive()) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.getContentAdapter().addItems(items);
					if (feedLoader != null) feedLoader.addItems(items);
				}
			});
		}
	}

}
