// Stand-in for the devsmart HorizontalListView in the customised, obfuscated build the app was
// made with (no registry serves it): an AdapterView that lays its adapter's views out side by
// side, scrolls them horizontally (drag and fling), reports taps to its OnItemClickListener and
// the first visible position to its a_2 listener. Only the members the app calls.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Keeps the scroll state in firstPosition and firstLeft, and layoutChildren applies every change
 * to it: after a data change or with no children it recycles them all and rebuilds from
 * firstPosition; otherwise it offsets the existing children, then fills and drops views at both
 * edges and shifts the row so that neither end of the list leaves a gap. While a layout is
 * pending, moveBy adds the scroll to pendingScroll and onLayout applies it later. Flings and the b
 * runnable both scroll through moveBy. Views taken off the row are kept by view type and handed
 * back to the adapter as convertView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Told the first visible adapter position whenever laying out or scrolling changes it.
	 */
	public interface a_2 {
		void g(int position);
	}

	/**
	 * Scrolls the list until the position given to a(int) is fully shown.
	 */
	public final class b implements Runnable {

		private int target = -1;

		public void a(int position) {
			target = position;
			removeCallbacks(this);
			post(this);
		}

		@Override
		public void run() {
			if (adapter == null || target < 0 || adapter.getCount() == 0) return;
			final int position = Math.min(target, adapter.getCount() - 1);
			final int left = getPaddingLeft();
			final int right = getWidth() - getPaddingRight();
			if (right <= left || getChildCount() == 0) {
				// Not laid out: start the next layout at the position.
				target = -1;
				setSelection(position);
				return;
			}
			final int last = firstPosition + getChildCount() - 1;
			if (position < firstPosition || position > last) {
				// A page at a time until the position is among the children.
				moveBy(position < firstPosition ? left - right : right - left);
				post(this);
				return;
			}
			target = -1;
			final View child = getChildAt(position - firstPosition);
			int dx = 0;
			if (child.getLeft() < left) dx = child.getLeft() - left;
			else if (child.getRight() > right) dx = Math.min(child.getRight() - right, child.getLeft() - left);
			if (dx != 0) {
				stopFling();
				scroller.startScroll(0, 0, dx, 0);
				flingLastX = 0;
				postOnAnimation(flingStep);
			}
		}
	}

	public b e;

	private ListAdapter adapter;
	private a_2 scrolledListener;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			firstPosition = 0;
			firstLeft = 0;
			onChanged();
		}
	};
	/** Views taken off the list, by view type, for the adapter to rebind. */
	private final SparseArray<ArrayList<View>> recycled = new SparseArray<>();
	private final IdentityHashMap<View, Integer> viewTypes = new IdentityHashMap<>();
	/** Adapter position of the first child. */
	private int firstPosition;
	/** Left edge of the first child, relative to the left padding. */
	private int firstLeft;
	private int pendingScroll;
	private boolean dataChanged = true;
	private int reportedPosition = -1;

	private final Scroller scroller;
	private int flingLastX;
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (!scroller.computeScrollOffset()) return;
			final int x = scroller.getCurrX();
			final int dx = x - flingLastX;
			flingLastX = x;
			if (moveBy(dx) && dx != 0) {
				scroller.forceFinished(true);
			} else {
				postOnAnimation(this);
			}
		}
	};

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnScrolledListener(a_2 listener) {
		scrolledListener = listener;
		reportedPosition = -1;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		recycled.clear();
		stopFling();
		firstPosition = 0;
		firstLeft = 0;
		pendingScroll = 0;
		reportedPosition = -1;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the position is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		stopFling();
		firstPosition = Math.max(0, position);
		firstLeft = 0;
		pendingScroll = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without a fixed height, the list is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			final View first;
			if (getChildCount() > 0) {
				first = getChildAt(0);
			} else {
				first = obtainView(firstPosition < adapter.getCount() ? firstPosition : 0);
				first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				if (first.getParent() == null) recycle(first);
			}
			final int height = resolveSize(first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) dataChanged = true;
		final int dx = pendingScroll;
		pendingScroll = 0;
		layoutChildren(dx);
	}

	/**
	 * Scrolls the children by dx pixels (positive shows later items). Returns true when an end of
	 * the list stopped the move.
	 */
	private boolean moveBy(int dx) {
		if (getWidth() == 0 || dataChanged || isLayoutRequested()) {
			pendingScroll += dx;
			requestLayout();
			return false;
		}
		final boolean stopped = layoutChildren(dx);
		invalidate();
		return stopped;
	}

	private boolean layoutChildren(int dx) {
		final int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			recycleAll();
			dataChanged = false;
			firstPosition = 0;
			firstLeft = 0;
			return true;
		}
		final int left = getPaddingLeft();
		final int right = getWidth() - getPaddingRight();
		if (dataChanged || getChildCount() == 0) {
			recycleAll();
			dataChanged = false;
			if (firstPosition >= count) {
				firstPosition = count - 1;
				firstLeft = 0;
			}
			final View child = obtainView(firstPosition);
			addChild(child, 0, left + firstLeft - dx);
		} else {
			offsetChildren(-dx);
		}

		fillRight(right, count);
		dropLeft(left);
		fillLeft(left);
		dropRight(right);

		boolean stopped = false;
		// The last item does not leave a gap at the right edge...
		final View last = getChildAt(getChildCount() - 1);
		if (firstPosition + getChildCount() == count && last.getRight() < right) {
			offsetChildren(right - last.getRight());
			fillLeft(left);
			stopped = true;
		}
		// ...and the first item never leaves one at the left edge.
		final View first = getChildAt(0);
		if (firstPosition == 0 && first.getLeft() > left) {
			offsetChildren(left - first.getLeft());
			fillRight(right, count);
			dropRight(right);
			stopped = true;
		}
		firstLeft = getChildAt(0).getLeft() - left;

		if (scrolledListener != null && reportedPosition != firstPosition) {
			reportedPosition = firstPosition;
			scrolledListener.g(firstPosition);
		}
		return stopped;
	}

	private void fillRight(int right, int count) {
		View last = getChildAt(getChildCount() - 1);
		while (last.getRight() < right && firstPosition + getChildCount() < count) {
			final View child = obtainView(firstPosition + getChildCount());
			addChild(child, getChildCount(), last.getRight());
			last = child;
		}
	}

	private void fillLeft(int left) {
		View first = getChildAt(0);
		while (first.getLeft() > left && firstPosition > 0) {
			final View child = obtainView(firstPosition - 1);
			addChild(child, 0, first.getLeft() - measureChild(child));
			firstPosition--;
			first = child;
		}
	}

	private void dropLeft(int left) {
		while (getChildCount() > 1 && getChildAt(0).getRight() <= left) {
			recycle(getChildAt(0));
			firstPosition++;
		}
	}

	private void dropRight(int right) {
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= right) {
			recycle(getChildAt(getChildCount() - 1));
		}
	}

	private void offsetChildren(int dx) {
		if (dx == 0) return;
		for (int i = 0, n = getChildCount(); i < n; i++) getChildAt(i).offsetLeftAndRight(dx);
	}

	private View obtainView(int position) {
		final int type = adapter.getItemViewType(position);
		View convertView = null;
		final ArrayList<View> bin = type >= 0 ? recycled.get(type) : null;
		if (bin != null && !bin.isEmpty()) convertView = bin.remove(bin.size() - 1);
		final View view = adapter.getView(position, convertView, this);
		viewTypes.put(view, type);
		return view;
	}

	/**
	 * Adds the child at index with its left edge at x.
	 */
	private void addChild(View child, int index, int x) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, params, true);
		final int width = measureChild(child);
		final int top = getPaddingTop();
		child.layout(x, top, x + width, top + child.getMeasuredHeight());
	}

	/**
	 * Measures the child against the list's height and returns its width.
	 */
	private int measureChild(View child) {
		final ViewGroup.LayoutParams params = child.getLayoutParams();
		final int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		final int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		final int widthSpec;
		final int heightSpec;
		if (params != null && params.width >= 0) widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		else if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT) widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		else widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (params != null && params.height >= 0) heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		else if (params == null || params.height == ViewGroup.LayoutParams.MATCH_PARENT) heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		else heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
		return child.getMeasuredWidth();
	}

	private void recycle(View child) {
		if (child.getParent() == this) removeViewInLayout(child);
		final Integer type = viewTypes.remove(child);
		if (type != null && type >= 0) {
			ArrayList<View> bin = recycled.get(type);
			if (bin == null) {
				bin = new ArrayList<>();
				recycled.put(type, bin);
			}
			bin.add(child);
		}
	}

	private void recycleAll() {
		while (getChildCount() > 0) recycle(getChildAt(getChildCount() - 1));
	}

	private void stopFling() {
		removeCallbacks(flingStep);
		scroller.forceFinished(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			velocityTracker.clear();
			downX = lastX = event.getX();
			// A touch on a moving list catches it and starts a drag.
			dragging = !scroller.isFinished();
			stopFling();
		}
		velocityTracker.addMovement(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) checkDragStart(event.getX());
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				checkDragStart(x);
				if (dragging) {
					moveBy((int) (lastX - x));
					lastX = x;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					final int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
						flingLastX = 0;
						postOnAnimation(flingStep);
					}
				} else {
					tapAt(x, event.getY());
				}
				dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
			default:
				break;
		}
		return true;
	}

	private void checkDragStart(float x) {
		if (!dragging && Math.abs(x - downX) > touchSlop) {
			dragging = true;
			lastX = x;
			final ViewParent parent = getParent();
			if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void tapAt(float x, float y) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				final int position = firstPosition + i;
				if (adapter != null && adapter.isEnabled(position)) {
					performItemClick(child, position, adapter.getItemId(position));
				}
				return;
			}
		}
	}
}
