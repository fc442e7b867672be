package com.sellalia.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.ImagePagerAdapter;

/**
 * ViewPager that takes every touch itself and decides per gesture whether the pager or the current
 * page receives it. Once decided, the rest of the gesture goes to that recipient until ACTION_UP
 * or ACTION_CANCEL.
 */
public class TouchEventViewPager extends ViewPager {
	private static final int MIN_DRAG_BEFORE_START_GESTURE_DP = 12;

	private static final int TOUCH_RECIPIENT_NONE = 0;
	private static final int TOUCH_RECIPIENT_PAGER = 1;
	private static final int TOUCH_RECIPIENT_CHILD = 2;

	protected ImagePagerAdapter imagePagerAdapter;
	private MotionEvent dragStartEvent;
	private int touchEventRecipient;
	private boolean clickPossible;
	private boolean pageLeftEnabled = true;
	private boolean pageRightEnabled = true;
	private boolean childDragEnabled;
	private boolean immediatelyPassTouchToChild;
	private boolean immediatePassTouchToChildStarted;
	private int minDragBeforeStartGesture;

	public TouchEventViewPager(Context aContext) {
		super(aContext);
		init(aContext);
	}

	public TouchEventViewPager(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		init(aContext);
	}

	private void init(Context aContext) {
		float ratio = getResources().getDisplayMetrics().density;
		// For example, 12 dp at density 3.0 gives 36 px of movement before a drag is classified.
		minDragBeforeStartGesture = (int) (MIN_DRAG_BEFORE_START_GESTURE_DP * ratio);
	}

	public void setPagingEnabled(boolean aPageLeftEnabled, boolean aPageRightEnabled) {
		pageLeftEnabled = aPageLeftEnabled;
		pageRightEnabled = aPageRightEnabled;
	}

	public void setChildDragEnabled(boolean aChildDragEnabled) {
		childDragEnabled = aChildDragEnabled;
	}

	public boolean isChildDragEnabled() {
		return childDragEnabled;
	}

	/**
	 * With this option set to true, all touch events will be passed to the current child immediately after touch down.
	 */
	public void immediatelyPassTouchEventsToChild(boolean aEnabled) {
		immediatelyPassTouchToChild = aEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent aEvent) {
		// Intercepts everything so routing happens in onTouchEvent. Children only see events
		// forwarded from there.
		return true;
	}

	private boolean dispatchTouchEvent(MotionEvent aEvent, int aTouchEventRecipient) {
		boolean result = false;
		if (aTouchEventRecipient == TOUCH_RECIPIENT_PAGER) {
			try {
				// An exception from ViewPager's own handling is logged and the event is reported
				// as unhandled.
				result = super.onTouchEvent(aEvent);
			} catch (Exception e) {
				Logger.warn(getClass(), "Unable to call pager.onTouchEvent()");
			}

		} else if (aTouchEventRecipient == TOUCH_RECIPIENT_CHILD) {
			View currentView = getCurrentPage();
			if (currentView != null) {
				result = currentView.dispatchTouchEvent(aEvent);
			}
		}
		return result;
	}

	@Nullable
	public View getCurrentPage() {
		return getPage(getCurrentItem());
	}

	@Nullable
	public View getPage(int position) {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			// A view is found only if the adapter's getItemPosition returns the page index for
			// that view.
			if (getAdapter().getItemPosition(view) == position) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Replays the stored touch-down to the preferred recipient first, then to the other one if
	 * refused. Whichever accepts becomes the gesture's recipient and also receives aEvent. The
	 * stored start event is always cleared afterwards.
	 */
	private boolean setRecipient(MotionEvent aEvent, boolean aPagerOrChild) {
		int preferredRecipient = TOUCH_RECIPIENT_PAGER;
		int alternativeRecipient = TOUCH_RECIPIENT_CHILD;
		if (aPagerOrChild == false) {
			preferredRecipient = TOUCH_RECIPIENT_CHILD;
			alternativeRecipient = TOUCH_RECIPIENT_PAGER;
		}

		/*
		 * If the touch event should have gone to the child for 'immediately pass touch events to child', make sure  that always happens.
		 */
		if (dragStartEvent == null || (immediatelyPassTouchToChild && preferredRecipient == TOUCH_RECIPIENT_CHILD)) {
			// aEvent itself becomes the start event here, so it is dispatched once, not twice.
			dragStartEvent = aEvent;
			aEvent = null;
		}
		boolean result = dispatchTouchEvent(dragStartEvent, preferredRecipient);
		if (result) {
			touchEventRecipient = preferredRecipient;
			if (aEvent != null) {
				result = dispatchTouchEvent(aEvent, touchEventRecipient);
			}
		} else {
			result = dispatchTouchEvent(dragStartEvent, alternativeRecipient);
			if (result) {
				touchEventRecipient = alternativeRecipient;
				if (aEvent != null) {
					result = dispatchTouchEvent(aEvent, touchEventRecipient);
				}
			}
		}
		dragStartEvent = null;
		return result;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent aEvent) {
		boolean result = true;
		// Masked so pointer actions compare correctly against the constants below.
		int action = (aEvent.getAction() & MotionEvent.ACTION_MASK);
		if (touchEventRecipient == TOUCH_RECIPIENT_NONE) {
			if (dragStartEvent != null) {
				if (action == MotionEvent.ACTION_CANCEL) {
					dragStartEvent = null;
				} else if (aEvent.getPointerCount() > 1) {
					// A second finger hands the gesture to the child first.
					result = setRecipient(aEvent, false);
				} else if (action == MotionEvent.ACTION_UP) {
					result = false;
					// Only an up with no classified drag before it counts as a click.
					if (clickPossible) {
						View currentView = getCurrentPage();
						if (currentView != null) {
							currentView.performClick();
						}
						result = true;
					}
					dragStartEvent = null;
				} else if (aEvent.getX() - dragStartEvent.getX() >= minDragBeforeStartGesture) {
					// The gesture is a horizontal drag towards right, child or pager recipient is requested.
					clickPossible = false;
					// When paging left is blocked, a rightward drag goes to the child if child
					// dragging is on and is refused if not. Otherwise the pager is tried first.
					if (pageLeftEnabled == false) {
						result = childDragEnabled ? setRecipient(aEvent, false) : false;
					} else {
						result = setRecipient(aEvent, true);
					}
				} else if (dragStartEvent.getX() - aEvent.getX() >= minDragBeforeStartGesture) {
					// The gesture is a horizontal drag towards left, child or pager recipient is requested.
					clickPossible = false;

					// Mirrors the rightward case, using paging right.
					if (pageRightEnabled == false) {
						result = childDragEnabled ? setRecipient(aEvent, false) : false;
					} else {
						result = setRecipient(aEvent, true);
					}
				} else if (Math.abs(aEvent.getY() - dragStartEvent.getY()) >= minDragBeforeStartGesture) {
					// The gesture is a vertical drag, child recipient is requested.
					clickPossible = false;
					// With child drag disabled, vertical moves are consumed but no recipient is
					// set, so later moves are classified again.
					result = childDragEnabled ? setRecipient(aEvent, false) : true;

				}

			} else if (action == MotionEvent.ACTION_DOWN && aEvent.getPointerCount() == 1) {
				// Copied because the framework reuses the incoming event after this call returns.
				dragStartEvent = MotionEvent.obtain(aEvent);
				result = true;
				clickPossible = true;
				if (immediatelyPassTouchToChild) {
					/*
					 * A flag is set for immediately passing touch events to the child. No recipient is decided yet
					 * and no click is possible; the touch-down is passed to the child below.
					 */
					immediatePassTouchToChildStarted = true;
					clickPossible = false;
				}
			} else {
				result = false;
			}
			if (immediatePassTouchToChildStarted) {
				if (touchEventRecipient == TOUCH_RECIPIENT_NONE) {
					/*
					 * Immediately pass the current touch event to the child, if it is not handled assume the touch
					 * event should've gone to the pager instead.
					 */
					if (dispatchTouchEvent(aEvent, TOUCH_RECIPIENT_CHILD) == false) {
						// The child refused the event, so the pager takes the gesture, starting
						// from the stored touch-down.
						setRecipient(aEvent, true);
						immediatePassTouchToChildStarted = false;
					} else if (action == MotionEvent.ACTION_UP) {
						/*
						 * The current view handled the event, so don't do anything with the pager
						 */
						immediatePassTouchToChildStarted = false;
					}
				} else if (touchEventRecipient == TOUCH_RECIPIENT_CHILD) {
					/*
					 * A recipient is decided already, do nothing
					 */
					immediatePassTouchToChildStarted = false;
				} else {
					/*
					 * A new recipient is decided, the current child should receive a ACTION_CANCEL
					 */
					MotionEvent childEvent = MotionEvent.obtain(aEvent.getDownTime(), aEvent.getEventTime(), MotionEvent.ACTION_CANCEL, aEvent.getX(), aEvent.getY(), aEvent.getMetaState());
					childEvent.setAction(MotionEvent.ACTION_CANCEL);
					// The pager took over, so the child gets a cancel that ends the events it
					// already received.
					dispatchTouchEvent(childEvent, TOUCH_RECIPIENT_CHILD);
					// Recycled because it was obtained here.
					childEvent.recycle();
					immediatePassTouchToChildStarted = false;
				}
			}
		} else {
			result = dispatchTouchEvent(aEvent, touchEventRecipient);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Reset so the next touch-down starts a new classification.
				touchEventRecipient = TOUCH_RECIPIENT_NONE;
			}
		}
		return result;
	}

	@Override
	public void setAdapter(PagerAdapter pagerAdapter) {
		super.setAdapter(pagerAdapter);
		// imagePagerAdapter is null for any other adapter type.
		if (pagerAdapter instanceof ImagePagerAdapter) {
			imagePagerAdapter = (ImagePagerAdapter) pagerAdapter;
		} else {
			imagePagerAdapter = null;
		}
	}
}
