/*
 * Turns page-builder modules into one growing vertical list of rows: gallery titles, images,
 * inline ads, related-content blocks and a loading placeholder, chaining each gallery to the next
 * item from a PlaybackQueue. The constructor restores the queue and requests the current item's
 * modules. onModulesLoaded appends that gallery's rows and, when the queue already has a next
 * item, that item's title and a placeholder; otherwise onNextAvailabilityChanged adds them later.
 * The layout manager requests the queued gallery's modules through loadContentPage once the last
 * row is more than half on screen. Comments for an image load on an AsyncTask the first time the
 * list binds past its furthest row. The items list is the only data behind counts, view types and
 * bindings.
 */
package com.sellalia.common.catalog.verticalgallery;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.catalog.activity.PlaybackQueue;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.fragments.VerticalGalleryFragment;
import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.CommentLoader;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.CurrentContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.CommentView;
import com.sellalia.common.network.ads.AdIntervalManager;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class VerticalGalleryAdapter extends RecyclerView.Adapter
        implements PlaybackQueue.FeedNextListener, PageBuilderItemBase.PageModulesCallback {

    /**
     * The ordinal is the RecyclerView view type, so getItemViewType and onCreateViewHolder depend
     * on this order staying the same in both.
     */
    private enum ItemType {IMAGE, TITLE, RELATED, INLINE_AD, LOADING}

    private final Class<?> logTag = getClass();
    private final VerticalGalleryFragment fragment;
    private final RecyclerView recyclerView;
    private final PlaybackQueue contentLoader;
    /**
     * obtainCommentView takes the last entry here and creates a new CommentView only when the pool
     * is empty.
     */
    final List<CommentView> viewPool;
    /**
     * Each row pairs its type with its data; LOADING rows carry null data.
     */
    private final List<Pair<ItemType, GalleryItem>> items = new ArrayList<>();

    /**
     * The gallery whose title row is already listed but whose modules have not been requested; the
     * layout manager requests them and then sets this back to null.
     */
    ContentItem currentGallery;
    /**
     * Highest non-LOADING position bound so far; comments load only when a row beyond it is bound,
     * so scrolling back never refetches.
     */
    int maxBoundPosition;
    int firstImageIndex;
    int imageCount;

    private String positionLabel;
    private ContentItem galleryContent;
    /**
     * Image rows left until the next inline ad. It is not reset per gallery, so the count carries
     * from one gallery into the next.
     */
    private int itemsUntilAd = AdIntervalManager.getGalleryInterval();
    /**
     * Consecutive non-gallery queue items skipped; reset to zero when a gallery turns up.
     */
    private int nextGalleryAttempts;
    /**
     * Set when a page finished loading but the queue had no next item; onNextAvailabilityChanged
     * then appends the title once one arrives.
     */
    private boolean awaitingGallery;

    /**
     * Base holder for every row type. bind keeps the item so the layout manager can read its
     * header data when the row becomes the centred one.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        GalleryItem item;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bind(@NonNull GalleryItem item, @NonNull VerticalGalleryAdapter adapter, int position) {
            this.item = item;
        }

        @NonNull
        View getItemView() {
            return itemView;
        }

        void onActivated() {}

        void unbind() {}
    }

    /**
     * Data for one row; position is the row's index in items when it was created, which
     * CommentsLoadTask uses to refresh the row.
     */
    static final class GalleryItem {
        String title;
        String positionText;
        ArrayList<Comment> comments;
        ContentItem parentContent;
        ContentItem content;
        int pageNumber = 1;
        boolean commentsEnabled;
        boolean selected;
        boolean visible;
        int position;
        Activity activity;
        CommentLoader commentRequest;
        ArrayList<? extends Content> relatedItems;
    }

    /**
     * Fetches the next page of comments off the main thread. The adapter is held weakly, so a
     * finished task whose adapter has been collected does nothing.
     */
    static final class CommentsLoadTask extends AsyncTask<GalleryItem, Void, Pair<GalleryItem, ArrayList<Comment>>> {
        final WeakReference<VerticalGalleryAdapter> adapterRef;

        CommentsLoadTask(VerticalGalleryAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected Pair<GalleryItem, ArrayList<Comment>> doInBackground(GalleryItem... params) {
            GalleryItem item = params[0];
            // commentRequest is non-null here because loadComments starts a task only for items
            // that have one.
            ArrayList<Comment> comments = item.commentRequest.loadNextPage();
            return new Pair<>(params[0], comments);
        }

        @Override
        protected void onPostExecute(Pair<GalleryItem, ArrayList<Comment>> result) {
            final VerticalGalleryAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }

            final GalleryItem item = result.first;
            ArrayList<Comment> comments = result.second;
            // A null page counts as empty, so item.comments becomes non-null and the row is still
            // refreshed.
            comments = comments != null ? comments : new ArrayList<Comment>();

            // The first page becomes the list; later pages are appended to it.
            if (item.comments == null) {
                item.comments = comments;
            } else {
                item.comments.addAll(comments);
            }

            adapter.notifyItemChanged(item.position);
        }
    }

    /**
     * Restores the queue from savedState. If the queue has no more items, it loads the next feed
     * page when a page feed exists and otherwise resets the queue. It then requests modules for
     * the current item.
     */
    public VerticalGalleryAdapter(@NonNull VerticalGalleryFragment fragment, @NonNull RecyclerView recyclerView, @NonNull Bundle savedState) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.viewPool = new ArrayList<>();
        this.contentLoader = new PlaybackQueue(this);
        this.contentLoader.restoreState(savedState);

        if (contentLoader.hasNoMoreItems()) {
            if (contentLoader.pageFeed != null) {
                contentLoader.loadNextPage();
            } else {
                contentLoader.reset();
            }
        }

        loadContentPage(contentLoader.currentItem);
    }

    /**
     * Does nothing for a null item or id 0. Otherwise it wraps the feed entry as a page-builder
     * item and loads its modules asynchronously, passing the feed URI when a page feed exists.
     * Results arrive in onModulesLoaded or onModulesError.
     */
    final void loadContentPage(Content feedItem) {
        if (feedItem == null || feedItem.id == 0) {
            return;
        }

        Logger.info(logTag, "Content ID: " + feedItem.id + " Title: " + feedItem.title);

        com.sellalia.common.network.pagebuilder.ContentItem contentItem = new com.sellalia.common.network.pagebuilder.ContentItem(feedItem.id, feedItem.type, feedItem.title);

        PageBuilder.Pageable<Content> pageable = contentLoader.pageFeed;
        String feedUrl = pageable != null ? pageable.getUri() : null;

        contentItem.loadModules(feedUrl, this, null);
    }

    /** Content item and drawer module done loading */
    @Override
    @UiThread
    public final void onModulesLoaded(PageBuilderItemBase item, ArrayList<PageItem> modules, Object requestData) {
        // Even with no modules the fragment is told loading has finished, so its loading state
        // does not stay up.
        if (Utils.isEmptyCollection(modules)) {
            fragment.onGalleryLoaded();
            return;
        }

        ContentItem mainContent = null;
        ContentFragmentWorker.DrawerProvider relatedDrawer = null;
        boolean commentsEnabled = false;

        // If several modules match, the last CurrentContentItem and the last RELATED drawer win.
        // Any COMMENTS drawer turns comments on for every image in this gallery.
        for (PageItem pageItem : modules) {
            if (pageItem instanceof CurrentContentItem) {
                mainContent = ((CurrentContentItem)pageItem).content;
                mainContent.merged = true;
            } else if (pageItem instanceof ContentFragmentWorker.DrawerProvider) {
                ContentFragmentWorker.DrawerProvider provider = (ContentFragmentWorker.DrawerProvider) pageItem;
                ContentFragmentWorker.DrawerType type = provider.getDrawerType();

                if (type == ContentFragmentWorker.DrawerType.RELATED) {
                    relatedDrawer = provider;
                } else if (type == ContentFragmentWorker.DrawerType.COMMENTS) {
                    commentsEnabled = true;
                }
            }
        }

        // Called before the validity checks below, so the fragment leaves its loading state even
        // when the response is unusable.
        fragment.onGalleryLoaded();

        if (mainContent == null) { // invalid page response
            return;
        }

        List<ContentItem> galleryItems = mainContent.galleryImages;

        if (Utils.isEmptyCollection(galleryItems)) { // empty/missing gallery
            return;
        }

        // A trailing LOADING row is the placeholder added after this gallery's title. It is
        // removed so the images follow the title directly, and startIndex moves back so the insert
        // range starts at the freed slot.
        int startIndex = this.items.size();
        if (startIndex > 0 && this.items.get(startIndex - 1).first == ItemType.LOADING) {
            this.items.remove(startIndex - 1);
            notifyItemRemoved(startIndex - 1);
            --startIndex;
        }

        int count = galleryItems.size();
        Resources res = BaseApplication.getAppResources();

        // Only the very first gallery adds its own title here. Later galleries got their title
        // when they were queued, so only the "next" action is tracked.
        if (this.items.isEmpty()) {
            galleryContent = mainContent;
            positionLabel = res.getString(R.string.gallery_image_index, 1, count);
            addGalleryTitle(mainContent);
        } else {
            Tracker.trackAction("Gallery", "end_click_next");
        }

        // Image numbers are 1-based: the second of three images is formatted from (2, 3).
        int imagePosition = 0;
        for (ContentItem imageContent : galleryItems) {
            ++imagePosition;

            GalleryItem imageItem = new GalleryItem();
            imageItem.title = imageContent.title;
            imageItem.content = imageContent;
            imageItem.parentContent = mainContent;
            galleryContent = mainContent;
            imageItem.positionText = res.getString(R.string.gallery_image_index, imagePosition, count);
            imageItem.commentsEnabled = commentsEnabled;

            if (commentsEnabled) {
                imageItem.commentRequest = new CommentLoader(imageContent.id, imageContent.siteId);
            }

            imageItem.activity = fragment.getActivity();
            positionLabel = imageItem.positionText;
            // Read before the add, so it equals the row's index.
            imageItem.position = this.items.size();

            items.add(new Pair<>(ItemType.IMAGE, imageItem));

            // Example: with an interval of 4, a first gallery of 3 images leaves 1. The next
            // gallery's first image brings it to 0, so an ad row follows that image and the
            // counter is refilled.
            --itemsUntilAd;
            if (itemsUntilAd <= 0) {
                itemsUntilAd = AdIntervalManager.getGalleryInterval();

                GalleryItem adItem = new GalleryItem();
                adItem.parentContent = galleryContent;
                // The ad reuses the latest image's label, so the header keeps that number while
                // the ad is centred.
                adItem.positionText = positionLabel;
                adItem.position = this.items.size();
                items.add(new Pair<>(ItemType.INLINE_AD, adItem));
            }
        }

        // A related row is added only for a ContentListItem drawer whose wrapped contents are not
        // empty.
        if (relatedDrawer instanceof ContentListItem) {
            ArrayList<ContentItem> items = ContentItem.wrapContents(((ContentListItem)relatedDrawer).getItems());

            if (!Utils.isEmptyCollection(items)) {
                GalleryItem relatedItem = new GalleryItem();
                relatedItem.relatedItems = items;
                relatedItem.parentContent = galleryContent;
                relatedItem.positionText = positionLabel;
                relatedItem.position = this.items.size();
                this.items.add(new Pair<>(ItemType.RELATED, relatedItem));
            }
        }

        // With no next item yet, onNextAvailabilityChanged finishes the job. Otherwise the next
        // gallery's title and a placeholder are appended now, the queue advances, and it resets
        // once its end is reached.
        if (contentLoader.hasNoMoreItems()) {
            awaitingGallery = true;
        } else {
            currentGallery = (ContentItem) contentLoader.nextItem;

            if (currentGallery != null) {
                addGalleryTitle(currentGallery);
            }

            contentLoader.advance();

            if (contentLoader.endReached) {
                contentLoader.reset();
            }
        }

        // One notification covers everything from the freed slot on. Example: 10 rows ending in
        // LOADING give startIndex 9; after 6 new rows the size is 15, so rows 9 to 14 are
        // announced.
        notifyItemRangeInserted(startIndex, items.size() - startIndex);
    }

    @Override
    @UiThread
    public final void onModulesError(PageBuilderItemBase item, String message, Object requestData) {
        Logger.warn(logTag, "Error loading vertical gallery page modules: " + message);
        // Only the loading animation is hidden; no rows change.
        fragment.loadingView.showAnimation(false);
    }

    /**
     * The title gets a picture count from childCount, or from the number of gallery images when
     * childCount is not positive; e.g. 12 gives "Cats (12 pictures)". Position label and parent
     * content are whatever was set last, so they describe the gallery before this one.
     */
    private void addGalleryTitle(ContentItem galleryItem) {
        GalleryItem titleItem = new GalleryItem();
        titleItem.title = galleryItem.title;
        int childCount = galleryItem.childCount > 0 ?
                galleryItem.childCount : Utils.sizeOf(galleryItem.galleryImages);

        if (childCount > 0) {
            titleItem.title += " (" + childCount + " pictures)";
        }

        titleItem.parentContent = galleryContent;
        titleItem.positionText = positionLabel;
        titleItem.position = this.items.size();

        items.add(new Pair<>(ItemType.TITLE, titleItem));

        // Every title except the first row gets a placeholder, which stays until that gallery's
        // modules arrive and onModulesLoaded removes it.
        if (items.size() > 1) {
            items.add(new Pair<ItemType, GalleryItem>(ItemType.LOADING, null));
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return items.get(position).first.ordinal();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Maps the ordinal from getItemViewType back to its enum value.
        ItemType type = ItemType.values()[viewType];
        final RecyclerView recyclerView = this.recyclerView;

        switch (type) {
            case IMAGE:
                return ImageViewHolder.create(parent, recyclerView);
            case TITLE:
                return TitleHolder.create(parent);
            case RELATED:
                return RelatedHolder.create(parent);
            case INLINE_AD:
                return InlineAdHolder.create(parent);
            case LOADING:
                return LoadingHolder.create(parent);
            default:
                return null;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder is an ItemViewHolder; LOADING rows pass a null item.
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        Pair<ItemType, GalleryItem> data = items.get(position);

        holder.bind(data.second, this, position);

        // Comments load only on the first bind beyond the furthest position; loadComments also
        // skips items without further pages.
        if (position > maxBoundPosition && data.first == ItemType.IMAGE) {
            loadComments(data.second);
        }

        // LOADING rows do not raise the maximum. The image that later takes the placeholder's
        // index must still count as new, or its comments would never load.
        if (data.first != ItemType.LOADING) {
            maxBoundPosition = Math.max(position, maxBoundPosition);
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Holder-specific cleanup runs before the base recycling.
        holder.unbind();
        super.onViewRecycled(holder);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Stores the indices and rebinds every row so holders can read them.
     */
    @UiThread
    public final void setImageCounts(int first, int count) {
        firstImageIndex = first;
        imageCount = count;
        notifyDataSetChanged();
    }

    /**
     * Queue items that are not galleries are skipped by advancing, up to eleven times in a row,
     * after which it only logs. A gallery resets that count and, if a page was waiting for it,
     * gets its title and placeholder appended before the queue advances.
     */
    @Override
    public final void onNextAvailabilityChanged(boolean available) {
        if (available) { // available
            ContentItem item = (ContentItem) contentLoader.nextItem;

            if (item == null) {
                return;
            }

            if (item.type == Content.Type.GALLERY) {
                nextGalleryAttempts = 0;

                if (awaitingGallery) {
                    awaitingGallery = false;
                    currentGallery = item;
                    int insertStart = items.size();
                    addGalleryTitle(item);
                    contentLoader.advance();
                    notifyItemRangeInserted(insertStart, items.size() - insertStart);
                }
            } else if (nextGalleryAttempts > 10) {
                Logger.warn(logTag, "No next gallery found");
            } else {
                ++nextGalleryAttempts;
                contentLoader.advance();
            }
        }
    }

    /**
     * Nothing happens for items without comments or with every page fetched; each other call
     * starts a new task.
     */
    final void loadComments(@NonNull GalleryItem item) {
        if (item.commentRequest == null || !item.commentRequest.hasMorePages()) {
            return;
        }

        new CommentsLoadTask(this).execute(item);
    }

    @NonNull
    final CommentView obtainCommentView() {
        // Reuses the most recently pooled view, otherwise creates one with the fragment's context.
        return viewPool.isEmpty() ? new CommentView(fragment.getContext()) : viewPool.remove(viewPool.size() - 1);
    }

}
