/*
 * Renders content grid cells whose root can hold three child layouts (large, small and
 * description), each inflated the first time it is needed. For each position one type is chosen,
 * only that slot is bound, and the other slots are hidden. Size hooks work out widths from
 * viewportHeight, spacing and a column count, and heights from the 16:9 ratio 1.7777778.
 * Dimensions and colours are read once from the application in the constructor. A click opens the
 * item through MainActivity.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.contentlist.CatalogListAdapter;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Base renderer for content grid cells. A cell's size and layout depend on adapter.style,
 * adapter.isVertical() and whether the display is a TV (small thumbnails).
 */
public class ContentRenderer extends ContentListDefaults {

    /**
     * Per-slot holder kept as the slot view's tag; position, content, root and type are
     * overwritten on each bind.
     */
    public static final class ThumbnailHolder {
        public ContentItem content;
        public DownloadedImageView thumbnailView;
        public AnimationImageView loadingView;
        public TextView titleView;
        public int position;
        public ThumbnailType thumbnailType;
        public View rootView;
    }

    protected final int imageBackgroundColor;
    protected final int descriptionHeight;
    /**
     * Stored doubled, so it covers the padding on both sides of the description area.
     */
    private final int descriptionPadding;
    protected enum ThumbnailType {
        THUMBNAIL_LARGE,
        THUMBNAIL_SMALL,
        THUMBNAIL_DESCRIPTION
    }

    /**
     * Stored as the cell root's tag; each field stays null until a cell of that type is first
     * bound into this root.
     */
    protected static final class ThumbnailSlots {
        public View largeView;
        public View smallView;
        public View descriptionView;
    }

    /**
     * Reads resources from BaseApplication.getInstance(), so renderers must be created after the
     * application instance exists.
     */
    public ContentRenderer() {
        Context context = BaseApplication.getInstance();
        Resources resources = context.getResources();

        descriptionHeight = resources.getDimensionPixelSize(R.dimen.contentItem_description_height);
        imageBackgroundColor = ContextCompat.getColor(context, R.color.contentGallery_imageBackground);
        descriptionPadding = resources.getDimensionPixelSize(R.dimen.contentItem_description_padding) * 2;
    }

    /**
     * Returns the style's item width from computeItemWidth, or -1 when the style is null or not
     * handled; the footer hook returns the same value.
     */
    @Override
    public final int getHeaderCount(@NonNull ContentListAdapter adapter) {
        return computeItemWidth(adapter);
    }

    @Override
    public final int getFooterCount(@NonNull ContentListAdapter adapter) {
        return computeItemWidth(adapter);
    }

    @Override
    public int getItemSpan(@NonNull ContentListAdapter adapter, ContentListAdapter.ContentItem item, int index, int x, int y) {
        return computeItemHeight(adapter, (ContentItem) item, index, x, y);
    }

    @Override
    public final int getItemOffset(@NonNull ContentListAdapter adapter, ContentListAdapter.ContentItem item, int x, int y, int spanCount) {
        return computeItemHeight(adapter, (ContentItem) item, x, y, spanCount);
    }
    
    @Override
    @NonNull
    public View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int index, int column, View convertView, ViewGroup container) {
        return renderContent(activity, adapter, (ContentItem) item, index, convertView, container);
    }

    @LayoutRes
    protected int getLayoutResId(@NonNull ThumbnailType thumbnailType) {
        int layoutId = 0;
        switch (thumbnailType) {
            case THUMBNAIL_LARGE:
                layoutId = R.layout.grid_item_large_thumbnail;
                break;
            case THUMBNAIL_SMALL:
                layoutId = R.layout.grid_item_small_thumbnail;
                break;
            case THUMBNAIL_DESCRIPTION:
                layoutId = R.layout.grid_item_description;
                break;
        }
        return layoutId;
    }
    
    /**
     * A TV display always gets small thumbnails; otherwise position 0 gets the large layout unless
     * the style is MY_STUFF or SEARCH, and every other case gets the description layout (for
     * example, CHANNEL on a phone: position 0 is large, position 3 is description).
     */
    protected ThumbnailType chooseThumbnailType(int position, ContentListAdapter.Style style) {
        return (ContentHelper.currentDisplayType() == ContentHelper.DisplayType.TV)
                ? ThumbnailType.THUMBNAIL_SMALL
                : position == 0 && style != ContentListAdapter.Style.MY_STUFF && style != ContentListAdapter.Style.SEARCH
                ? ThumbnailType.THUMBNAIL_LARGE
                : ThumbnailType.THUMBNAIL_DESCRIPTION;
    }
    
    private static void setVisibleIfType(View view, ThumbnailType activeType, ThumbnailType checkType) {
        // A slot that was never inflated in this root is skipped.
        if (view != null) {
            view.setVisibility(activeType == checkType ? View.VISIBLE : View.GONE);
        }
    }
    
    @NonNull
    public View renderContent(@NonNull Activity activity, @NonNull final ContentListAdapter adapter, @NonNull final ContentItem item, final int position, View convertView, ViewGroup container) {
        // Get the view or construct a new one and store the selectable
        // item slots in a holder.  Each slot represents a different style
        // of layout for that selectable item.
        final ViewGroup rootView;
        final ThumbnailSlots slots;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.content_item_base, container, false);
            rootView = (ViewGroup) convertView;

            slots = new ThumbnailSlots();
            rootView.setTag(slots);
        } else {
            rootView = (ViewGroup) convertView;
            // Assumes a recycled convertView was built by this method, because it expects a
            // ThumbnailSlots tag.
            slots = (ThumbnailSlots) rootView.getTag();
        }
        
        // Bind the selectable data to the view with the desired layout
        final ThumbnailType type = chooseThumbnailType(position, adapter.style);
        final int layoutId = getLayoutResId(type);
        
        // Only render the slot for the thumbnail type we're interested in at the
        // moment.  This avoids rebinding the display for a slot that has already
        // done it at some point in the past.
        switch (type) {
        case THUMBNAIL_LARGE:
            // The adapter is cast to CatalogListAdapter, so this renderer works only with that
            // adapter type.
            slots.largeView = bindThumbnail(activity, item, slots.largeView, rootView, layoutId, position, type, (CatalogListAdapter) adapter);
            break;
        case THUMBNAIL_SMALL:
            slots.smallView = bindThumbnail(activity, item, slots.smallView, rootView, layoutId, position, type, (CatalogListAdapter) adapter);
            break;
        case THUMBNAIL_DESCRIPTION:
            slots.descriptionView = bindThumbnail(activity, item, slots.descriptionView, rootView, layoutId, position, type, (CatalogListAdapter) adapter);
            break;
        }
        
        // Toggle slot visibility.
        setVisibleIfType(slots.largeView, type, ThumbnailType.THUMBNAIL_LARGE);
        setVisibleIfType(slots.smallView, type, ThumbnailType.THUMBNAIL_SMALL);
        setVisibleIfType(slots.descriptionView, type, ThumbnailType.THUMBNAIL_DESCRIPTION);
        
        return rootView;
    }

    @NonNull
    protected View bindThumbnail(@NonNull final Activity activity, @NonNull final ContentItem item, View view, @NonNull ViewGroup container, int layoutId, final int position, ThumbnailType thumbnailType, @NonNull final CatalogListAdapter adapter) {
        // Get or construct a view and an slot data
        ThumbnailHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // The slot is inflated without attaching and then added to the cell root, so it lives
            // inside that root for all later rebinds.
            view = inflater.inflate(layoutId, container, false);
            container.addView(view);

            holder = new ThumbnailHolder();
            holder.thumbnailView = (DownloadedImageView) view.findViewById(R.id.content_thumbnail);
            holder.loadingView = (AnimationImageView) view.findViewById(R.id.loading);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ThumbnailHolder) view.getTag();
        }
        holder.position = position;
        holder.content = item;
        holder.rootView = view;
        holder.thumbnailType = thumbnailType;

        // Set event listener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is cast to MainActivity only after ContentHelper.isActivityAlive()
                // accepts it.
                if (ContentHelper.isActivityAlive(activity)) {
                    ((MainActivity) activity).openContentWithLayout(item, adapter.feedSource,
                            adapter.contentSource, adapter.getCurrentItems(), position);
                }
            }
        });

        // Bind image; the size index depends on the thumbnail type
        int imageSize;
        // The size index given to getThumbnail is 2 for large, 1 for small and 0 for description.
        switch (holder.thumbnailType) {
            case THUMBNAIL_LARGE:
                imageSize = 2;
                break;
            case THUMBNAIL_SMALL:
                imageSize = 1;
                break;
            default:
                imageSize = 0;
                break;
        }
        holder.thumbnailView.download(holder.content.getThumbnail(BaseApplication.getInstance(),
                0, imageSize), imageBackgroundColor,
                holder.loadingView);

        // Bind title
        if (holder.titleView != null) {
            holder.titleView.setText(item.title);
        }

        // Bind metadata
        switch (holder.thumbnailType) {
            case THUMBNAIL_SMALL:
            case THUMBNAIL_DESCRIPTION: {
                ContentItem contentItem = holder.content;

                View metaRoot = holder.rootView.findViewById(R.id.content_meta_root);
                if (metaRoot != null) {
                    metaRoot.setVisibility(View.VISIBLE);

                    TextView runLengthView = (TextView) metaRoot.findViewById(R.id.content_run_length);
                    if (runLengthView != null) {
                        // runLength is in seconds; outside the range the view is hidden so a
                        // recycled slot does not keep an old value.
                        if (contentItem.runLength > 2 && contentItem.runLength < 12600) {  // show only for 2s < value < 3h30m
                            runLengthView.setVisibility(View.VISIBLE);

                            String formattedTime = null;
                            // Examples: 7 gives "00:07", 45 gives "00:45", 125 gives "2:05" (no
                            // leading zero on minutes), and 3725 gives hours 1, minutes 2, seconds
                            // 5, so "1:02:05".
                            if (contentItem.runLength < 60) {
                                formattedTime = String.format("%s%s",
                                        contentItem.runLength < 10 ? "00:0" : "00:", contentItem.runLength);
                            } else if (contentItem.runLength >= 60 && contentItem.runLength < 3600) {
                                int minutes = contentItem.runLength / 60;
                                String seconds = Integer.toString(contentItem.runLength%60);

                                formattedTime = String.format("%s:%s",
                                        Integer.toString(minutes),
                                        seconds.length() == 1 ? String.format("0%s", seconds) : seconds);
                            } else {
                                int hours = contentItem.runLength / 3600;
                                int minutes = (contentItem.runLength%3600) / 60;
                                String seconds = Integer.toString(contentItem.runLength%60);

                                formattedTime = String.format("%s:%s:%s",
                                        Integer.toString(hours),
                                        minutes < 10 ? String.format("0%s", minutes) : Integer.toString(minutes),
                                        seconds.length() == 1 ? String.format("0%s", seconds) : seconds);
                            }

                            runLengthView.setText(formattedTime);
                        } else {
                            runLengthView.setVisibility(View.GONE);
                        }
                    }

                    TextView viewCountView = (TextView) metaRoot.findViewById(R.id.content_view_count);
                    if (viewCountView != null) {
                        // View counts are hidden for movies and for counts of zero or less.
                        if (contentItem.subType != Content.VideoSubType.MOVIE) {
                            if (contentItem.viewCount > 0) {
                                viewCountView.setVisibility(View.VISIBLE);
                                viewCountView.setText(ContentHelper.formatNumber(contentItem.viewCount));
                            } else {
                                viewCountView.setVisibility(View.GONE);
                            }
                        } else {
                            viewCountView.setVisibility(View.GONE);
                        }
                    }

                    TextView shareView = (TextView) metaRoot.findViewById(R.id.content_share);
                    if (shareView != null) {
                        // Shares are shown only when positive, formatted with
                        // ContentHelper.formatNumber.
                        if (contentItem.totalShares > 0) {
                            shareView.setText(ContentHelper.formatNumber(contentItem.totalShares));
                            shareView.setVisibility(View.VISIBLE);
                        } else {
                            shareView.setVisibility(View.GONE);
                        }
                    }
                }

                ImageView movieIconView = (ImageView) holder.rootView.findViewById(R.id.movie_icon);
                if (movieIconView != null) {
                    // The movie icon follows the subtype and is hidden for every other subtype.
                    movieIconView.setVisibility(contentItem.subType == Content.VideoSubType.MOVIE
                            ? View.VISIBLE
                            : View.GONE);
                }
                break;
            }
        }

        return view;
    }

    /**
     * Returns -1 when the style is null or not handled. Example for horizontal CHANNEL in portrait
     * with viewportHeight 1000, spacing 10 and descriptionPadding 16: the column width is 192, so
     * the height is (int)(176 × 1.7777778) + 16 = 312 + 16 = 328.
     */
    public int computeItemHeight(@NonNull ContentListAdapter adapter, ContentItem item, int index, int x, int y) {
        int height = -1;
        if (adapter.style != null) {
            switch (adapter.style) {
                case SINGLE_MODULE:
                    height = (int) (computeColumnWidth(adapter, true) * 1.7777778F);
                    break;
                case CHANNEL:
                    if (adapter.isVertical()) {
                        // In a vertical CHANNEL list, only the first item gets a 16:9 block sized
                        // from viewportHeight (1080 gives 607); the rest use descriptionHeight.
                        height = index == 0
                                ? (int) (adapter.viewportHeight / 1.7777778F)
                                : descriptionHeight;
                    } else {
                        int columnWidth = computeColumnWidth(adapter, false);
                        height = (int) ((columnWidth - descriptionPadding) * 1.7777778F)
                                + descriptionPadding;
                    }
                    break;
                case MY_STUFF:
                case SEARCH:
                    // On TV the 16:9 part excludes the padding, which is then added back; other
                    // displays use the fixed descriptionHeight.
                    height = (ContentHelper.currentDisplayType() == ContentHelper.DisplayType.TV)
                            ? (int) ((adapter.viewportHeight - descriptionPadding) / 1.7777778F)
                            + descriptionPadding
                            : descriptionHeight;
                    break;
            }
        }
        return height;
    }
    
    /**
     * Returns -1 for a null or unhandled style; MY_STUFF and SEARCH take the whole viewportHeight.
     */
    private static int computeItemWidth(@NonNull ContentListAdapter adapter) {
        int width = -1;
        if (adapter.style != null) {
            switch (adapter.style) {
            case SINGLE_MODULE:
                width = computeColumnWidth(adapter, true);
                break;
            case MY_STUFF:
            case SEARCH:
                width = adapter.viewportHeight;  
                break;
            case CHANNEL:
                width = adapter.isVertical() ? adapter.viewportHeight : computeColumnWidth(adapter, false);
                break;
            }
        }
        return width;
    }
    
    /**
     * Vertical lists use the full viewportHeight. Otherwise the space left after spacing is split
     * evenly: a single module gets 2 columns in landscape and 3 in portrait, other styles 3 or 5.
     * For example, 1000 in portrait with spacing 10 and 5 columns gives (1000 − 40) / 5 = 192.
     */
    private static int computeColumnWidth(@NonNull ContentListAdapter adapter, boolean isSingleModule) {
        int width;
        if (adapter.isVertical()) {
            width = adapter.viewportHeight;
        } else {
            int spacing = adapter.spacing;
            int columns = isSingleModule
                    ? ContentHelper.isLandscape() ? 2 : 3
                    : ContentHelper.isLandscape() ? 3 : 5;
            width = (adapter.viewportHeight - (columns - 1) * spacing) / columns;
        }
        return width;
    }

}
