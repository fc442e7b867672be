package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;

/**
 * LinearLayout ViewGroup that manages it's items to expand/collapse them so that often only one item occupies
 * space at the time.
 *
 * Children are added to this simply in same manner as with normal LinearLayout: by inflating views into the
 * container or by calling {@code addView()}.
 *
 * <b>List-items must implement the {@link ExpandableItem} interface</b>
 *
 * This ViewGroup manages it's children by dispatching touch events as well as acting as a mediator ensuring
 * children don't try to expand beyond the container size. This ViewGroup obeys the orientation marked on the
 * layout.
 *
 * TODO: support for vertical margins and weights
 * TODO: support for horizontal margins and weights
 */
@SuppressWarnings("UnusedDeclaration")
public class ExpandableItemList extends LinearLayout implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Callback for detecting when active view changes.
     */
    public interface ActiveViewChangeListener {
        /**
         * Called when active view is changed within this Expandable Item List
         * @param index The index of the new active view
         */
        void onActiveViewChange(int index);
    }

    /**
     * Interface implemented by the list items to facilitate expanding/collapsing elements
     * within {@link com.sellalia.common.view.ExpandableItemList}.
     */
    public interface ExpandableItem {

        /**
         * Region effects: static does nothing, header resizes after the click threshold, drag
         * resizes at once, and scroll only tracks position.
         */
        int REGION_TYPE_STATIC = 0;
        int REGION_TYPE_HEADER = 1;
        int REGION_TYPE_DRAG = 2;
        int REGION_TYPE_SCROLL = 3;

        void setEnabled(boolean enabled);

        /**
         * @return highest size (height if vertical, width if horizontal) of the layout allows to resize to
         */
        @SuppressWarnings("SameReturnValue")
        int getMaxSize(boolean vertical);

        /**
         * @return lowest size (height if vertical, width if horizontal) of the layout allows to resize to
         */
        int getMinSize(boolean vertical);

        /**
         * @return view interface to get the layout parameters of the object that can be changed this way
         * and apply the update to the object via {@link #setLayoutParams(android.view.ViewGroup.LayoutParams)}
         *
         * @see {@link #getMinSize(boolean)} and {@link #getMaxSize(boolean)}
         *
         * @see #setLayoutParams(android.view.ViewGroup.LayoutParams)
         * @see View#getLayoutParams() this has the raw View implementation which this method is mimicking on
         * this interface
         */
        @SuppressWarnings("NullableProblems")
        @NonNull
        ViewGroup.LayoutParams getLayoutParams();

        /**
         * @see View#setLayoutParams(android.view.ViewGroup.LayoutParams)
         */
        void setLayoutParams(ViewGroup.LayoutParams layoutParams);

        /**
         * @return height of the amount the contents can currently scroll down
         */
        int scrollDistanceFromEnd(boolean vertical);

        /**
         * @return height of the amount the contents can currently scroll up
         */
        int scrollDistanceFromStart(boolean vertical);

        /**
         * View#requestLayout()
         */
        void requestLayout();

        /**
         * View#getVisibility()
         */
        int getVisibility();

        /**
         * @return The area type where the (x, y) coordinate falls into.
         *
         * If this item does not have REGION_TYPE_HEADER or REGION_TYPE_DRAG, mimic REGION_TYPE_STATIC.
         */
        int getRegionType(int x, int y);

        void setDragging(boolean dragging);

        /**
         * Checked only for header drags.
         */
        boolean isDraggable();

        /**
         * Callback for reporting about the free space in {@link com.sellalia.common.view.ExpandableItemList}.
         * @param freeSpace New free space available.
         */
        void onParentFreeSpaceChanged(int freeSpace);

        /**
         * View#dispatchTouchEvent(android.view.MotionEvent)
         */
        boolean dispatchTouchEvent(MotionEvent motionEvent);

        /**
         * View#isEnabled()
         */
        boolean isEnabled();

        /**
         * View#getTop()
         */
        int getTop();

        /**
         * View#getLeft()
         */
        int getLeft();

        /**
         * View#getHitRect(android.graphics.Rect)
         */
        void getHitRect(Rect rect);
    }

    /**
     * No real coordinate is Integer.MIN_VALUE, so it marks "no position recorded yet".
     */
    private static final int NO_TOUCH_POSITION = Integer.MIN_VALUE;

    private static final String ANIM_PROP_CHILD_SIZE = "size";
    /**
     * Pointer ids are never negative, so -1 marks "no pointer tracked".
     */
    private static final int NO_POINTER_ID = -1;
    private static final int ANIM_EXPAND_DURATION_MILLIS = 500;
    private final int MAX_DELTA_BEFORE_CANCEL_CLICK_DP;

    // other
    private final ArrayList<ExpandableItem> expandableChildren = new ArrayList<ExpandableItem>();
    private ActiveViewChangeListener activeViewChangeListener;

    // configuration
    private boolean childrenChanged;
    private int flingVelocityMax;
    private int flingVelocityMin;
    private int maxDeltaBeforeCancelClick;

    // layout data
    private int freeSpace;
    /**
     * Null until items are first collected, or when there are none.
     */
    private ExpandableItem activeChild;

    // current layout animation data
    private ValueAnimator activeAnimator;
    /**
     * Becomes the active item when its animator ends or is cancelled.
     */
    private ExpandableItem animatingChild;

    // current item touch data
    private VelocityTracker velocityTracker;
    private int draggingPointerId = NO_POINTER_ID;
    private boolean dragging;
    private int previousTouchPosition = NO_TOUCH_POSITION;
    private int initialTouchPosition;
    private ExpandableItem touchingChild;
    /**
     * Index in expandableChildren, fixed at touch-down.
     */
    private int touchingChildIndex;

    private int touchRegionType;

    /**
     * Reused for every hit test to avoid allocating on each touch-down.
     */
    private final Rect tempRect = new Rect();

    public void setOnActiveViewChangeListener(ActiveViewChangeListener activeViewChangeListener) {
        this.activeViewChangeListener = activeViewChangeListener;
    }

    public ExpandableItemList(Context context) {
        super(context);
        MAX_DELTA_BEFORE_CANCEL_CLICK_DP = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public ExpandableItemList(Context context, AttributeSet attrs) {
        super(context, attrs);
        MAX_DELTA_BEFORE_CANCEL_CLICK_DP = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public ExpandableItemList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MAX_DELTA_BEFORE_CANCEL_CLICK_DP = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();

        flingVelocityMin = res.getDimensionPixelSize(R.dimen.expandable_item_list_fling_velocity_min);
        flingVelocityMax = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        DisplayMetrics metrics = res.getDisplayMetrics();
        maxDeltaBeforeCancelClick = (int) (MAX_DELTA_BEFORE_CANCEL_CLICK_DP * metrics.density);
    }


    // layout change detection and handling

    /**
     * @see LinearLayout#addView(android.view.View, int, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // Items are re-collected lazily at the next layout or measure, not on every add.
        childrenChanged = true;
    }

    /**
     * @see LinearLayout#removeAllViews()
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();

        expandableChildren.clear();
    }

    /**
     * @see LinearLayout#removeView(android.view.View)
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);

        childrenChanged = true;
    }

    /**
     * @see LinearLayout#removeViewAt(int)
     */
    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);

        childrenChanged = true;
    }

    /**
     * @see LinearLayout#removeViews(int, int)
     */
    @Override
    public void removeViews(int start, int count) {
        super.removeViews(start, count);

        childrenChanged = true;
    }

    /**
     * If children have been changed since last check, re-collect them.
     * Otherwise, ensure the layout size hasn't been changed.
     *
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Items are re-collected before free space is computed, because free space subtracts each
        // collected item's min.
        if (childrenChanged) {
            refreshDraggableChildren();
            refreshFreeSpace();
        } else if (changed) {
            refreshFreeSpace();
        }

        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Collect all children which know how to get expanded/collapsed from this ViewGroup
     * for further use in layout due to {@link #refreshFreeSpace()}
     */
    public void refreshDraggableChildren() {
        final int count = getChildCount();
        expandableChildren.clear();

        // if there's a valid previous active view (which has been expanded already and
        // is valid to be re-expanded), try use

        expandableChildren.ensureCapacity(count);

        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child instanceof ExpandableItem) {
                expandableChildren.add((ExpandableItem) child);
            }
        }

        // The active item is kept while still present; otherwise the first item becomes active, or
        // none when the list is empty.
        if (expandableChildren.isEmpty()) {
            activeChild = null;
        } else if (activeChild == null || !expandableChildren.contains(activeChild)) {
            activeChild = expandableChildren.get(0);
        }

        childrenChanged = false;
    }

    /**
     * Identify the free space in this ViewGroup after minimum size of all children has been hit
     */
    private void refreshFreeSpace() {
        final boolean vertical = getOrientation() == VERTICAL;
        // Free space is the measured length minus every item's min. Example: height 1000 with mins
        // 200, 200 and 300 gives 300; mins totalling 1200 clamp to 0.
        int freeSpace = (vertical ? getMeasuredHeight() : getMeasuredWidth());
        for (ExpandableItem child : expandableChildren) {
            freeSpace -= child.getMinSize(vertical);
        }
        this.freeSpace = Math.max(freeSpace, 0);

        for (ExpandableItem child : expandableChildren) {
            child.onParentFreeSpaceChanged(this.freeSpace);
        }

        // Sizes are redistributed below, so any touch in progress is dropped first.
        endTouch();
        refreshExpandedItemSize();
    }

    /**
     * @return Amount of free space this ViewGroup has left to give for it's children
     */
    public int getFreeSpace() {
        return freeSpace;
    }

    /**
     * If this ViewGroup gets measured to a different size than it was "before", refresh the free space
     * and request a new layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read before super.onMeasure overwrites the measured size; the first measure compares
        // against 0.
        final int originalSize = getOrientation() == VERTICAL ? getMeasuredHeight(): getMeasuredWidth();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean changed;

        if (getOrientation() == VERTICAL) {
            changed = originalSize != getMeasuredHeight();
        } else {
            changed = originalSize != getMeasuredWidth();
        }

        if (changed) {
            if (childrenChanged) {
                refreshDraggableChildren();
            }

            refreshFreeSpace();
            // setChildSize changed child LayoutParams during measure, so they are measured again.
            // The parents are already measuring, so a layout request alone waits for the next pass.
            requestLayout();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * If current active view does not have it's max size hit, give it more space. Non-animated counterpart for {@link #setActiveChild(ExpandableItem)}
     */
    private void refreshExpandedItemSize() {
        if (activeChild != null) {
            final boolean vertical = getOrientation() == VERTICAL;
            final int activeIndex = expandableChildren.indexOf(activeChild);
            final int count = expandableChildren.size();

            // The active item takes free space first, then items after it in order, then items
            // before it walking back. Example: free 300 and an active item that can grow 200
            // leaves 100 for the next item.
            int leftoverSpace = freeSpace;
            for (int i = activeIndex; i < count; i++) {
                leftoverSpace = setChildSize(i, leftoverSpace, vertical);
            }
            for (int i = activeIndex - 1; i >= 0; i--) {
                leftoverSpace = setChildSize(i, leftoverSpace, vertical);
            }
        }
    }

    /**
     * Try to set a size to a child while never going below it's min height.
     * <b>Caution: this method does not care about the size limit given by free area of this ViewGroup it was
     * meant to be used to set same size for any children which will have some space in the layout.
     *
     * @return The amount of pixels the given child could offer for the next one.
     */
    private int setChildSize(int index, int leftoverSize, boolean vertical) {
        // An out-of-range index leaves the leftover space unchanged.
        if (!Utils.isValidIndex(expandableChildren, index)) {
            return leftoverSize;
        }

        int sizeChange = 0;

        ExpandableItem child = expandableChildren.get(index);
        final int min = child.getMinSize(vertical);
        final int max = child.getMaxSize(vertical);
        // Fixed-size items are skipped and pass leftover space on unchanged. Others get min plus
        // leftover, capped at max; with no leftover they shrink to min.
        if (max < 0 || max > min) {
            final int space = min + leftoverSize;

            if (max >= 0 && space > max) {
                sizeChange = max;
                leftoverSize = space - max;
            } else {
                sizeChange = space;
                leftoverSize = 0;
            }

            boolean changed;
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            if (vertical) {
                changed = sizeChange != layoutParams.height;
                if (changed) {
                    layoutParams.height = sizeChange;
                }
            } else {
                changed = sizeChange != layoutParams.width;
                if (changed) {
                    layoutParams.width = sizeChange;
                }
            }

            if (changed) {
                child.setLayoutParams(layoutParams);
                child.requestLayout();
                ((View) child).postInvalidate();
            }
        }

        return leftoverSize;
    }


    // touch event handling

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        boolean dragEvent = false;
        if (touchingChild != null) {
            processTouchEvent(event);
            dragEvent = true;
        } else {
            // Only a single-pointer down can start a touch. The first enabled, visible item under
            // it, in list order, wins.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                for (ExpandableItem child : expandableChildren) {
                    if (child.isEnabled() && child.getVisibility() == VISIBLE) {
                        child.getHitRect(tempRect);

                        if (tempRect.contains((int) event.getX(), (int) event.getY())) {
                            // stop all running animation if present
                            if (activeAnimator != null) {
                                // Cancelling runs onAnimationCancel, which makes the animating
                                // item active and snaps sizes before the new touch begins.
                                activeAnimator.cancel();
                            }

                            touchingChild = child;
                            touchingChildIndex = expandableChildren.indexOf(touchingChild);
                            final int relX = (int) event.getX() - touchingChild.getLeft();
                            final int relY = (int) event.getY() - touchingChild.getTop();

                            // The region is decided once from the down position, in item-local
                            // coordinates, and holds for the whole gesture.
                            touchRegionType = touchingChild.getRegionType(relX, relY);

                            dragEvent = true;
                            processTouchEvent(event);

                            break;
                        }
                    }
                }
            }
        }

        // While an item is being touched, every event is consumed here and reaches the item only
        // through processTouchEvent, never through super.
        return dragEvent || super.dispatchTouchEvent(event);
    }

    @SuppressWarnings("UnnecessaryBoxing")
    private void processTouchEvent(@NonNull MotionEvent event) {
        final int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        if (draggingPointerId == NO_POINTER_ID) {
            // we haven't identified any pointer working on this item. Store this one as 'the pointer'
            draggingPointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // we're starting new pointer work here while an existing pointer is still moving so set the new pointer
            // as the new 'working' pointer
            draggingPointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final boolean oriVertical = getOrientation() == VERTICAL;
        int delta = 0;

        // Only the tracked pointer resizes items; events from other pointers are still forwarded
        // to the item.
        if (event.getPointerId(MotionEventCompat.getActionIndex(event)) == draggingPointerId) {
            final int eventTouchPosition = (int) (oriVertical ? event.getY() : event.getX());
            // The first event of a gesture only records the position. touchDiff is previous minus
            // current, so movement toward the start is positive.
            if (previousTouchPosition != NO_TOUCH_POSITION) {
                delta = processTouchEvent(eventTouchPosition, previousTouchPosition - eventTouchPosition);
            } else {
                previousTouchPosition = eventTouchPosition;
            }
        }

        int left = touchingChild.getLeft();
        int top = touchingChild.getTop();
        if (oriVertical) {
            top += delta;
        } else {
            left += delta;
        }
        // The event is moved into the item's coordinates, also shifted by the edge movement this
        // event caused. The original coordinates are restored afterwards because the object
        // belongs to the dispatcher.
        event.offsetLocation(-left, -top);
        touchingChild.dispatchTouchEvent(event);
        event.offsetLocation(left, top);

        // The gesture ends on cancel or when the last pointer lifts. A drag settles by animation;
        // otherwise only touch state is reset.
        if (actionMasked == MotionEvent.ACTION_CANCEL || (actionMasked == MotionEvent.ACTION_UP && event.getPointerCount() == 1)) {
            if (dragging) {
                animateActiveToOpen();
            } else {
                endTouch();
            }
        }
    }

    /**
     * Animate the layout view which should be expanded
     */
    private void animateActiveToOpen() {
        final boolean vertical = this.getOrientation() == VERTICAL;
        ExpandableItem newActive = null;

        // A header drag on the first item has no item before it to open, so it only ends the
        // touch.
        if (touchRegionType == ExpandableItem.REGION_TYPE_HEADER) {
            if (touchingChildIndex > 0) {
                final int activeIndex = expandableChildren.indexOf(activeChild);
                if (touchingChildIndex <= activeIndex) {
                    newActive = expandableChildren.get(touchingChildIndex - 1);
                } else {
                    newActive = touchingChild;
                }
            }
        } else {
            // The direction of the whole drag decides the outcome: toward the start opens the next
            // item, otherwise the previous one. initialTouchPosition is set only by drag-region
            // touches.
            if (previousTouchPosition - initialTouchPosition < 0) {
                final boolean upPossible = touchingChildIndex + 1 < expandableChildren.size();
                if (upPossible) {
                    newActive = expandableChildren.get(touchingChildIndex + 1);
                }
            } else {
                final boolean downPossible = touchingChildIndex - 1 >= 0;
                if (downPossible) {
                    newActive = expandableChildren.get(touchingChildIndex - 1);
                }
            }
        }

        if (newActive != null) {
            final LayoutParams lp = (LayoutParams) newActive.getLayoutParams();

            int velocity;
            int space;
            if (vertical) {
                // Velocity is in pixels per second (units of 1000 ms), capped at the system
                // maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, flingVelocityMax);
                velocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker, draggingPointerId);
                space = lp.height;
            } else {
                velocityTracker.computeCurrentVelocity(1000, flingVelocityMax);
                velocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, draggingPointerId);
                space = lp.width;
            }

            final int minSize = newActive.getMinSize(vertical);
            final int maxSize = newActive.getMaxSize(vertical);

            int possibleSize;
            if (maxSize >= 0 && freeSpace + minSize >= maxSize) {
                possibleSize = maxSize - minSize;
            } else {
                possibleSize = freeSpace;
            }

            // The ratio is how much of its possible growth the candidate already has. Example: min
            // 100, max 500, free 600 gives possibleSize 400; at size 260 the ratio is 0.4. That is
            // not enough alone, so it expands only on a fling. When possibleSize is 0 and the size
            // is at or above min, the ratio is NaN or +Infinity, both tests fail, and it expands
            // fully.
            final float maxSizeRatio = (space - minSize) / (float) possibleSize;
            boolean expandFully;

            //noinspection SimplifiableIfStatement
            if (maxSizeRatio < 0.6f && (maxSizeRatio < 0.2f || Math.abs(velocity) < flingVelocityMin)) {
                expandFully = false;
            } else {
                expandFully = true;
            }

            if (expandFully) {
                setActiveChild(newActive);
            } else {
                final ExpandableItem oldActive = activeChild;
                activeChild = newActive;
                setActiveChild(oldActive);
            }
            endTouch();
        } else {
            endTouch();
        }
    }

    public void setActiveChild(@NonNull final ExpandableItem child) {
        if (child.isEnabled() && activeChild != child) {
            // The listener is told before any resize, even when an animation follows and
            // activeChild is updated only at its end.
            if (activeViewChangeListener != null) {
                activeViewChangeListener.onActiveViewChange(expandableChildren.indexOf(child));
            }
            final boolean vertical = getOrientation() == VERTICAL;
            final int minSize = child.getMinSize(vertical);
            final int maxSize = child.getMaxSize(vertical);

            // With no room beyond min, or a fixed-size item, only the active mark moves and no
            // sizes change.
            if (freeSpace <= 0 || (maxSize >= 0 && maxSize <= minSize)) {
                activeChild = child;
            } else {
                endTouch();
                LayoutParams activeLayout = (LayoutParams) child.getLayoutParams();
                final int sizeFrom = vertical ? activeLayout.height : activeLayout.width;
                // Example: min 100, free 300, max 250 gives a target of 250. With no max the
                // target is 400.
                final int sizeTo = maxSize >= 0 && minSize + freeSpace >= maxSize ? maxSize : minSize + freeSpace;

                // Only growth is animated; an item already at or above the target just becomes
                // active.
                if (sizeTo > sizeFrom) {
                    activeAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt(ANIM_PROP_CHILD_SIZE, sizeFrom, sizeTo));
                    activeAnimator.setInterpolator(new DecelerateInterpolator());
                    activeAnimator.setDuration(ANIM_EXPAND_DURATION_MILLIS);
                    activeAnimator.addListener(this);
                    activeAnimator.addUpdateListener(this);

                    animatingChild = child;
                    activeAnimator.start();
                } else {
                    activeChild = child;
                }
            }
        }
    }

    private void endTouch() {
        if (touchingChild != null) {
            touchingChild.setDragging(false);
        }
        touchingChild = null;
        draggingPointerId = NO_POINTER_ID;
        previousTouchPosition = NO_TOUCH_POSITION;
        dragging = false;

        // The tracker is recycled and must not be used afterwards; a new one is obtained on the
        // next touch.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }


    // actual manipulation of layout sizes

    private int processTouchEvent(int touchPosition, int touchDiff) {
        int change = 0;

        switch (touchRegionType) {
            case ExpandableItem.REGION_TYPE_HEADER:
                // A header touch stays a click until movement exceeds maxDeltaBeforeCancelClick.
                // Only draggable items turn it into a drag.
                if (!dragging && Math.abs(touchDiff) > maxDeltaBeforeCancelClick && touchingChild.isDraggable()) {
                    dragging = true;
                    touchingChild.setDragging(true);
                }
                if (dragging) {
                    int grabChangeNegated;
                    // Moving a header above the active item moves the active item's start edge, so
                    // the active item is the one resized.
                    if (touchingChildIndex < expandableChildren.indexOf(activeChild)) {
                        // touching children is upwards compared to active so use active as the drag source here
                        grabChangeNegated = changeChildSize(activeChild, -touchDiff);
                    } else {
                        grabChangeNegated = changeChildSize(touchingChild, -touchDiff);
                    }

                    // When the whole movement is applied, change is -touchDiff and
                    // previousTouchPosition becomes the current position. Unapplied movement
                    // leaves it offset, so it is not applied again.
                    change = -(touchDiff + grabChangeNegated);
                    previousTouchPosition += change;
                }
                break;
            case ExpandableItem.REGION_TYPE_DRAG:
                // A drag region starts resizing on the first move, without the click threshold or
                // an isDraggable check.
                if (!dragging) {
                    initialTouchPosition = touchPosition;
                }
                dragging = true;
                touchingChild.setDragging(true);
                final int fullDiff = touchPosition - initialTouchPosition;
                int pulledDown;
                int remains;
                if (touchDiff > 0) {
                    pulledDown = pullChildDown(touchDiff);
                    if (pulledDown != 0) {
                        remains = pullChildUp(pulledDown);
                    } else {
                        remains = pulledDown;
                        pulledDown = 0;
                    }
                } else {
                    remains = pullChildUp(touchDiff);
                    pulledDown = touchDiff - remains;
                    if (remains != 0) {
                        remains = pullChildDown(remains);
                    }
                }
                final int positionChange = remains - touchDiff;
                previousTouchPosition += positionChange;

                if (touchDiff == pulledDown) {
                    change = positionChange + fullDiff;
                } else {
                    change = positionChange + pulledDown;
                }
                break;
            case ExpandableItem.REGION_TYPE_SCROLL:
                // Scroll regions only track position; the item handles the movement itself through
                // the forwarded event.
                previousTouchPosition = touchPosition;
                break;
            case ExpandableItem.REGION_TYPE_STATIC:
                // nothing to do here
                break;
        }

        return change;
    }

    /**
     * Push the apparent start-edge of given child (either top edge of a vertically-oriented item or left edge of a
     * horizontally-oriented) downwards by decreasing the size of the child.
     *
     * @return the amount of pushed pixels. either 0 in case the edge could not be pushed at all, not equal to the
     * distance given if there wasn't enough room in the child to push the head down or something >0
     */
    private int pullChildDown(int distance) {
        final int activeIndex = expandableChildren.indexOf(activeChild);
        ExpandableItem child;
        // When the touched item is above the active one, the active item is resized instead.
        if (touchingChildIndex < activeIndex) {
            child = activeChild;
        } else {
            child = touchingChild;
        }

        return -changeChildSize(child, -distance);
    }

    /**
     * Push the apparent end-edge of given child (either bottom edge of a vertically-oriented item or right edge of a
     * horizontally-oriented item) upwards by decreasing the size of the child.
     *
     * @return the amount of pushed pixels. either 0 in case the edge could not be pushed at all, not equal to the
     * distance given if there wasn't enough room in the child to push the head down or something >0
     */
    private int pullChildUp(int distance) {
        // The last item has no next item, so the whole distance is returned unapplied.
        boolean upPossible = touchingChildIndex + 1 < expandableChildren.size();

        if (upPossible) {
            return -changeChildSize(expandableChildren.get(touchingChildIndex + 1), -distance);
        } else {
            return distance;
        }
    }

    /**
     * Attempt to change the apparent size of {@code child} by {@code sizeChange}, making adjacent list-items to
     * smaller/bigger to accommodate the change of sizes. Adjacent children are identified by the {@link #expandableChildren}
     *
     * @param child Child whose size to be changed
     * @param sizeChange Value to be reduced/added to the current size.
     * Negative value increases the size of the child and positive decreases it.
     * @return The change remaining unapplied to the adjusted size.
     * Positive means that the {@code child} did not have enough space for the minimizing itself here,
     * negative means that parent had not enough free-space to offer to the increased size.
     */
    private int changeChildSize(@NonNull ExpandableItem child, int sizeChange) {
        return updateChildSize(child, sizeChange, true);
    }

    /**
     * Attempt to set the apparent size of {@code child} to {@code size}, making adjacent list-items to
     * smaller/bigger to accommodate the change of sizes. Adjacent children are identified by the {@link #expandableChildren}
     *
     * @param child Child whose size to be changed
     * @param size The target size of the child.
     * @return The change remaining unapplied to the adjusted size.
     */
    private int setChildSize(@NonNull ExpandableItem child, int size) {
        return updateChildSize(child, size, false);
    }

    /**
     * Attempt to change the apparent size of {@code child}, making adjacent list-items to
     * smaller/bigger to accommodate the change of sizes. Adjacent children are identified by the {@link #expandableChildren}
     *
     * @param child Child whose size to be changed
     * @param sizeDelta Used as a difference from the current size or as the target-size, depending whether {@code isDelta} is true or false.
     * Negative value increases the size of the child and positive decreases it.
     * @return The change remaining unapplied to the adjusted size.
     */
    private int updateChildSize(@NonNull ExpandableItem child, int sizeDelta, boolean isDelta) {
        final boolean vertical = getOrientation() == VERTICAL;

        boolean isChildResized = false;
        int valueToRemain = isDelta ? sizeDelta : 0;
        final int minSize = child.getMinSize(vertical);
        final int maxSize = child.getMaxSize(vertical);

        // A max of zero or more that does not exceed min means a fixed-size item, which is never
        // resized. A negative max means no upper bound.
        if (maxSize < 0 || maxSize > minSize) {
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            int gainedSpace;
            int targetSize;

            if (vertical) {
                gainedSpace = layoutParams.height - sizeDelta;
            } else {
                gainedSpace = layoutParams.width - sizeDelta;
            }
            if (isDelta) {
                targetSize = gainedSpace;
                gainedSpace = sizeDelta;
            } else {
                targetSize = sizeDelta;
            }

            int remains = 0;
            // The target is clamped into [min, max], and the clamped-off part is removed from the
            // space to redistribute.
            if (targetSize < minSize) {
                gainedSpace += targetSize - minSize;
                remains = minSize;
            } else if (maxSize < 0 || targetSize <= maxSize) {
                remains = targetSize;
            } else {
                gainedSpace += targetSize - maxSize;
                remains = maxSize;
            }
            // Other items absorb the space this item frees (positive) or must supply what it needs
            // (negative). They are walked from the active item back to index 0. When the active
            // item itself is resized, the walk starts just before the touched item. When there is
            // no such index, nothing is resized and the whole delta is returned.
            if (gainedSpace != 0) {
                // The list is a fixed-size trade: this item may change only by what earlier items
                // give up or take.
                int activeIndex = child == activeChild ? touchingChildIndex - 1 : expandableChildren.indexOf(activeChild);
                if (activeIndex >= 0) {
                    final int didChange = changeChildrenSizes(gainedSpace, activeIndex, 0);
                    // Example: size 300, min 100, max 500, delta -50 needs 50 pixels; if the
                    // others can give only 30, the item becomes 330 and -20 is returned.
                    valueToRemain -= gainedSpace - didChange;
                    remains += didChange;
                    if (vertical) {
                        if (remains != layoutParams.height) {
                            layoutParams.height = remains;
                            isChildResized = true;
                        }
                    } else {
                        if (remains != layoutParams.width) {
                            layoutParams.width = remains;
                            isChildResized = true;
                        }
                    }
                    if (isChildResized) {
                        child.setLayoutParams(layoutParams);
                        child.requestLayout();
                    }
                }
            }
        }

        return valueToRemain;
    }

    /**
     * Expand/collapse items from {@code from} to reach {@code end} with size closest to {@code sizeChange}
     *
     * @param sizeChange The size to increase/decrease between the {@code from} and {@code end} so that the boundaries of the smallest
     * size possible to obtain {@code sizeChange} >= 0 is reached with given direction
     * @return Actual difference reached to obtain {@code sizeChange} 0 or the size that couldn't be increased/decreased if the
     * {@code end} arrived without having enough space to increase or reduce the size of children from {@code from} to reach {@code end}
     */
    private int changeChildrenSizes(int sizeChange, int from, int end) {
        final boolean vertical = getOrientation() == VERTICAL;
        int leftoverSpace = sizeChange;

        if (leftoverSpace != 0) {
            int change;
            if (from <= end) {
                // Stops as soon as the whole change has been absorbed, so later items keep their
                // size.
                for (int i = from; leftoverSpace != 0 && i <= end; i++) {
                    change = changeChildSize(i, leftoverSpace, vertical);
                    leftoverSpace = change;
                }
            } else {
                for (int i = from; leftoverSpace != 0 && i >= end; i--) {
                    change = changeChildSize(i, leftoverSpace, vertical);
                    leftoverSpace = change;
                }
            }
        }

        return leftoverSpace;
    }

    /**
     * Increase/decrease the current size of the child item
     *
     * @param index The item to change the size from
     * @param sizeChange The change of size to apply to the item
     * @param vertical Whether the ExpandableItem List is vertically-oriented
     * @return The size not managed to apply.
     * >0 indicates that a specified amount could not be reduced.
     * <0 indicates that parent ViewGroup had not enough space to apply the increase and the amount here would not apply.
     */
    private int changeChildSize(int index, int sizeChange, boolean vertical) {
        int remains = sizeChange;
        boolean isChildResized = false;
        final ExpandableItem child = expandableChildren.get(index);
        final int minSize = child.getMinSize(vertical);
        final int maxSize = child.getMaxSize(vertical);
        if (maxSize < 0 || maxSize > minSize) {
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            final int sizeFrom = vertical ? layoutParams.height : layoutParams.width;
            final int sizeTo = sizeFrom + sizeChange;
            int newSize;

            // The signed return is the unapplied part. Example: size 200, min 100, change -150
            // gives size 100 and returns -50. Size 200, max 250, change +100 gives 250 and returns
            // 50.
            if (sizeTo < minSize) {
                remains = sizeTo - minSize;
                newSize = minSize;
            } else if (maxSize >= 0 && sizeTo > maxSize) {
                remains = sizeTo - maxSize;
                newSize = maxSize;
            } else {
                remains = 0;
                newSize = sizeTo;
            }

            if (vertical) {
                if (newSize != layoutParams.height) {
                    layoutParams.height = newSize;
                    isChildResized = true;
                }
            } else {
                if (newSize != layoutParams.width) {
                    layoutParams.width = newSize;
                    isChildResized = true;
                }
            }

            if (isChildResized) {
                child.setLayoutParams(layoutParams);
                child.requestLayout();
            }
        }

        return remains;
    }


    // called by the active animator on each new size value

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        if (animation == activeAnimator) {
            Object size = animation.getAnimatedValue(ANIM_PROP_CHILD_SIZE);

            if (size != null) {
                // Each frame sets an absolute size, and earlier items compensate; the value is an
                // Integer because the holder is ofInt.
                setChildSize(animatingChild, (Integer) size);
            }
        }
    }


    // handle state changes of the animator

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == activeAnimator) {
            // After a cancel, activeAnimator is already null, so the end callback that follows is
            // ignored here.
            activeChild = animatingChild;
            animatingChild = null;

            endTouch();

            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (animation == activeAnimator) {
            activeChild = animatingChild;
            animatingChild = null;

            // Sizes are snapped to their settled values. Touch state is left alone because the
            // shown cancel comes from a new touch-down.
            refreshExpandedItemSize();

            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // do nothing
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // do nothing
    }

    /**
     * @return the index of the {@link ExpandableItem} which is currently active in {@link #expandableChildren} ArrayList.
     */
    public int getActiveViewIndex() {
        // Returns -1 when there is no active item.
        return expandableChildren.indexOf(activeChild);
    }

    /**
     * Requests layout if the visibility of child changes, to update contents accordingly.
     * @param view The child view whose visibility to be changed.
     * @param visibility The new visibility, one of {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}.
     */
    @UiThread
    public void setChildVisibility(View view, int visibility) {
        if (view != null) {
            boolean childViewRemoved = false;

            // Only direct children are accepted; the flag makes the next layout re-collect items
            // and recompute free space.
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (view == getChildAt(i)) {
                    view.setVisibility(visibility);
                    childViewRemoved = true;
                    childrenChanged = true;
                    break;
                }
            }

            if (!childViewRemoved) {
                Logger.error(getClass(), "view is not a child of this item list. Visibility change not applied.");
            }
        }
    }
}
