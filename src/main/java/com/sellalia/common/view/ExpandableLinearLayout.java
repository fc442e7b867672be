/*
 * A LinearLayout item that tracks a clickable header child and a content child, both found by
 * resource id, and answers an expandable list's queries about its minimum size, touch regions and
 * how far its content can still scroll in each direction. The child references are set by init and
 * addView and cleared by the remove methods, so every query works on whichever children are
 * attached. The minimum size comes from the first layout params seen, and onSizeChanged turns
 * growth beyond it into a share of the parent's free space. A header click asks an
 * ExpandableItemList parent to make this item active, and setDragging cancels touches while
 * dragging and replays the remembered touch-down afterwards.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellalia.common.R;

public class ExpandableLinearLayout extends LinearLayout
		implements View.OnClickListener, ExpandableItemList.ExpandableItem {

	public ExpandableLinearLayout(final Context context) {
		super(context);

		init();
	}

	public ExpandableLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ExpandableLinearLayout(final Context context, final AttributeSet attrs,
								  final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	/**
	 * Picks up children and layout params that are already present; children added later are
	 * caught by addView instead. A negative width or height, such as MATCH_PARENT or WRAP_CONTENT,
	 * is clamped to 0 for the minimum.
	 */
	public void init() {
		final ViewGroup.LayoutParams lp = getLayoutParams();

		if (lp != null) {
			setMinSize(Math.max(lp.width, 0), Math.max(lp.height, 0));
		}

		header = findViewById(R.id.expandable_item_title);

		if (header != null) {
			header.setOnClickListener(this);
		}

		final View mScrollableContent = findViewById(
				R.id.expandable_item_content);

		// AdapterView content is kept in listContent for the list branches of the scroll methods;
		// the divider height is cached because scrollDistanceFromEnd adds one divider for each
		// unseen item.
		if (mScrollableContent instanceof AdapterView) {
			listContent = (AdapterView<?>) mScrollableContent;
			scrollableContent = null;

			if (listContent instanceof ListView) {
				dividerWidth = 0;
				dividerHeight = ((ListView) listContent).getDividerHeight();
			}

		} else {
			// Any other content is cast to ViewGroup, so a content view with this id must be a
			// ViewGroup or the cast throws ClassCastException; a failed lookup leaves the field
			// null.
			scrollableContent = (ViewGroup) mScrollableContent;
		}
	}

	/**
	 * Marks the minimum as set, so setLayoutParams records it only once.
	 */
	private void setMinSize(int minW, int minH) {
		minSizeInitialized = true;
		minWidth = minW;
		minHeight = minH;
	}

	@Override
	public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
		// ViewGroup's addView overloads route here, so children inflated from XML are picked up as
		// they arrive; a later child with the content id replaces the content recorded before.
		super.addView(child, index, params);

		final int id = child.getId();

		if (id == R.id.expandable_item_title) {
			header = child;
			child.setOnClickListener(this);

		} else if (id == R.id.expandable_item_content) {
			if (child instanceof AdapterView) {
				scrollableContent = null;
				listContent = (AdapterView<?>) child;

				if (listContent instanceof ListView) {
					dividerWidth = 0;
					dividerHeight = ((ListView) listContent).getDividerHeight();
				}

			} else {
				scrollableContent = (ViewGroup) child;
				listContent = null;
			}
		}
	}

	@Override
	public void removeAllViews() {
		header = null;
		scrollableContent = null;
		listContent = null;

		super.removeAllViews();
	}

	@Override
	public void removeView(View view) {
		// Clears the matching reference before removal, so later hit tests and scroll queries skip
		// the detached view.
		if (view == header) {
			header = null;

		} else if (view == scrollableContent) {
			scrollableContent = null;

		} else if (view == listContent) {
			listContent = null;
		}

		super.removeView(view);
	}

	@Override
	public void onParentFreeSpaceChanged(final int freeSpace) {
		// Caches the reciprocal of the parent's free space so onSizeChanged can multiply instead
		// of divide. The axis is vertical unless the parent is a horizontal LinearLayout; a parent
		// that is not a LinearLayout keeps the last value, false at start. A freeSpace of 0 gives
		// Infinity in float division rather than an exception.
		final ViewParent parent = getParent();

		if (parent instanceof LinearLayout) {
			parentOrientationVertical = ((LinearLayout) parent).getOrientation()
					!= LinearLayout.HORIZONTAL;
		}

		freeSpaceInverted = (1f / freeSpace);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Example: minHeight 100, new height 300 and freeSpace 400 give (300 - 100) * 0.0025 =
		// 0.5, half of the free space taken up.
		if (parentOrientationVertical) {
			onExpansionChange((h - minHeight) * freeSpaceInverted);

		} else {
			onExpansionChange((w - minWidth) * freeSpaceInverted);
		}
	}

	/**
	 * Empty hook for subclasses, called on each size change with the share of the parent's free
	 * space this item uses beyond its minimum size.
	 */
	public void onExpansionChange(float ratio) {
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);

		// Only the first non-null params set the minimum, whether they arrive here or are found by
		// init.
		if (params != null && !minSizeInitialized) {
			setMinSize(Math.max(params.width, 0), Math.max(params.height, 0));
		}
	}

	@Override
	public int getMinSize(boolean vertical) {
		// A GONE item takes no space, so it reports a minimum of 0 on either axis.
		return ((getVisibility() == GONE) ? 0 : (vertical ? minHeight : minWidth));
	}

	@Override
	public int getMaxSize(boolean vertical) {
		return -1;
	}

	@Override
	public int getRegionType(final int x, final int y) {
		// 1 for the header, 3 for the content, 0 anywhere else
		boolean slH = false;
		int region = 0;

		final View mHeader = header;
		final ViewGroup mContent = scrollableContent;
		final AdapterView<?> mList = listContent;

		if (mHeader != null) {
			mHeader.getHitRect(tempRect);

			if (tempRect.contains(x, y)) {
				slH = true;
				region = 1;
			}
		}

		// Content is tested only when the header missed, so a point inside both counts as header;
		// every test reuses tempRect instead of allocating.
		if (!slH && mContent != null) {
			mContent.getHitRect(tempRect);

			if (tempRect.contains(x, y)) {
				region = 3;
			}
		}

		if (!slH && mList != null) {
			mList.getHitRect(tempRect);

			if (tempRect.contains(x, y)) {
				region = 3;
			}
		}

		return region;
	}

	@Override
	public int scrollDistanceFromStart(final boolean vertically) {
		final ViewGroup mContent = scrollableContent;
		final AdapterView<?> mList = listContent;

		int hitContentRemaining = 0;

		if (mContent != null) {
			hitContentRemaining = vertically
					? mContent.getScrollY() : mContent.getScrollX();

		} else if (mList != null) {
			// The list offset is estimated by treating every item as the size of the first visible
			// child: items above it times that size, plus how far that child is pushed past the
			// start. Example: first visible position 3, height 50 and top -20 give 3 * 50 + 20 =
			// 170.
			final View listFirstChild = mList.getChildAt(0);

			if (listFirstChild != null) {
				final int lostPos = mList.getFirstVisiblePosition();

				hitContentRemaining = (vertically
						? (lostPos * listFirstChild.getHeight()) - listFirstChild.getTop()
						: (lostPos * listFirstChild.getWidth()) - listFirstChild.getLeft());
			}
		}

		return hitContentRemaining;
	}

	@Override
	public int scrollDistanceFromEnd(final boolean vertically) {
		final ViewGroup mContent = scrollableContent;
		final AdapterView<?> mList = listContent;

		int hitContentRemaining = 0;

		if (mContent != null) {
			final View child = mContent.getChildAt(0);

			// For a plain ViewGroup the first child is taken to hold all content, as in a
			// ScrollView. Example: child height 800, container height 300 and scrollY 200 leave
			// 800 - 300 - 200 = 300.
			hitContentRemaining = vertically
					? child.getHeight() - mContent.getHeight() - mContent.getScrollY()
					: child.getWidth() - mContent.getWidth() - mContent.getScrollX();

		} else if (mList != null) {
			final View listLastChild = mList.getChildAt(mList.getChildCount() - 1);

			if (listLastChild != null) {
				final int dataCount = mList.getCount();
				final int lastPos = mList.getLastVisiblePosition();
				// remaining counts data items after the last visible one, each taken to be as
				// large as the last child plus one divider. Example: 20 items, last visible
				// position 14, last child bottom 480 and height 60, divider 2, list height 500:
				// 480 + 5 * 62 - 500 = 290.
				final int remaining = (dataCount - 1 - lastPos);

				hitContentRemaining = vertically
						? listLastChild.getBottom() + remaining * (listLastChild.getHeight()
						+ dividerHeight) - mList.getHeight()
						: listLastChild.getRight() + remaining * (listLastChild.getWidth()
						+ dividerWidth) - mList.getWidth();
			}
		}

		return hitContentRemaining;
	}

	@Override
	public void onClick(View v) {
		// Only the header is given this listener, and what becoming the active child means is left
		// to the ExpandableItemList parent.
		if (v == header) {
			final ViewParent parent = getParent();

			if (parent instanceof ExpandableItemList) {
				((ExpandableItemList) parent).setActiveChild(this);
			}
		}
	}

	/**
	 * Remembers where a single-pointer touch started, so that it can be replayed once dragging
	 * stops, then dispatches the event as usual.
	 *
	 * @param event MotionEvent to dispatch.
	 * @return true if the event was handled.
	 */
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
		// This flag is set while setDragging dispatches its own synthetic events, so they don't
		// overwrite the recorded pointer and coordinates.
		if (!protectInitialTouchCoordinates) {
			final int eventActionCode = event.getAction() & MotionEvent.ACTION_MASK;

			if (eventActionCode == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
				initialTouchId = event.getPointerId(MotionEventCompat.getActionIndex(event));
				initialTouchX = event.getX();
				initialTouchY = event.getY();

			} else if (eventActionCode == MotionEvent.ACTION_UP
					&& event.getPointerId(
					MotionEventCompat.getActionIndex(event)) == initialTouchId) {
				// Lifting the recorded pointer ends the gesture, so nothing is replayed when
				// dragging stops later.
				initialTouchId = -1;
			}
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public void setDragging(boolean dragging) {
		// Acts only when the state changes, so repeated calls with the same value send no events.
		if (dragging != this.dragging) {
			this.dragging = dragging;

			final MotionEvent motionEvent;
			long eventTime = SystemClock.uptimeMillis();

			// Synthesize a MotionEvent that is appropriate for whatever we need.
			if (dragging) {
				// Cancel any touch event going to this LinearLayout and its children.
				motionEvent = MotionEvent.obtain(0, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0);

			} else if (initialTouchId >= 0) {
				// When dragging ends and the first pointer is still down, a fresh ACTION_DOWN at
				// the stored coordinates restarts the gesture for the children.
				motionEvent = MotionEvent.obtain(0, eventTime, MotionEvent.ACTION_DOWN,
						initialTouchX, initialTouchY, 0);

			} else {
				motionEvent = null;
			}

			// Dispatch the MotionEvent and recycle it.
			if (motionEvent != null) {
				// The flag brackets the dispatch so the synthetic event is not recorded as a new
				// initial touch; the obtained event is recycled once dispatched.
				protectInitialTouchCoordinates = true;
				dispatchTouchEvent(motionEvent);
				protectInitialTouchCoordinates = false;
				motionEvent.recycle();
			}
		}
	}

	@Override
	public boolean isDraggable() {
		// Looks the content up afresh instead of reading the cached fields.
		final View mScrollableContent = findViewById(
				R.id.expandable_item_content);

		return mScrollableContent != null;
	}

	/**
	 * Set by init and addView, cleared by removeView and removeAllViews.
	 */
	protected View header;
	protected ViewGroup scrollableContent;
	protected AdapterView<?> listContent;

	/**
	 * Shared scratch rectangle for the hit tests in getRegionType.
	 */
	private final Rect tempRect = new Rect();

	private boolean minSizeInitialized;
	private int minWidth, minHeight;

	private boolean parentOrientationVertical;
	/**
	 * 0 until onParentFreeSpaceChanged runs, so onSizeChanged reports a ratio of 0 before that.
	 */
	private float freeSpaceInverted;

	/**
	 * Both are set only for a ListView, whose dividers lie between rows, so dividerWidth stays 0.
	 */
	private int dividerHeight, dividerWidth;

	private boolean protectInitialTouchCoordinates;
	private boolean dragging;

	/**
	 * -1 means no single-pointer touch is being tracked, so setDragging(false) replays nothing.
	 */
	private int initialTouchId = -1;
	private float initialTouchX, initialTouchY;

}
