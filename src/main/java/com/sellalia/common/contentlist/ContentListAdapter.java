/*
 * Lays a list of ContentItems out as rows in an AdapterView and turns each row into a view.
 * relayoutFrom walks itemStates and packs neighbouring items into a row until their sizes overflow
 * the room across the list. It records each row's first item index in positionIndex, which getView
 * and buildRow then read to bind views. Each ListItemType carries the renderer that supplies
 * sizes, flags and views for its items. Every item view carries its item index in its view ID, and
 * clicks, enter animations and view reuse find items through that ID. Enter animations are queued
 * in pendingPositions and started in turn through a main-looper Handler, and header and anchor row
 * lists drive extra views shown in a frame over the list while it scrolls.
 */
package com.sellalia.common.contentlist;

import static android.widget.LinearLayout.HORIZONTAL;
import static android.widget.LinearLayout.VERTICAL;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.util.IntList;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.animation.InterruptibleAnimation;
import com.devsmart.android.ui.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The constructor registers this adapter as a layout-change listener on the list, as the scroll
 * listener when the list is a ListView, and as a lifecycle listener on the activity.
 */
public class ContentListAdapter extends BaseAdapter implements View.OnClickListener,
                                                               View.OnLayoutChangeListener,
                                                               AbsListView.OnScrollListener,
                                                               ActivityLifecycleListener2,
                                                               InterruptibleAnimation.AnimationListener,
                                                               HorizontalListView.a_2 {

    /**
     * Taken from config.loadingAnimated. When true, getViewTypeCount adds 0x3FFF extra types, and
     * rows that meet a stackable item get a view type derived from that item's index.
     */
    private final boolean useExtendedViewTypes;
    /**
     * Holds the runtime class, so log lines from subclasses carry the subclass.
     */
    protected final Class<?> logTag = this.getClass();

    public static enum ItemStyle {
        SUMMARY,
        DETAILS,
        NEXT,
        HERO,
    }

    public static enum Style {
        CHANNEL,
        CDP,
        MY_STUFF,
        SEARCH,
        SINGLE_MODULE,
    }

    /**
     * The ordinal plus one of each constant is its view type in getItemViewType, which leaves type
     * 0 free for placeholder rows.
     */
    public static enum ListItemType {
    	VIDEO,
    	GALLERY,
    	PLAYLIST,
        AUDIO,
        ARTICLE,
        POLL,
        MY_STUFF,
        MUSIC_LIST,
        LINK_PLUG,
        HERO_MODULE,
        HERO_IMAGE,
        SINGLE_MODULE,
        FEATURED_MODULE,
        VIDEO_VIEW,
        AUDIO_VIEW,
        VIDEO_EXTRAS,
        ARTICLE_HEADER,
        ARTICLE_HTML,
        ARTICLE_INLINE_AD,
        IMAGE_VIEW,
        LOWER_THIRD,
        CONTENT_DESCRIPTION,
        EMBEDDED_SERIES_LOGO,
        EMBEDDED_SERIES_VIDEO,
        EMBEDDED_SERIES_LIST,
        NEXT_CONTENT,
        SUBSCRIPTION_HEADER,
        SUBSCRIPTION_OPTION,
        SUBSCRIPTION_PRICE_RETRY,
        SUBSCRIPTION_FOOTER,
        PLACEHOLDER;

        /**
         * Public and mutable. The layout, measuring and click code calls methods on it with no
         * null check, so each type that appears in the list needs a renderer set before rows are
         * built.
         */
        public ContentListProvider<? extends ContentItem> renderer;
        /**
         * Package-private. Read only by getItemViewType, where it decides whether a row gets a
         * per-item view type instead of a per-type one.
         */
        boolean stackable;

        static {
            // Runs BaseApplication.initApp when the enum class is first initialized, before any
            // constant or its renderer is read.
            BaseApplication.initApp();
        }

        /**
         * Sets the renderer and the stackable flag together, for every item of this type across
         * all adapters, because enum constants are shared.
         */
        public final void setRenderer(
                ContentListProvider<? extends ContentItem> renderer,
                boolean stackable) {
            this.renderer = renderer;
            this.stackable = stackable;
        }

        public final boolean hasRenderer() {
            return renderer != null;
        }

    }

    public static interface ContentItem {

    	@Nullable
    	public ListItemType getType();
        /**
         * onClick drops the click when this returns true, so true keeps the ItemClickListener from
         * being called.
         */
        public boolean canClick(View view);

    }

    /**
     * position is the item's index in itemStates, or Integer.MAX_VALUE when the footer item was
     * clicked.
     */
    public static interface ItemClickListener {
        public void onItemClick(
                ContentListAdapter adapter,
				ContentItem item,
                int position);
    }

    public static interface ReadyCallback {
        @UiThread
        public void onReady();
    }

    /**
     * Gets the item view's offset along the scroll axis. While the view is attached, onScroll
     * sends its negated position; when the view is detached, setItemView sends an estimate.
     */
    public static interface OffsetListener {
        public void onOffsetChanged(int offset);
    }

    /**
     * Per-item record kept in itemStates at the item's index. The item's view is held only weakly,
     * and the record carries the item's enter-animation state.
     */
    private static final class ItemState {
        public final ContentItem item;
        public WeakReference<View> viewRef;
        /**
         * 0 means the item has not been shown yet: its view is laid out INVISIBLE and it may still
         * be scheduled to animate. Otherwise it is the uptime at which the item became clickable,
         * or will become clickable; onClick ignores clicks before it.
         */
        public long startTime;
        /**
         * Non-null only while an enter animation runs. runAnimation and buildRow check it so that
         * a second animation is not started and an animating view is not rebound.
         */
        public InterruptibleAnimation animation;
        /**
         * Read and cleared only in getAnchoredView, where a positive value makes the item count as
         * still entering.
         */
        public float pendingShift;
        /**
         * When set, setItemView reports offsets for this item and adds the record to trackedItems,
         * so onScroll keeps reporting them.
         */
        public OffsetListener offsetListener;

        public ItemState(ContentItem item) {
            this.item = item;
        }
    }

    public final Activity activity;
    public final AdapterView<?> listView;
    public final Style style;
    /**
     * Indexed by item index. View IDs, pendingPositions and positionByItem all hold that index.
     */
    public final ArrayList<ItemState> itemStates = new ArrayList<ContentListAdapter.ItemState>();
    /**
     * Maps each item to its index in itemStates. addItems uses it to skip duplicates; clear()
     * empties it and setItems rebuilds it from 0.
     */
    public final HashMap<ContentItem, Integer> positionByItem = new HashMap<ContentItem, Integer>();
    /**
     * The row table. Entry r is the itemStates index of the first item in row r, and a row ends
     * where the next entry starts, or at itemStates.size() for the last row. Example: [0, 3, 4]
     * with six items gives rows of items 0–2, item 3, and items 4–5.
     */
    public final IntList positionIndex = new IntList();
    /**
     * Records that have an offset listener and an attached view. Filled and emptied by setItemView
     * and walked on every onScroll.
     */
    private final HashSet<ItemState> trackedItems = new HashSet<ItemState>();

    /**
     * Holds LinearLayout.HORIZONTAL or VERTICAL; a HorizontalListView gives HORIZONTAL.
     */
    int orientation;
    /**
     * Length of the list along its scroll axis: the list's height when vertical and its width when
     * horizontal. Used as the row length when a renderer returns -1.
     */
    public int viewportWidth;
    /**
     * Room across a row: the list's width when vertical. relayoutFrom adds items to a row until
     * their sizes plus spacing exceed it.
     */
    public int viewportHeight;
    public int spacing;
    /**
     * Half of spacing, rounded down, used for margins and edge padding. Example: spacing 5 gives
     * 2.
     */
    private int halfSpacing;
    /**
     * When true, the outer edges of the list get half a gap of padding too. When false, the first
     * row and the last footer row are shortened by half a gap.
     */
    private boolean includeSpacing;
    /**
     * Keyed by extended view type, that is, types above the ListItemType range. getView reuses the
     * last view built for a type when it gets no convertView.
     */
    private SparseArray<View> recycledViews;
    public int gravity = Gravity.LEFT | Gravity.TOP;
    private Drawable backgroundDrawable;
    private int backgroundResId;
    /**
     * The enter animation comes from enterAnimationId, then enterAnimatorId, then enterAnimator,
     * checked in that order in runAnimation. With none of them set, scheduleAnimation marks items
     * as shown at once.
     */
    private int enterAnimationId;
    private int enterAnimatorId;
    private Animator enterAnimator;
    private TimeInterpolator enterInterpolator;
    /**
     * Milliseconds between successive enter animations. With 0 or less, a stagger run starts every
     * queued position together.
     */
    int staggerDelay;
    public int loadedItems;
    /**
     * Extra rows counted by getCount while the footer is hidden: totalItems divided by spanCount.
     */
    private int placeholderCount;
    /**
     * Number of footer copies per row. setViewportSize sets it from the footer renderer's size and
     * never sets it below 1; it stays 0 until a footer item is present.
     */
    private int spanCount;
    public boolean footerVisible;
    /**
     * The item drawn in footer and placeholder rows. Its views are created with position
     * Integer.MAX_VALUE, which onClick maps back to it.
     */
    ContentItem footerItem;
    @SuppressWarnings("unused")
	private boolean layoutLocked;
    /**
     * Uptime of the most recent animation start. scheduleAnimation uses it to fire the first
     * queued animation staggerDelay after it.
     */
    private long lastAnimationStart;
    /**
     * Last visible range handled by the posted onScroll runnable. -1 makes the next scroll
     * recompute the header and footer anchors.
     */
    private int firstVisiblePosition = -1;
    private int lastVisiblePosition = -1;
    /**
     * Set by relayoutFrom when the last built row holds several items and the footer is hidden.
     * getContentRowCount then leaves that row out of the count.
     */
    boolean headerActive;
    /**
     * Copied into totalItems when HideFooterTask runs.
     */
    int pendingCount;
    /**
     * Number of items expected but not loaded yet. addItems subtracts each batch and stops at 0.
     */
    int totalItems;
    ItemClickListener itemClickListener;
    /**
     * Frame over the list that holds anchor views. getAnchoredView finds or creates it the first
     * time it is needed.
     */
    private FrameLayout anchoredViewsFrame;
    /**
     * Two reusable anchor views per item type, created lazily in getAnchoredView.
     */
    private EnumMap<ListItemType, View[]> viewsByType;
    /**
     * Index into headerIndexes (header) or anchorGroupIndexes (footer) of the anchor currently
     * shown, or -1 when none is shown. While either is set and the footer is hidden,
     * getContentRowCount counts one row less.
     */
    private int headerIndex = -1;
    private int footerIndex = -1;
    private View headerAnchorView;
    private View footerAnchorView;
    /**
     * Maps each row position to the row it is anchored under. relayoutFrom creates it at the first
     * anchor row, filled with the identity 0, 1, … for all earlier rows.
     */
    private IntList anchorIndexes;
    /**
     * Rows whose items set renderer flag bit 1. The last one at or before the first visible row is
     * shown as the header anchor.
     */
    private IntList headerIndexes;
    /**
     * Positions in anchorIndexes where each anchor group starts, in ascending order.
     */
    private IntList anchorGroupIndexes;
    /**
     * The list's ID shifted left 14 bits and ORed into each item view ID, so items of nested lists
     * get distinct IDs. The low 14 bits (0x3FFF) keep the item index.
     */
    private int nestedParentIdBits;
    /**
     * Ordered queue of item indexes waiting for their enter animation. The stagger runnable takes
     * from its front under the lock; scheduleAnimation appends under the same lock.
     */
    final IntList pendingPositions = new IntList();
    /**
     * Bound to the main looper, so staggered animations always start on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts the first queued animation. If more remain, it either reposts itself after
     * staggerDelay or, with no delay set, empties the queue and starts all of them now. Example:
     * with queue [4, 5, 6] and delay 50, it reposts and starts 4; 50 ms later it starts 5, and 50
     * ms after that 6.
     */
    private final Runnable staggerRunnable = new Runnable() {

        @Override
        public final void run() {
            int remaining;
            int first;
            synchronized (pendingPositions) {
                if ((remaining = pendingPositions.size) > 0) {
                    first = pendingPositions.removeAt(0);
                    --remaining;
                } else {
                    first = -1;
                }
            }

            if (remaining > 0) {
                if (staggerDelay > 0) {
                    handler.postDelayed(this, staggerDelay);
                } else {
                    int[] items;
                    int pos, idx, len;
                    synchronized (pendingPositions) {
                        // The queue is copied and emptied under the lock, and the animations then
                        // run outside it.
                        items = pendingPositions.toArray();
                        pendingPositions.size = 0;
                    }
                    for (idx = 0, len = items.length; idx < len; ++idx) {
                        pos = items[idx];
                        runAnimation(pos);
                    }
                }
            }

            // The first entry starts after the repost, so a long animation setup does not push the
            // next stagger tick back.
            if (first >= 0) {
                runAnimation(first);
            }
        }

    };

    /**
     * Reads the list's current size. When the list has no size yet, it retries on a later posted
     * Runnable, which falls back to the measured size even if that is zero.
     */
    public <A extends Activity & LifecycleActivity> ContentListAdapter(@NonNull ContentListController.Config<A> config) {
        this.activity = config.activity;
        this.listView = config.listView;
        this.listView.addOnLayoutChangeListener(this);
        this.orientation = this.listView instanceof HorizontalListView
                ? HORIZONTAL
                : VERTICAL;
        this.style = config.style;
        this.useExtendedViewTypes = config.loadingAnimated;
        config.activity.addLifecycleListener(this);
        if (this.listView instanceof ListView) {
            ((ListView) this.listView).setOnScrollListener(this);
        }
        // The scroll-axis length goes to viewportWidth and the cross-axis length to
        // viewportHeight. Example: a vertical list of 1080 × 1920 gives viewportWidth 1920 and
        // viewportHeight 1080.
        int viewportWidth;
        int viewportHeight;
        if (orientation == VERTICAL) {
            viewportWidth = Math.max(listView.getHeight(), listView.getMeasuredHeight());
            viewportHeight = Math.max(listView.getWidth(), listView.getMeasuredWidth());
        } else {
            viewportWidth = Math.max(listView.getWidth(), listView.getMeasuredWidth());
            viewportHeight = Math.max(listView.getHeight(), listView.getMeasuredHeight());
        }
        if (viewportWidth > 0 && viewportHeight > 0) {
            setViewportSize(viewportWidth, viewportHeight, false);
        } else if (!activity.isFinishing()) {
            // Before its first layout the list reports zero, so the read is repeated in a posted
            // Runnable unless the activity is already finishing.
            Utils.post(new Runnable() {

                @Override
                public final void run() {
                    if (!activity.isFinishing()) {
                        int viewportWidth;
                        int viewportHeight;
                        if (orientation == VERTICAL) {
                            viewportWidth = Math.max(listView.getHeight(), listView.getMeasuredHeight());
                            viewportHeight = Math.max(listView.getWidth(), listView.getMeasuredWidth());
                        } else {
                            viewportWidth = Math.max(listView.getWidth(), listView.getMeasuredWidth());
                            viewportHeight = Math.max(listView.getHeight(), listView.getMeasuredHeight());
                        }
                        if (viewportWidth > 0 && viewportHeight > 0) {
                            setViewportSize(viewportWidth, viewportHeight, false);
                        } else if (activity == null) {
                            setViewportSize(0, 0, false);
                        } else if (orientation == VERTICAL) {
                            setViewportSize(listView.getMeasuredHeight(), listView.getMeasuredWidth(), false);
                        } else {
                            setViewportSize(listView.getMeasuredWidth(), listView.getMeasuredHeight(), false);
                        }
                    }
                }
                
            });
        }
    }

    public final boolean isHorizontal() {
        return orientation == HORIZONTAL;
    }

    public final boolean isVertical() {
        return orientation == VERTICAL;
    }

    /**
     * Rebuilds the row table from the first row for the new axis, and refreshes the list only when
     * it has items.
     */
    public final void setHorizontal() {
        this.orientation = HORIZONTAL;
        relayoutFrom(0);
        if (itemStates.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Counts content rows plus placeholder rows; the placeholders are dropped once the footer
     * shows. Example: 5 content rows, totalItems 6 and spanCount 2 give 5 + 3 = 8 rows while the
     * footer is hidden.
     */
    @Override
    public int getCount() {
        return getContentRowCount() + (footerVisible ? 0 : placeholderCount);
    }

    /**
     * Starts from the rows in positionIndex. It takes one off for the held-back last row when
     * headerActive is set, and, while the footer is hidden, one more each for a shown footer
     * anchor and a shown header anchor. Each step first checks count > 0, so the result never goes
     * below 0.
     */
    private int getContentRowCount() {
        int count = positionIndex.size;
        if (headerActive && count > 0) {
            --count;
        }
        if (!footerVisible) {
            if (footerIndex >= 0 && count > 0) {
                --count;
            }
            if (headerIndex >= 0 && count > 0) {
                --count;
            }
        }
        return count;
    }

    public final void setSpacing(int spacing, boolean include) {
        this.spacing = spacing;
        this.halfSpacing = this.spacing / 2;
        this.includeSpacing = include;
        relayoutFrom(0);
    }

    /**
     * One type per ListItemType plus type 0 for placeholders. With extended types, 0x3FFF more are
     * added for the per-item types that getItemViewType hands out.
     */
    @Override
    public int getViewTypeCount() {
        final ListItemType[] values = ListItemType.values();
        int count = values.length + 1; // add placeholder view type zero
        if (useExtendedViewTypes) {
            count += 0x3FFF;
        }
        return count;

    }
    /**
     * Maps the row through mapPosition first. A footer row gets the footer type's ordinal + 1, or
     * 0 without a footer item. A row whose items share one type gets that ordinal + 1, and a mixed
     * row gets 0. With extended types, a row that starts with or meets a stackable item gets that
     * item's index + values().length + 1. Example: with 31 types, a stackable item 7 at a row
     * start gives 39.
     */
    @Override
    public int getItemViewType(int position) {
        position = mapPosition(position, false);
        int vpIndex, vpEnd;
        int vtIndex = 0;
        boolean footer = position >= getContentRowCount();
        if (footer) {
            vtIndex = footerItem == null ? 0 : footerItem.getType().ordinal() + 1;
        } else {
            vpIndex = positionIndex.get(position);
            if (position + 1 < positionIndex.size) {
                vpEnd = positionIndex.get(position + 1);
            } else {
                vpEnd = itemStates.size();
            }
            ItemState state = itemStates.get(vpIndex);

            ListItemType viewType = state.item.getType();
            boolean stackable = viewType.stackable;
            int typeIndex = vpIndex;

            // With extended types and a stackable first item, the scan is skipped and the row is
            // typed by its first item's index.
            if (!useExtendedViewTypes || !stackable) {
                for (int i = vpIndex + 1; i < vpEnd; ++i) {
                    ItemState item = itemStates.get(i);
                    if (item != null && !item.item.getType().equals(viewType)) {
                        viewType = null;
                        // Without extended types the first mismatch settles the row as mixed. With
                        // them, the scan keeps going to find a stackable item to type the row by.
                        if (!useExtendedViewTypes) {
                            break;
                        } else if (item.item.getType().stackable) {
                            stackable = true;
                            typeIndex = i;
                            break;
                        }
                    }
                }
            }

            // view type 0 is reserved for placeholder views
            if (useExtendedViewTypes && stackable) {
                
                // view types after listed view types come from position
                vtIndex = typeIndex + ListItemType.values().length + 1;

            } else {
                vtIndex = viewType == null ? 0 : viewType.ordinal() + 1;
            }
        }
        return vtIndex;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Returns the mapped row position; the IDs are not stable, as hasStableIds reports.
        return mapPosition(position, false);
    }

    /**
     * Rebuilds the whole list: clear() empties all state, then addItems indexes the new items from
     * 0. replace also zeroes totalItems, so no placeholder rows remain.
     */
    public final void setItems(Collection<ContentItem> items, boolean replace) {
        clear();

        if (items != null) {
            addItems(items);
        }

        if (replace) {
            totalItems = 0;
            updatePlaceholderCount();
        }

        notifyDataSetChanged();
    }

    /**
     * Takes an item that was deleted elsewhere out of the list, keeping the order of the rest.
     * Returns false, and changes nothing, when the item is not in the list.
     */
    @UiThread
    public final boolean handleRemovedItem(@NonNull ContentItem item) {
        if (!positionByItem.containsKey(item)) {
            return false;
        }
        // Every slot equal to item is dropped. setItems then reindexes the rest from 0 through
        // clear() and addItems.
        final ArrayList<ContentItem> remaining = new ArrayList<ContentItem>(itemStates.size());
        for (ItemState state : itemStates) {
            if (state != null && !item.equals(state.item)) {
                remaining.add(state.item);
            }
        }
        setItems(remaining, false);
        return true;
    }

    /**
     * To prevent adding duplicate items, dups are removed so the append offset
     * can be accurately calculated
     */
    @UiThread
    public void addItems(Collection<ContentItem> items) {
        // The first pass makes size the number of items not yet indexed, and abovePos records
        // whether any were found already. Example: 5 items with 2 already present give size 3, and
        // only those 3 are appended.
        if (items != null) {
            boolean abovePos = false;
            int size = items.size();
            for (ContentItem item : items) {
                Integer pos = positionByItem.get(item);
                if (pos != null) {
                    abovePos = true;
                    --size;
                }
            }
            if (size > 0) {
                // New items take indexes from the current end of itemStates.
                int offset = itemStates.size();
                if (offset == 0 && listView != null) {
                    // This runs on the first batch only. A list ID from 1 to 0x1BFF is shifted
                    // into nestedParentIdBits. Example: ID 5 gives 5 << 14 = 81920, so item 3's
                    // view ID becomes 81923.
                    int listViewId = listView.getId();
                    if (listViewId > 0 && listViewId < 0x1C00) {
                        if (listViewId > 0 && listViewId < 0x1C00) {
                            nestedParentIdBits = listViewId << 14;
                        } else if (Logger.debug && (listViewId < 0 || listViewId >= 0x1C00)) {
                            Logger.error(logTag, "ID passed to setNestedListParentId must be between 0 and 0x1C00: " + listViewId);
                        }
                    }

                    // Debug builds walk up the parents and log an error for each AdapterView
                    // ancestor when this list got no parent bits.
                    if (Logger.debug && nestedParentIdBits == 0) {
                        ViewParent parent = listView;
                        do {
                            parent = parent.getParent();
                            if (parent instanceof AdapterView<?>) {
                                Logger.error(logTag, "Adding items to a sub-list without calling setNestedListParentId on the adapter");
                            }
                        } while (parent != null);
                    }
                }
                for (ContentItem item : items) {
                    // The second pass runs the duplicate lookup only when the first pass found
                    // one.
                    if (abovePos) {
                        Integer prevPos = positionByItem.get(item);
                        if (prevPos != null) {
                            continue;
                        }
                    }

                    positionByItem.put(item, offset);
                    itemStates.add(new ItemState(item));
                    ++offset;
                }
                // Loaded items come off the expected total, stopping at 0. Example: totalItems 10
                // and a batch of 3 leave 7.
                totalItems = Math.max(totalItems - size, 0);
                updatePlaceholderCount();
                // Rebuilding starts at the current content-row count. The held-back last row (see
                // headerActive) is not counted there, so it is rebuilt and can take new items;
                // earlier rows keep their layout.
                relayoutFrom(getContentRowCount());
            }
        }
    }

    /**
     * A non-negative ID keeps its low 14 bits, which drops nestedParentIdBits and leaves the item
     * index. Negative IDs, such as the -1 given to new row children, come back as they are and
     * match no item. Example: 81923 gives 3.
     */
    private static int getPositionFromViewId(@NonNull View view) {
        int id = view.getId();
        if (id >= 0) {
            id &= 0x3FFF;
        }
        return id;
    }

    @Override
    public void onAnimationStart(@NonNull InterruptibleAnimation animation) {
        // The tag is the ItemState that runAnimation set.
        ItemState state = (ItemState) animation.tag;
        // Moves startTime to the projected end, so onClick ignores the item while it animates. The
        // view is made visible because views of items with startTime 0 are laid out INVISIBLE.
        state.startTime = SystemClock.uptimeMillis() + animation.getTotalDuration();
        View view = animation.getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(@NonNull InterruptibleAnimation animation) {
        ItemState state = (ItemState) animation.tag;
        // startTime becomes the real end time, which replaces the projection made at start.
        state.startTime = SystemClock.uptimeMillis();
        finishItem(state, animation.getView());
    }

    /**
     * A zero startTime becomes now, so later layout shows the view and scheduleAnimation leaves
     * the item alone. The finished animation is dropped, which lets buildRow reuse the view.
     */
    private void finishItem(@NonNull ItemState state, View view) {
        if (state.startTime == 0) {
            state.startTime = SystemClock.uptimeMillis();
        }
        state.animation = null;
        ContentListProvider<? extends ContentItem> renderer = state.item.getType().renderer;
        int pos = itemStates.indexOf(state);
        if (view == null) {
            findItemView(pos);
        }
    }
    

    /**
     * Resets the items, indexes, anchors and animation queue, and sets footerVisible to false.
     * totalItems, footerItem, spacing and the viewport sizes are kept.
     */
    @UiThread
    public final void clear() {
        footerVisible = false;
        itemStates.clear();
        positionByItem.clear();
        if (recycledViews != null) {
            recycledViews.clear();
        }
        trackedItems.clear();
        try {
            // AdapterView implementations throw UnsupportedOperationException from removeAllViews,
            // so that case is ignored.
            listView.removeAllViews();
        } catch (UnsupportedOperationException ignored) {}

        loadedItems = 0;
        firstVisiblePosition = -1;

        positionIndex.size = 0;
        anchorIndexes = null;
        headerIndexes = null;
        anchorGroupIndexes = null;
        headerIndex = -1;
        footerIndex = -1;
        headerAnchorView = null;
        footerAnchorView = null;
        
        // Queued positions are dropped. A stagger Runnable already posted still runs, but it finds
        // the queue empty and does nothing.
        synchronized (pendingPositions) {
            pendingPositions.size = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Runs the Runnable inline on the main thread and posts it from any other thread. Off the main
     * thread it may not have run yet when this returns.
     */
    public final void postToMainThread(@NonNull Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the ItemState of the first item in the mapped row, not its ContentItem.
        return itemStates.get(positionIndex.get(mapPosition(position, false)));
    }

    @UiThread
    final void updatePlaceholderCount() {
        // Integer division: totalItems 7 and spanCount 3 give 2 placeholder rows; spanCount 0
        // gives none.
        this.placeholderCount = spanCount == 0 ? 0 : totalItems / spanCount;
    }


    /**
     * Applies the new size when forced, or when either dimension changed to a positive value. It
     * then derives spanCount from the footer renderer's size (for example 1080 / 350 = 3) and
     * rebuilds every row. A footer size of 0 or less gives spanCount 1 and one placeholder per
     * expected item.
     */
    @UiThread
    final void setViewportSize(int width, int height, boolean force) {
        if (!layoutLocked && (force
                || (width != viewportWidth && width > 0)
                || (height != viewportHeight && height > 0))) {
            viewportWidth = width;
            viewportHeight = height;
            if (footerItem != null) {
                ContentListProvider renderer = footerItem.getType().renderer;
                int size = renderer.getFooterCount(this);
                renderer.getItemSpan(this, footerItem, Integer.MAX_VALUE, -1, -1);
                if (size <= 0) {
                    spanCount = 1;
                    placeholderCount = totalItems;
                } else {
                    spanCount = Math.max(viewportHeight / size, 1);
                    // With totalItems 0 the old placeholderCount is kept.
                    if (totalItems > 0) {
                        placeholderCount = totalItems / spanCount;
                    }
                }
            }
            relayoutFrom(0);
        }
    }

    /**
     * Builds or rebinds a view for the item through its renderer, reusing the view last built for
     * the same type when a cache map is passed. The view is measured against viewportHeight so
     * callers can read its size.
     */
    @Nullable
    private View getItemView(HashMap<ListItemType, View> disposableViews, @NonNull ContentItem item, int position) {
        ListItemType type = item.getType();
        ContentListProvider renderer = item.getType().renderer;
        View recycledView = disposableViews == null ? null : disposableViews.get(type);
        View view = renderer.createItemView(activity, this, item, position, -1, recycledView, listView);
        if (disposableViews != null) {
            disposableViews.put(type, view);
        }
        measureChild(view);
        return view;
    }

    private void measureChild(@NonNull View view) {
        measureView(view, viewportHeight);
    }
    
    /**
     * Passes the given length as the width bound in vertical lists and as the height bound in
     * horizontal ones, with 0 for the other axis.
     */
    private void measureView(@NonNull View view, int height) {
        Utils.measureView(
                view,
                orientation == VERTICAL ? height : 0,
                orientation == VERTICAL ? 0 : height);
    }


    /**
     * Rebuilds the row table from row position onward. Header and anchor entries that reach that
     * far are trimmed first. Then items are walked from that row's first item, each row packed
     * greedily across viewportHeight, each placed item scheduled to animate, and rows recorded as
     * headers or anchors from renderer flag bits 1 and 2. The new rows replace positionIndex from
     * position on. With no items, the table is emptied.
     */
    @UiThread
    public final void relayoutFrom(int position) {

        if (!itemStates.isEmpty()) {

            position = Utils.minAboveFloor(position, 0, positionIndex.size - 1);

            // Header rows at or after position are cut off; they are added back as the rows are
            // rebuilt.
            if (headerIndexes != null) {
                for (int i = 0, len = headerIndexes.size; i < len; ++i) {
                    if (headerIndexes.get(i) >= position) {
                        headerIndexes.setSize(i);
                        break;
                    }
                }
            }

            // Drop the anchors that point at or beyond position
            int partialIndexStart = -1;
            // The first anchor group that starts at or after position, or that points past
            // anchorIndexes, is cut off together with every later group.
            if (anchorGroupIndexes != null && anchorGroupIndexes.size > 0) {
                for (int i = 0, len = anchorGroupIndexes.size; i < len; ++i) {

                    // Validate that anchor start is positioned before the requested relayout position
                    int anchorIndex = anchorGroupIndexes.get(i);
                    if (anchorIndex >= anchorIndexes.size || anchorIndexes.get(anchorIndex) >= position) {
                        anchorIndexes.setSize(anchorGroupIndexes.get(i));
                        anchorGroupIndexes.setSize(i);

                        break;
                    }
                }
                if (anchorGroupIndexes.size == 0) {
                    anchorIndexes.setSize(0);
                } else {
                    // When the last remaining group is just its start entry, that anchor row is
                    // still open. Its row is kept in partialIndexStart so that rebuilt rows can
                    // close it.
                    int i = anchorGroupIndexes.get(anchorGroupIndexes.size - 1);
                    if (i >= 0 && i == anchorIndexes.size - 1) {
                        partialIndexStart = anchorIndexes.get(i);
                        anchorIndexes.setSize(anchorIndexes.size - 1);
                        anchorGroupIndexes.setSize(anchorGroupIndexes.size - 1);
                    }
                }
            }

            IntList newContentPositionIndex = new IntList();
            // vpStart is the first item of the row at position, or 0 while the row table is still
            // empty.
            int vpStart = position < positionIndex.size ? positionIndex.get(position) : 0;

            // Measured views are cached by type while the rows are built
            HashMap<ListItemType, View> disposableViews = new HashMap<ListItemType, View>();
            // Ends up describing the last row built, and feeds headerActive below.
            boolean singleItem = true;

            while (vpStart < itemStates.size()) {
                ItemState state = itemStates.get(vpStart);
                // Null slots are skipped; if only nulls remain, building stops.
                while (state == null && ++vpStart < itemStates.size()) {
                    state = itemStates.get(vpStart);
                }
                if (state == null) {
                    break;
                }

                ContentItem item = state.item;
                ContentListProvider renderer = item.getType().renderer;

                // Initialize row params
                newContentPositionIndex.add(vpStart);
                // Renderer flag bits, ORed over the items of the row. Bit 1 adds the row to
                // headerIndexes, and bit 2 makes it an anchor row.
                int flags = renderer.getItemType(item);
                // The item's size across the row. -1 fills the row and -2 means measure the view.
                // A row holds just this item when the size is -1 or at least viewportHeight.
                int rowSize = renderer.getFooterCount(this);
                singleItem = !(rowSize != -1 && rowSize < viewportHeight);
                if (rowSize == -2) {
                    item.getType();
                    View child = getItemView(disposableViews, item, vpStart);
                    rowSize = orientation == VERTICAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
                    singleItem = rowSize >= viewportHeight;
                }

                scheduleAnimation(vpStart, state);
                ++vpStart;

                // Greedy packing: each next item adds its size plus spacing, and the first that
                // overflows viewportHeight opens the next row, because the break leaves vpStart on
                // it. Example: viewportHeight 1000, spacing 10 and sizes of 300 give 300, 610,
                // 920, then 1230, so three items fit.
                if (!singleItem) {
                    if (includeSpacing) {
                        rowSize += spacing;
                    }

                    for (int total = itemStates.size(); vpStart < total; ++vpStart) {
                        ItemState nextState = itemStates.get(vpStart);
                        if (nextState != null) {
                            ContentItem nextItem = nextState.item;
                            ContentListProvider nextRenderer = nextState.item.getType().renderer;

                            int size = nextRenderer.getFooterCount(this);
                            // A -1 item counts as the whole viewportHeight.
                            if (size == -1) {
                                size = viewportHeight;
                            } else if (size == -2) {
                                View child = getItemView(disposableViews, nextItem, vpStart);
                                size = orientation == VERTICAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
                            }
                            rowSize = size + spacing + rowSize;

                            if (rowSize > viewportHeight) {
                                break;
                            }

                            flags = nextRenderer.getItemType(nextItem) | flags;

                            scheduleAnimation(vpStart, nextState);
                        }
                    }
                }

                // Bookkeeping runs when anchors exist or the row has header or anchor flags.
                // rowPosition is the absolute number of the row just added.
                if (anchorIndexes != null || (flags & 3) != 0) {

                    int rowPosition = newContentPositionIndex.size + position - 1;

                    // An anchor row. The first one seeds anchorIndexes with the identity for all
                    // earlier rows. An anchor row that is still open is closed here as a group,
                    // and the flags of its items are gathered for the header check below; this row
                    // then becomes the open one.
                    if ((flags & 2) == 2) {

                        if (anchorIndexes == null) {
                            anchorIndexes = new IntList(rowPosition + 20);
                            for (int i = 0; i < rowPosition; ++i) {
                                anchorIndexes.add(i);
                            }
                        }

                        if (anchorGroupIndexes == null) {
                            anchorGroupIndexes = new IntList();
                        }

                        int anchorIndex;
                        // The pending anchor row is complete now, so store it and collect the flags of its items
                        if (partialIndexStart >= 0) {
                            anchorIndex = anchorIndexes.size;
                            anchorGroupIndexes.add(anchorIndex);
                            anchorIndexes.add(partialIndexStart);
                            // A negative cursor means the open row lies before position, so its
                            // item bounds come from the old positionIndex; otherwise they come
                            // from the new rows.
                            int cursor = partialIndexStart - position;
                            flags = collectFlags(
                                    cursor < 0 ? positionIndex.get(cursor + position) : newContentPositionIndex.get(cursor),
                                    cursor < -1 ? positionIndex.get(cursor + position + 1) : newContentPositionIndex.get(cursor + 1));
                        } else {
                            flags = 0;
                            anchorIndex = rowPosition;
                        }
                        partialIndexStart = rowPosition;
                        rowPosition = anchorIndex;

                    } else if (anchorIndexes != null
                            && (anchorIndexes.size == 0 || anchorIndexes.get(anchorIndexes.size - 1) != rowPosition)) {
                        anchorIndexes.add(rowPosition);
                    }
                    if ((flags & 1) == 1) {
                        if (headerIndexes == null) {
                            headerIndexes = new IntList();
                        }
                        headerIndexes.add(rowPosition);
                    }
                }
            }

            // The last row is held back from getCount when it holds several items and the footer
            // is hidden.
            headerActive = !footerVisible && !singleItem;

            // The items of the held-back row leave the animation queue and get startTime 0, so
            // they will be scheduled again when rebuilt. Any header or anchor-group entry recorded
            // for that row is dropped.
            if (headerActive && newContentPositionIndex.size > 0) {
                int realPosition = newContentPositionIndex.size + position - 1;

                // remove pending animations from the last row forward
                for (int i = newContentPositionIndex.get(newContentPositionIndex.size - 1), till = itemStates.size(); i < till; ++i) {
                    pendingPositions.remove(i);
                    ItemState s = itemStates.get(i);
                    if (s != null) {
                        s.startTime = 0;
                    }
                }
                if (partialIndexStart == realPosition) {
                    partialIndexStart = -1;
                }
                if (headerIndexes != null) {
                    int lastIndex = headerIndexes.size - 1;
                    if (lastIndex >= 0 && headerIndexes.get(lastIndex) == realPosition) {
                        headerIndexes.removeAt(lastIndex);
                    }
                }
                if (anchorGroupIndexes != null) {
                    int lastIndex = anchorGroupIndexes.size - 1;
                    if (lastIndex >= 0 && anchorGroupIndexes.get(lastIndex) == realPosition) {
                        anchorGroupIndexes.removeAt(lastIndex);
                    }
                }
            }

            // An anchor row still open at the end is closed as a group that reaches to the last
            // item. It becomes a header, recorded by its anchorIndexes index, when any of its
            // items sets bit 1.
            if (partialIndexStart >= 0) {
                anchorGroupIndexes.add(anchorIndexes.size);
                anchorIndexes.add(partialIndexStart);
                int cursor = partialIndexStart - position;

                // Collect flags for repositioned nested items
                int flags = collectFlags(
                        cursor < 0 ? positionIndex.get(cursor + position) : newContentPositionIndex.get(cursor),
                        cursor < -1
                                ? positionIndex.get(cursor + position + 1)
                                : cursor + 1 < newContentPositionIndex.size
                                        ? newContentPositionIndex.get(cursor + 1)
                                        : itemStates.size());
                if ((flags & 1) == 1) {
                    if (headerIndexes == null) {
                        headerIndexes = new IntList();
                    }
                    headerIndexes.add(anchorIndexes.size - 1);
                }
            }

            // Rows from position on are replaced: the table is cut to position and the new row
            // starts are copied after it in one block.
            positionIndex.setSize(position);
            if (newContentPositionIndex.size > 0) {
                IntList index = positionIndex;
                int[] rows = newContentPositionIndex.toArray();
                int insertAt = index.size;
                if (insertAt < 0 || insertAt > index.size) {
                    throw new IndexOutOfBoundsException("Unable to add items at index: " + insertAt);
                }
                if (rows.length != 0) {
                    index.ensureCapacity(index.size + rows.length);
                    if (insertAt < index.size) {
                        System.arraycopy(index.data, insertAt, index.data, rows.length + insertAt, index.size - insertAt);
                    }
                    System.arraycopy(rows, 0, index.data, insertAt, rows.length);
                    index.size = rows.length + index.size;
                }
            }

        } else {
            positionIndex.size = 0;
        }

        notifyDataSetChanged();
    }

    /**
     * OR of the renderer flags of items in [start, end), skipping null slots; 0 for an empty range.
     */
    private int collectFlags(final int start, final int end) {
        int result = 0;
        for (int j = start; j < end; ++j) {
            ItemState state = itemStates.get(j);
            if (state != null) {
                ContentItem item = state.item;
                result = ((ContentListProvider) item.getType().renderer).getItemType(item) | result;
            }
        }
        return result;
    }

    /**
     * Handles only items that are not started, not animating and not already queued. With no enter
     * animation configured, the item is finished at once. Otherwise it animates now when there is
     * no stagger and nothing is queued; if not, it joins the queue.
     */
    private void scheduleAnimation(int pos, ItemState item) {
        if (item == null) {
            // A null record is looked up by position, so callers can pass either one.
            item = itemStates.get(pos);
        }
        if (item.startTime == 0 && item.animation == null) {
            boolean pending = false;
            for (int j = 0; j < pendingPositions.size; ++j) {
                if (pendingPositions.data[j] == pos) {
                    pending = true;
                    break;
                }
            }

            if (!pending) {
                if (enterAnimationId <= 0 && enterAnimatorId <= 0 && enterAnimator == null) {
                    item.startTime = SystemClock.uptimeMillis();
                    lastAnimationStart = item.startTime;
                    finishItem(item, null);
                } else {
                    if (staggerDelay <= 0 && pendingPositions.size <= 0) {
                        lastAnimationStart = SystemClock.uptimeMillis();
                        runAnimation(pos);
                    } else {
                        boolean registered;
                        synchronized (pendingPositions) {
                            // A queued position means the stagger runnable is already scheduled
                            registered = (pendingPositions.size > 0);
                            pendingPositions.add(pos);
                        }

                        // The first entry into an empty queue posts staggerRunnable, timed to fire
                        // staggerDelay after the last start. Example: last start at 1000 ms, delay
                        // 80, now 1030 gives a 50 ms delay; with no start yet it is posted at
                        // once.
                        if (!registered) {
                            // Wait for the rest of the stagger delay since the last animation started
                            long delay = lastAnimationStart == 0 ? 0 : (lastAnimationStart + staggerDelay) - SystemClock.uptimeMillis();
                            if (delay <= 0) {
                                handler.post(staggerRunnable);
                            } else {
                                handler.postDelayed(staggerRunnable, delay);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an InterruptibleAnimation from the configured source and tags it with the ItemState
     * so the listener callbacks can find it. It sets startTime to the projected end and attaches
     * the item's current view, which may be null until setItemView binds one. Slots that are out
     * of range, empty or already animating are skipped; with no source the item is finished
     * directly.
     */
    private void runAnimation(int pos) {
        if (pos >= 0 && pos < itemStates.size()) {
            ItemState state = itemStates.get(pos);
            if (state == null || state.animation != null) {
                return;
            }
            InterruptibleAnimation anim = null;
            if (enterAnimationId > 0) {
                anim = InterruptibleAnimation.fromAnimationId(enterAnimationId);
            } else if (enterAnimatorId > 0) {
                anim = InterruptibleAnimation.fromAnimatorId(enterAnimatorId);
            } else if (enterAnimator != null) {
                anim = new InterruptibleAnimation(enterAnimator, enterInterpolator);
            }

            if (anim != null) {
                anim.setListener(this);
                anim.tag = state;
                state.startTime = SystemClock.uptimeMillis() + anim.getTotalDuration();
                state.animation = anim;
                anim.setView(findItemView(pos));
                anim.start();
                ContentListProvider<? extends ContentItem> renderer = state.item.getType().renderer;
            } else {
                finishItem(state, null);
            }
        }
    }

    /**
     * Finds the item's view by its composed ID; null when the item has no view in the list now.
     */
    private View findItemView(int pos) {
        return listView.findViewById(nestedParentIdBits | pos);
    }

    /**
     * Changes pos only when anchors exist and pos is not negative. With allowDoubleTap it returns
     * anchorIndexes[pos]. Otherwise, while the footer is hidden, a row at or past the content
     * count is moved up by one, and a row up to the start of the footer anchor's group is mapped
     * through anchorIndexes.
     */
    private int mapPosition(int pos, boolean allowDoubleTap) {
        if (pos >= 0 && anchorIndexes != null && anchorIndexes.size > 0) {
            if (!allowDoubleTap && !footerVisible && pos >= getContentRowCount()) {
                ++pos;
            } else if (allowDoubleTap || (footerIndex >= 0 && pos <= anchorGroupIndexes.get(footerIndex))) {
                pos = anchorIndexes.get(pos);
            }
        }
        return pos;
    }

    /**
     * Turns a row into a view in three steps. It finds a reusable view, then either lets the
     * renderer build one full-size item view or builds a LinearLayout row, and finally applies
     * spacing padding and sets the row length in the layout params.
     */
    @Override
    @Nullable
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        int collectionViewId;
        View reusableView = convertView;
        // Only types above the ListItemType range, the per-item ones, are served from and stored
        // in recycledViews.
        if (convertView == null && useExtendedViewTypes) {
            collectionViewId = getItemViewType(position);
            if (collectionViewId > ListItemType.values().length) {
                reusableView = recycledViews == null ? null : recycledViews.get(collectionViewId);
            } else {
                collectionViewId = 0;
            }
        } else {
            collectionViewId = 0;
        }
        position = mapPosition(position, false);

        // If the size is still unknown, it is read from the list here with the same axis mapping
        // as the constructor. The warning is logged whether the read works or not.
        if ((viewportWidth <= 0 || viewportHeight <= 0) && listView != null) {
            final int height, width;
            if (orientation == VERTICAL) {
                height = listView.getHeight();
                width = listView.getWidth();
            } else {
                height = listView.getWidth();
                width = listView.getHeight();
            }
            if (height > 0 && width > 0) {
                setViewportSize(height, width, false);
                relayoutFrom(0);
            }
            Logger.warn(logTag, "List size not set when getView called: " + width);
        }
        
        int contentStart = 0, contentEnd = 0;
        boolean footer = position >= getContentRowCount();
        int itemCount;
        if (footer) {
            // A footer row shows spanCount copies of the footer item.
            itemCount = spanCount;
        } else {
            contentStart = positionIndex.get(position);
            contentEnd = position + 1 < positionIndex.size ? positionIndex.get(position + 1) : itemStates.size();
            int count = 0;
            for (int j = contentStart; j < contentEnd; ++j) {
                ItemState state = itemStates.get(j);
                if (state != null) {
                    ++count;
                }
            }
            itemCount = count;
        }
        int viewType = getItemViewType(position);
        boolean growVertical = false;
        // A row with at most one item and a non-zero type takes the whole row when its renderer
        // size is -1 or at least viewportHeight + spacing.
        if (viewType != 0 && itemCount <= 1) {
            int size;
            if (footer) {
                size = footerItem.getType().renderer.getFooterCount(this);
            } else {
                size = itemStates.get(positionIndex.get(position)).item.getType().renderer.getFooterCount(this);
            }
            growVertical = !(size != -1 && size < viewportHeight + spacing);
        }

        final View childView;
        int rowHeight;
        // A single full-size item with no spacing and no row background needs no wrapper, so the
        // renderer's view becomes the row itself.
        if (growVertical && spacing <= 0 && backgroundDrawable == null && backgroundResId == 0) {
            if (footer) {
                ContentListProvider renderer = footerItem.getType().renderer;
                rowHeight = renderer.getItemSpan(this, footerItem, Integer.MAX_VALUE, 0, itemCount);
                childView = renderer.createItemView(activity, this, footerItem, Integer.MAX_VALUE, itemCount, reusableView, listView);
            } else {
                int itemPosition = positionIndex.get(position);
                ItemState state = itemStates.get(itemPosition);
                ContentItem item = state.item;
                // A reused view still bound to another item that is animating is unlinked from
                // that item and not reused, so the running animation stops pointing at a view that
                // is about to be rebound.
                if (reusableView != null) {
                    int childIdx = getPositionFromViewId(reusableView);
                    if (childIdx >= 0 && childIdx < itemStates.size() && childIdx != itemPosition) {
                        ItemState childState = itemStates.get(childIdx);
                        if (childState != null && childState.animation != null) {
                            setItemView(childIdx, null);
                            reusableView = null;
                        }
                    }
                }
                ContentListProvider renderer = item.getType().renderer;
                rowHeight = renderer.getItemSpan(this, item, itemPosition, 0, itemCount);
                childView = renderer.createItemView(this.activity, this, item, itemPosition, itemCount, reusableView, listView);
                // Stamps this item's index into the view ID and moves the item-view link from any
                // earlier item.
                updateViewPosition(childView, itemPosition);
                // Items not started yet stay INVISIBLE until their enter animation starts.
                childView.setVisibility(state.startTime == 0 ? View.INVISIBLE : View.VISIBLE);
                // AdapterView throws from setOnClickListener, so nested lists do not get this
                // listener.
                if (!(childView instanceof AdapterView<?>)) {
                    childView.setOnClickListener(this);
                }
            }
            // A span of -1 means the full scroll-axis length.
            if (rowHeight == -1) {
                rowHeight = this.viewportWidth;
            }

        } else {

            // Multi-item path. childCount sums the positive renderer sizes, that is, the
            // cross-axis room taken by fixed-size items, and childHeight takes the longest span,
            // with -1 counting as viewportWidth. buildRow returns the final row length in the row
            // view's tag.
            int childCount = 0;
            int childHeight = 0;
            if (footer) {
                ContentListProvider renderer = footerItem.getType().renderer;
                childCount = renderer.getFooterCount(this) * spanCount;
                childHeight = renderer.getItemSpan(this, footerItem, Integer.MAX_VALUE, 0, itemCount);
                childHeight = childHeight == -1 ? this.viewportWidth : childHeight;
            } else {
                int spanIndex = 0;
                for (int j = contentStart; j < contentEnd; ++j) {
                    ItemState state = itemStates.get(j);
                    if (state != null) {
                        ContentItem item = state.item;
                        ContentListProvider renderer = state.item.getType().renderer;
                        int size = renderer.getFooterCount(this);
                        if (size > 0) {
                            childCount += size;
                        }
                        int span = renderer.getItemSpan(this, item, j, spanIndex++, itemCount);
                        span = span == -1 ? this.viewportWidth : span;
                        if (span > childHeight) {
                            childHeight = span;
                        }
                    }
                }
            }

            childView = buildRow(parent.getContext(), position, reusableView, viewType, childHeight, childCount, contentStart, contentEnd, itemCount);
            // The tag only carries the length back from buildRow and is cleared straight away.
            rowHeight = (Integer) childView.getTag();
            childView.setTag(null);
            childView.setClickable(true);
        }

        // Each row gets one spacing added. The first row, and the last row when the footer shows,
        // also gain halfSpacing when edges include spacing, or lose it when they don't. Example:
        // spacing 20 with includeSpacing turns a first row of 100 into 130.
        if (spacing > 0) {
            rowHeight += spacing;
            final int pad = includeSpacing ? halfSpacing : -halfSpacing;
            if (position == 0) {
                rowHeight += pad;
            }
            if (footerVisible && position + 1 == getCount()) {
                rowHeight += pad;
            }
            final int padding = includeSpacing ? halfSpacing : 0;
            if (orientation == VERTICAL) {
                childView.setPadding(
                        padding,
                        position == 0 ? padding : 0,
                        padding,
                        footerVisible && position + 1 == getCount() ? padding : 0);
            } else {
                childView.setPadding(
                        position == 0 ? padding : 0,
                        padding, 
                        footerVisible && position + 1 == getCount() ? padding : 0,
                        padding);
            }
        } else {
            childView.setPadding(0, 0, 0, 0);
        }

        // The row length goes on the scroll axis, and the other axis matches the parent.
        int width = orientation == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT : rowHeight;
        int height = orientation == VERTICAL ? rowHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = childView.getLayoutParams();
        if (params == null) {
            params = listView instanceof AbsListView
                    ? new AbsListView.LayoutParams(width, height)
                    : new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        childView.setLayoutParams(params);

        // The built view is remembered for its per-item type so a later getView call without a
        // convertView can reuse it.
        if (collectionViewId > 0) {
            if (recycledViews == null) {
                recycledViews = new SparseArray<View>();
            }
            recycledViews.put(collectionViewId, childView);
        }

        return childView;

    }

    /**
     * Builds or refills a LinearLayout with one child per non-null item of the row, or one per
     * footer copy, laid across the scroll axis. A reused row is dropped when any of its children
     * belongs to an item that is animating. Children get their renderer size with weight 1, or the
     * renderer's maximum with weight 0 when clamped. Whenever a size was measured or clamped, the
     * free room is shared out again. The row's length goes back in its tag.
     */
    @Nullable
    private View buildRow(
            Context context,
            int position,
            View reusableView,
            int viewType,
            int childHeight,
            final int childCount,
            int contentStart,
            int contentEnd,
            int childSpan) {
        
        final boolean footer = position >= getContentRowCount();

        LinearLayout rowView = null;

        if (reusableView != null) {
            rowView = (LinearLayout) reusableView;
            // For type-0 rows, the existing children are kept only while each child's item has the
            // same type as the item it will now show; otherwise they are removed and built again.
            boolean singleItem = viewType == 0;
            boolean equals = singleItem;

            if (!footer) {
                boolean reusable = true;
                int existingCount = rowView.getChildCount();
                int childIndex = 0;
                for (int i = contentStart, pos; i < contentEnd; ++i) {
                    ItemState state = itemStates.get(i);
                    if (state != null) {
                        if (childIndex >= existingCount) {
                            equals = false;
                            break;
                        }
                        View child = rowView.getChildAt(childIndex);
                        pos = getPositionFromViewId(child);
                        if (pos != i) {
                            if (pos >= 0) {
                                ItemState childState = itemStates.get(pos);
                                if (childState != null) {
                                    if (childState.animation != null) {
                                        setItemView(pos, null);
                                        reusable = false;
                                    } else if (reusable && equals) {
                                        equals = (childState.item.getType() == state.item.getType());
                                    }
                                } else {
                                    equals = false;
                                }
                            } else {
                                equals = false;
                            }
                        }
                        ++childIndex;
                    }
                }
                // Extra children beyond the row's items are also checked for running animations.
                for (int i = childIndex, pos; i < existingCount; ++i) {
                    pos = getPositionFromViewId(rowView.getChildAt(i));
                    if (pos >= 0) {
                        ItemState childState = itemStates.get(pos);  
                        if (childState != null && childState.animation != null) {
                            setItemView(pos, null);
                            reusable = false;
                        }
                    }
                }
                if (!reusable) {
                    rowView = null;
                }
            }
            if (rowView != null && singleItem && !equals) {
                rowView.removeAllViews();
            }
        }

        if (rowView == null) {
            rowView = new LinearLayout(context);
            // Children run across the scroll axis, so a vertical list gets a HORIZONTAL row.
            rowView.setOrientation(orientation == VERTICAL ? HORIZONTAL : VERTICAL);
            rowView.setGravity(gravity);
            rowView.setClickable(false);
            if (backgroundResId != 0) {
                rowView.setBackgroundResource(backgroundResId);
            } else if (backgroundDrawable != null) {
                rowView.setBackgroundDrawable(backgroundDrawable);
            }
        }

        // remainingHeight is the cross-axis room left after fixed sizes, and itemHeight is each
        // child's even share of it. Example: viewportHeight 1000, fixed sizes totalling 400 and 3
        // children give 600 remaining and a share of 200.
        int remainingHeight = viewportHeight - childCount;
        int itemHeight = remainingHeight / childSpan;
        boolean resize = false;
        int clampedCount = 0;

        if (footer) {
            // Footer rows run over childSpan copies of footerItem; contentStart is 0 for them.
            contentEnd = contentStart + childSpan;
        }

        int childIndex = 0;
        for (int i = contentStart; i < contentEnd; ++i) {
            int nextPosition;
            ContentItem item;
            ItemState state;

            if (footer) {
                nextPosition = Integer.MAX_VALUE;
                item = footerItem;
                state = null;
            } else {
                state = itemStates.get(i);
                if (state == null) {
                    continue;
                }
                item = state.item;
                nextPosition = i;
            }
            
            // Existing children are rebound in order; a missing one means a new view, which is
            // added to the row below.
            View existing = rowView.getChildAt(childIndex);
            boolean created = existing == null;
            ContentListProvider renderer = item.getType().renderer;
            View child = renderer.createItemView(activity, this, item, nextPosition, childSpan, existing, rowView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            int size = renderer.getFooterCount(this);
            boolean measured;
            // A -2 size is measured now; the measured size comes out of the free room and triggers
            // the share-out pass.
            if (size == -2) {
                measureChild(child);
                size = orientation == VERTICAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
                remainingHeight -= size;
                resize = true;
                measured = true;
            } else {
                measured = false;
            }
            int width;
            float weight;
            // A sized child whose size plus its share would exceed the renderer's maximum
            // (getHeaderCount, when positive) is held at that maximum with weight 0 and counted as
            // clamped. Otherwise it keeps its size with weight 1. Unsized children get -1, which
            // is MATCH_PARENT, and weight 1.
            if (size >= 0) {
                width = renderer.getHeaderCount(this);
                if (width > 0 && size + itemHeight > width) {
                    resize = true;
                    weight = 0f;
                    ++clampedCount;
                } else {
                    width = size;
                    weight = 1f;
                }
            } else {
                weight = 1f;
                width = -1;
            }

            // Length along the scroll axis. -2 measures the view and may raise childHeight; -1
            // means viewportWidth.
            int height = renderer.getItemSpan(this, item, nextPosition, childIndex, childSpan);
            if (height == -2) {
                if (!measured || width != -1) {
                    measureView(child, width == -1 ? viewportHeight : width);
                }
                height = orientation == VERTICAL ? child.getMeasuredHeight() : child.getMeasuredWidth();
                if (height > childHeight) {
                    childHeight = height;
                }
            } else if (height == -1) {
                height = this.viewportWidth;
            }
            // getItemOffset caps the child's length. A cap below the child's own length is raised
            // to it, and a cap that is negative or beyond the row's longest child becomes -1
            // (MATCH_PARENT).
            int maxHeight = renderer.getItemOffset(this, item, nextPosition, childIndex, childSpan);
            if (maxHeight >= 0 && maxHeight < height) {
                maxHeight = height;
            }
            // clip to the tallest child of the row
            if (maxHeight < 0 || maxHeight > childHeight) {
                maxHeight = -1;
            }
            // In horizontal lists the cross-axis size is the height, so width and cap are swapped.
            if (orientation != VERTICAL) {
                int swap = width;
                width = maxHeight;
                maxHeight = swap;
            }
            if (params == null) {
                params = new LinearLayout.LayoutParams(width, maxHeight, weight);
            } else {
                params.width = width;
                params.height = maxHeight;
                params.weight = weight;
            }
            params.gravity = gravity;
            if (includeSpacing) {
                params.setMargins(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
            } else {
                // Without includeSpacing, the outer sides of the first and last child, and the
                // outer edge of the first row and of the last footer row, get no margin.
                int edge = includeSpacing ? halfSpacing : 0;
                if (orientation == VERTICAL) {
                    params.setMargins(
                            childIndex == 0 ? edge : halfSpacing,
                            position == 0 ? 0 : halfSpacing,
                            childIndex == childSpan - 1 ? edge : halfSpacing,
                            footerVisible && position + 1 == getCount() ? 0 : halfSpacing);
                } else {
                    params.setMargins(
                            position == 0 ? 0 : halfSpacing,
                            childIndex == 0 ? edge : halfSpacing,
                            footerVisible && position + 1 == getCount() ? 0 : halfSpacing,
                            childIndex == childSpan - 1 ? edge : halfSpacing);
                }
            }
            child.setLayoutParams(params);
            // Items not started yet stay INVISIBLE unless the footer is showing.
            child.setVisibility(state != null && state.startTime == 0 && !footerVisible ? View.INVISIBLE : View.VISIBLE);
            if (created) {
                if (!(child instanceof AdapterView<?>)) {
                    child.setOnClickListener(this);
                }
                rowView.addView(child);
                // New children get ID -1 first, so updateViewPosition finds no earlier item to
                // unlink.
                child.setId(-1);
            }
            updateViewPosition(child, nextPosition);
            setItemView(nextPosition, child);
            ++childIndex;
        }

        // Repeats the share-out. Each pass splits the free room among the unclamped children and
        // clamps any that now exceed their maximum. It stops after a pass that clamps nothing or
        // once every child is clamped.
        if (!footer) {
            while (resize && clampedCount < childSpan) {
                int share = remainingHeight / (childSpan - clampedCount);
                resize = false;
                childIndex = 0;
                for (int i = contentStart; i < contentEnd; ++i) {
                    ItemState state = itemStates.get(i);
                    if (state != null) {
                        View child = rowView.getChildAt(childIndex++);
                        ContentListProvider<? extends ContentItem> renderer = state.item.getType().renderer;
                        int size = renderer.getFooterCount(this);
                        if (size == -2) {
                            measureChild(child);
                            size = orientation == VERTICAL ? child.getMeasuredWidth() : child.getMeasuredHeight();
                        }
                        if (size >= 0) {
                            int maxSize = renderer.getHeaderCount(this);
                            if (maxSize > 0 && size + share > maxSize) {
                                resize = true;
                                ++clampedCount;
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                                if (orientation == VERTICAL) {
                                    params.width = maxSize;
                                } else {
                                    params.height = maxSize;
                                }
                                params.weight = 0f;
                                child.setLayoutParams(params);
                            }
                        }
                    }
                }
            }
        }

        // Children beyond childSpan, left over from a longer earlier row, are hidden and unlinked;
        // nestedParentIdBits | -1 is -1, so their ID matches no item.
        for (int i = childSpan, count = rowView.getChildCount(); i < count; ++i) {
            View child = rowView.getChildAt(i);
            if (child != null) {
                updateViewPosition(child, -1);
                child.setVisibility(View.GONE);
            }
        }
        rowView.setTag(Integer.valueOf(childHeight));
        return rowView;
    }

    /**
     * When the view's ID names another item, unlinks that item, stamps the new index into the ID
     * and links the new item. Returns whether the ID changed.
     */
    private boolean updateViewPosition(@NonNull View child, int nextPosition) {
        int position = getPositionFromViewId(child);
        final boolean layoutChanged;
        if (position == nextPosition) {
            layoutChanged = false;
        } else {
            setItemView(position, null);
            child.setId(nestedParentIdBits | nextPosition);
            setItemView(nextPosition, child);
            layoutChanged = true;
        }
        return layoutChanged;
    }

    /**
     * Records or clears the item's weak view link, and moves a running animation onto the new
     * view. For an item with an offset listener it also reports an offset. An attached view sends
     * its position and starts being tracked. A detached view sends the measured length of a fresh
     * view when the item is at or before the first visible row's first item, or -viewportWidth
     * when it is later. It sends 0 when the visible row is unknown.
     */
    private void setItemView(int position, View view) {
        if (position >= 0 && position < itemStates.size()) {
            ItemState state = itemStates.get(position);
            if (state != null) {
                if (view == null) {
                    state.viewRef = null;
                } else {
                    state.viewRef = new WeakReference<View>(view);
                }

                if (state.offsetListener != null) {
                    int offset = 0;
                    if (view != null) {
                        trackedItems.add(state);
                        offset = getViewOffset(view);
                    } else {
                        trackedItems.remove(state);
                        if (firstVisiblePosition >= 0 && firstVisiblePosition < positionIndex.size) {
                            if (position < 0) {
                                position = positionByItem.get(state.item).intValue();
                            }
                            if (position <= positionIndex.get(firstVisiblePosition)) {
                                View measureView = getItemView(null, state.item, position);
                                offset = orientation == VERTICAL ? measureView.getMeasuredHeight() : measureView.getMeasuredWidth();
                            } else {
                                offset = -viewportWidth;
                            }
                        }
                    }
                    state.offsetListener.onOffsetChanged(offset);
                }
                if (state.animation != null) {
                    state.animation.setView(view);
                }
            }
        }
    }

    /**
     * Maps the view ID to an item: Integer.MAX_VALUE is the footer, and any other ID gives the
     * item index. Clicks before the item's startTime, or when canClick returns true, are dropped;
     * the footer's startTime is now, so only canClick can drop it.
     */
    @Override
    public void onClick(@NonNull View view) {
        long now = SystemClock.uptimeMillis();

        ContentItem item = null;
        long startTime = now;
        // Clicks are ignored until the item's enter animation has finished
        int position = view.getId() == Integer.MAX_VALUE ? Integer.MAX_VALUE : getPositionFromViewId(view);
        if (position == Integer.MAX_VALUE) {
            item = footerItem;

        } else if (position >= 0 && position < itemStates.size()){
            ItemState state = itemStates.get(position);
            if (state != null) {
                startTime = state.startTime;
                item = state.item;
            }
        }
        if (item != null) {
            if (now < startTime || item.canClick(view)) {
                return;
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, item, position);
            }
        }
    }

    @Override
    @UiThread
    public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
    }

    /**
     * Works out the visible row range and, when it changed, posts a recomputation of the footer
     * and header anchor views to the main thread. It then sends each tracked item whose view is
     * still alive its negated offset.
     */
    @Override
    public void onScroll(AbsListView paramAbsListView, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        
        // When the last visible row is where the shown footer anchor's group starts, that row may
        // reach out beyond the footer anchor view.
        if (footerIndex >= 0 && anchorIndexes.get(anchorGroupIndexes.get(footerIndex)) == lastVisibleItem) {
            int pos = anchorIndexes.get(lastVisibleItem);
            int child = positionIndex.get(pos);

            // Finds the row's view through its first item's ID, building and measuring one when it
            // is not attached. A child of a row LinearLayout is replaced by its row.
            View lastVisibleChild = listView.findViewById(nestedParentIdBits | child);
            if (lastVisibleChild == null) {
                lastVisibleChild = getView(pos, null, listView);
                measureChild(lastVisibleChild);
            } else if (lastVisibleChild.getParent() != listView) {
                lastVisibleChild = (View) lastVisibleChild.getParent();
            }

            boolean lastOverlap = false;
            
            // The row counts as overlapping when it is longer than the footer anchor view and more
            // than that view's length of it lies inside the viewport; the range then takes one
            // more row.
            if (lastVisibleChild != null && footerAnchorView != null) {
                if (orientation == VERTICAL) {
                    if (lastVisibleChild.getHeight() > footerAnchorView.getHeight() &&
                            viewportWidth - lastVisibleChild.getY() > footerAnchorView.getHeight()) {
                        lastOverlap = true;
                    }
                    
                } else {
                    if (lastVisibleChild.getWidth() > footerAnchorView.getWidth() &&
                            viewportWidth - lastVisibleChild.getX() > footerAnchorView.getWidth()) {
                        lastOverlap = true;
                    }
                }
            }

            if (lastOverlap) {
                ++lastVisibleItem;
            }
        }

        if (lastVisibleItem != lastVisiblePosition || firstVisibleItem != firstVisiblePosition) {
            final int visibleEnd = lastVisibleItem;
            // The Runnable captures the new range and compares it against the fields when it runs,
            // so a scroll already handled changes nothing.
            postToMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (visibleEnd != lastVisiblePosition) {
                        // The footer anchor is the last anchor group at or before the row above
                        // the range's end. On a change the old view is hidden and the new one is
                        // placed at the bottom or right edge. The data set is refreshed because
                        // footerIndex changes getContentRowCount.
                        final int footerAnchor = findAnchorIndex(visibleEnd - 1, anchorGroupIndexes, true);
                        if (footerAnchor != footerIndex) {
                            footerIndex = footerAnchor;
                            if (footerAnchorView != null) {
                                footerAnchorView.setVisibility(View.GONE);
                                footerAnchorView = null;
                            }
                            footerAnchorView = getAnchoredView(footerIndex, anchorGroupIndexes, orientation == VERTICAL ? Gravity.BOTTOM : Gravity.RIGHT);
                            notifyDataSetChanged();
                        }
                        lastVisiblePosition = visibleEnd;
                    }
                    if (firstVisibleItem != firstVisiblePosition) {
                        // The header anchor is the last header row at or before the first visible
                        // row, placed at the top or left edge; this changes no row data.
                        final int headerAnchor = findAnchorIndex(firstVisibleItem, headerIndexes, false);
                        if (headerAnchor != headerIndex) {
                            headerIndex = headerAnchor;
                            if (headerAnchorView != null) {
                                headerAnchorView.setVisibility(View.GONE);
                                headerAnchorView = null;
                            }
                            headerAnchorView = getAnchoredView(headerIndex, headerIndexes, orientation == VERTICAL ? Gravity.TOP : Gravity.LEFT);
                        }
                        firstVisiblePosition = firstVisibleItem;
                    }
                }
            });
        }

        // Offsets are negated: a view 120 px down gets -120.
        for (ItemState state: trackedItems) {
            View view = state.viewRef.get();
            if (view != null) {
                state.offsetListener.onOffsetChanged(-getViewOffset(view));
            }
        }
        
    }

    /**
     * Uses the row view when v sits inside a row, so the offset is the row's position in the list
     * along the scroll axis.
     */
    private int getViewOffset(@NonNull View v) {
        ViewParent p = v.getParent();
        if (p != listView && p != null) {
            v = (View) p;
        }
        return orientation == VERTICAL ? (int) v.getY() : (int) v.getX();
    }

    /**
     * Returns the index in a of the last entry at or before position, or -1 when there is none or
     * a is null. Footer lookups pass each entry through mapPosition first. The upward scan stops
     * at the first entry above position, so entries are read in ascending order. Example: a = [2,
     * 7, 12] and position 9 give 1.
     */
    private int findAnchorIndex(
            final int position,
            final IntList a,
            final boolean footer) {
        int index = -1;
        if (a != null) {
            int anchor = footer ? mapPosition(index, true) : -1;
            if (position < anchor) {
                while (position < (anchor = (--index >= 0
                        ? footer ? mapPosition(a.get(index), true) : a.get(index)
                        : -1)));
            } else if (position >= anchor) {
                int i = index;
                while (++i < a.size) {
                    anchor = footer ? mapPosition(a.get(i), true) : a.get(i);
                    if (position < anchor) {
                        return index;
                    } else {
                        index = i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Returns a view for the anchor at index, bound by its row's first item's renderer inside
     * anchoredViewsFrame with the given gravity. It returns null for index -1, when no frame can
     * be found, or when both of the type's views are already visible. The frame is the list's
     * FrameLayout parent, or, with a RelativeLayout parent, a new frame aligned to the list, which
     * gets an ID if it lacks one.
     */
    private View getAnchoredView(int index, IntList anchorIndices, int gravity) {
        View result = null;
        if (index >= 0) {
            if (anchoredViewsFrame == null) {
                Logger.warn(logTag, "setAnchoredViewsFrame never called, so one is being auto generated");
                
                ViewParent parent = listView.getParent();
                if (parent instanceof FrameLayout) {
                    anchoredViewsFrame = (FrameLayout) parent;
                } else if (parent instanceof RelativeLayout) {
                    anchoredViewsFrame = new FrameLayout(activity);
                    int listViewId = listView.getId();
                    if (listViewId <= 0) {
                        listViewId = Utils.nextId();
                        listView.setId(listViewId);
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                    params.addRule(RelativeLayout.ALIGN_TOP, listViewId);
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, listViewId);
                    params.addRule(RelativeLayout.ALIGN_LEFT, listViewId);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, listViewId);

                    anchoredViewsFrame.setLayoutParams(params);
                    ((RelativeLayout) parent).addView(anchoredViewsFrame);
                    
                } else {
                    Logger.error(logTag, "Unable to generate anchored views frame.  Anchored views will be ignored.");
                }
            }
            if (anchoredViewsFrame != null) {
                index = mapPosition(anchorIndices.get(index), true);
                int position = positionIndex.get(index);
                ItemState state = itemStates.get(position);
                ContentItem item = state.item;

                ListItemType type = item.getType();
                View[] views;

                if (viewsByType == null) {
                    viewsByType = new EnumMap<ListItemType, View[]>(ListItemType.class);
                    views = null;
                } else {
                    views = viewsByType.get(type);
                }

                if (views == null) {
                    views = new View[2];
                    viewsByType.put(type, views);
                }
                
                // Each item type has two slots. A view found under another parent is moved into
                // the frame hidden, and the first slot whose view is not already visible in the
                // frame is bound and returned.
                for (int i = 0; i < 2; ++i) {
                    View view = views[i];
                    if (view != null && view.getParent() != anchoredViewsFrame) {
                        ((ViewGroup) view.getParent()).removeView(view);
                        view.setVisibility(View.GONE);
                        anchoredViewsFrame.addView(view);
                    }
                    if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() == anchoredViewsFrame) {
                        continue;
                    }
                    ContentListProvider renderer = type.renderer;
                    View headerView = renderer.createItemView(activity, this, item, position, 1, view, anchoredViewsFrame);
                    // Showing the item as an anchor ends its entrance: it leaves the queue, any
                    // running animation is cancelled, and a zero startTime becomes now, so clicks
                    // are accepted.
                    if (pendingPositions.remove(position) || state.animation != null || state.startTime == 0 || state.pendingShift > 0) {
                        state.pendingShift = 0;
                        if (state.animation != null) {
                            state.animation.cancel();
                            state.animation = null;
                        }
                        if (state.startTime == 0) {
                            state.startTime = SystemClock.uptimeMillis();
                        }
                    }
                    if (headerView != view) {
                        if (view != null) {
                            anchoredViewsFrame.removeView(view);
                        }
                        anchoredViewsFrame.addView(headerView);
                        views[i] = headerView;
                    }
                    headerView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = headerView.getLayoutParams();
                    int w, h;
                    // Span along the scroll axis from getItemSpan; in horizontal lists it becomes
                    // the width instead.
                    h = renderer.getItemSpan(this, item, position, 0, 1);
                    if (orientation == VERTICAL) {
                        w = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        w = h;
                        h = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (params == null || !(params instanceof FrameLayout.LayoutParams)) {
                        params = new FrameLayout.LayoutParams(w, h);
                    } else {
                        params.width = w;
                        params.height = h;
                    }
                    ((FrameLayout.LayoutParams) params).gravity = gravity;
                    headerView.setLayoutParams(params);
                    result = headerView;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Does nothing.
     */
    @Override
    public final void g(int scrollPosition) {}

    /**
     * Reacts only to real size changes. Vertical lists pass height as viewportWidth and width as
     * viewportHeight, as in the constructor.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
            firstVisiblePosition = -1; // Forces the header anchor to be recalculated on the next scroll
            setViewportSize(isVertical() ? height : width, isVertical() ? width : height, false);
        }
    }

    /**
     * Forces a resize from the measured size, so every row is rebuilt even when the values look
     * the same.
     */
    @Override
    public void onConfigurationChanged(Activity a, Fragment f, Configuration newConfig) {
        setViewportSize(isVertical() ? listView.getMeasuredHeight() : listView.getMeasuredWidth(),
                isVertical() ? listView.getMeasuredWidth() : listView.getMeasuredHeight(), true);
    }

    /**
     * The remaining lifecycle callbacks are empty; of the lifecycle events, only configuration
     * changes do anything here.
     */
    @Override
    public void onCreate(Activity a, Fragment f, Bundle savedInstanceState) {
    }

    @Override
    public void onRestart(Activity a, Fragment f) {
    }

    @Override
    public void onStart(Activity a, Fragment f) {
    }

    @Override
    public void onResume(Activity a, Fragment f) {
    }

    @Override
    public void onPause(Activity a, Fragment f) {
    }

    @Override
    public void onStop(Activity a, Fragment f) {
    }

    @Override
    public void onDestroy(Activity a, Fragment f) {
    }

    @Override
    public Object onRetainNonConfigurationInstance(Activity a, Object instance) {
        return null;
    }

    @Override
    public void onSaveInstanceState(Activity a, Fragment f, Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Activity a, Fragment f, Bundle savedInstanceState) {
    }

}
