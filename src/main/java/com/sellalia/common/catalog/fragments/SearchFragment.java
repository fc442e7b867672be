/*
 * Runs a video search from the query argument and shows the results in a list. initViews reads the
 * query and calls search, which clears the adapter and starts loadFeedInBackground. That method
 * fetches page one off the UI thread, then posts back the results, a zero-results header, or a
 * retry view when the fetch fails. Later pages come through loadItems, which the list controller
 * can call once this fragment is set as its item provider. The feed field is shared between
 * threads, and a UI callback drops its results if feed was replaced by a newer search.
 */
package com.sellalia.common.catalog.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.NetworkErrorView;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.ContentListLoader;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.SearchFeed;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SearchFragment extends BaseFragment implements ContentListLoader.ItemProvider {
    @Override
    public final int getMenuMode(boolean wideScreen) { return 2; }

    /*  MODEL  */

    protected ContentListController contentAdapter;

    SearchFeed feed;

    TextView headerText;
    AnimationImageView loadingView;
    ListView resultList;

    /*  UI CREATION  */

    @LayoutRes
    @Override
    protected final int getLayoutId() {
        return R.layout.search_page;
    }

    @Override
    protected final void setupTabletContent() {
        initViews();
    }

    @Override
    protected final void setupPhoneContent() {
        initViews();
    }

    private void initViews() {
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
        resultList = (ListView) rootView.findViewById(R.id.list);

        Bundle args = getArguments();
        if (args != null) {
            String query = args.getString("query");
            // The feed is made only once here; search replaces it when the query differs in more
            // than letter case.
            if (feed == null) feed = new SearchFeed(query, Content.Type.VIDEO);
            search(query);
        } else {
            // Without arguments no search starts: the loading animation stops and the list stays
            // empty.
            loadingView.showAnimation(false);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        loadingView = null;
        resultList = null;
        headerText = null;
    }

    /*  SEARCH QUERYING  */

    public final void search(@NonNull final String query) {
        // An empty or null query does nothing and leaves the previous results in place.
        if (!TextUtils.isEmpty(query)) {
            loadingView.showAnimation(true);
            // On phones the header shows the query; on tablets showResults writes the total count
            // into it instead.
            if (!isTablet) {
                headerText.setText(getString(R.string.search_header, query));
            }
            // A query that differs only in case keeps the current feed, such as Cats after cats.
            // With no feed, the comparison is against null, which is never equal, so a new feed is
            // made.
            if (!query.equalsIgnoreCase(feed != null ? feed.query : null)) {
                feed = new SearchFeed(query, Content.Type.VIDEO);
            }

            Tracker.trackPageView(this.activity, "Search");

            // The old adapter is removed on the UI thread before the background load starts, so
            // stale results are gone while new ones load.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contentAdapter != null) {
                        resultList.setAdapter(null);
                        contentAdapter = null;
                    }
                    loadingView.showAnimation(true);
                    loadFeedInBackground();
                }
            });
        }
    }

    private void loadFeedInBackground() {
        ContentHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                // The feed is captured once; the UI callback compares it with the field to drop
                // the results of a search replaced in the meantime.
                final SearchFeed searchFeed = feed;
                // Every load, retries included, starts again from page 1.
                searchFeed.pageNumber = 1;
                final ArrayList<ContentItem> list = searchFeed.fetchPage();
                // A null list means the fetch failed and leads to the retry view. An empty list is
                // a search with zero hits, which only updates the header.
                if (list != null) {
                    if (isActivityActive()) try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (searchFeed != feed) return;
                                if (list.size() == 0) {
                                    headerText.setText(activity.getString(R.string.search_results, list.size()));
                                } else {
                                    feed.appendItems(list);
                                    showResults(list);
                                }
                                loadingView.showAnimation(false);
                            }
                        });
                    } catch (Exception e) {
                        // Ignored
                    }
                } else if (isActivityActive() && rootView != null){
                    final AnimationImageView loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
                    final ViewGroup networkError = (ViewGroup) rootView.findViewById(R.id.network_error);
                    try {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                NetworkErrorView.bind(networkError, loadingView, activity,
                                        new NetworkErrorView.Refreshable() {

                                    @Override
                                    public void refresh() {
                                        // A retry runs the same current feed again from page 1.
                                        loadFeedInBackground();
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }

        }, "Search Request");
    }

    protected final void showResults(ArrayList<ContentItem> results) {
        if (this.activity != null) {
            if (isTablet) {
                headerText.setText(activity.getString(R.string.search_results, feed.totalCount));
            }
            // When the results are empty, no adapter is made and the list keeps whatever adapter
            // it had.
            if (!ContentHelper.isEmptyCollection((Collection<?>) results)) {
                contentAdapter = activity.createListController(resultList, null, feed, results,
                        ContentListAdapter.Style.SEARCH);
                resultList.setAdapter(contentAdapter);
                resultList.setDividerHeight(0);
                resultList.setVisibility(View.VISIBLE);
            }
            // The item provider is attached only when the controller is a ContentListLoader, so it
            // can call loadItems for later pages.
            if (contentAdapter instanceof ContentListLoader) {
                ((ContentListLoader) contentAdapter).setItemProvider(this);
            }
        }
    }

    /**
     * Opens the result at index, with the search feed as the list it belongs to.
     */
    public final void onItemSelected(int index) {
        // With no adapter, or an item that is not Content, nothing opens.
        Object item = contentAdapter != null ? contentAdapter.getContentAdapter().getItem(index) : null;
        if (item instanceof Content) this.activity.openContentWithLayout((Content) item, null, feed, null, index);
    }


    /**
     * The first visible row is saved on detach and restored on attach, but only while the list
     * view still exists.
     */
    private int savedScrollPosition;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (resultList != null)
            resultList.setSelection(savedScrollPosition);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        if (resultList != null) savedScrollPosition = resultList.getFirstVisiblePosition();
    }

    @NonNull
    @Override
    public final List<ContentListAdapter.ContentItem> loadItems(PageBuilder.Pageable<?> pageable) {
        List<ContentListAdapter.ContentItem> trueItems = new ArrayList<>();
        try {
            // Locking on the feed keeps two calls of this method from running loadMore at once.
            // Any failure, including a pageable that is not a SearchFeed, is logged and returns an
            // empty list.
            synchronized (pageable) {
                trueItems.addAll(((SearchFeed) pageable).loadMore());
            }
        } catch (Exception e) {
            Logger.warn(PageBuilder.class, "Error loading next page of feed items", e);
        }
        return trueItems;
    }
}
