/*
 * A PagerAdapter that wraps count real pages with an extra page at each end, so the pager holds
 * count + 2 positions: position 0 shows the last real page and position count + 1 the first.
 * Subclasses build views with zero-based real positions, and infiniteGetPosition maps pager
 * positions to them. Each end copy reuses the view of its real page and is handed out wrapped in a
 * WeakReference, so ViewPager sees a different object at each of the two positions. When a copy
 * becomes primary, setPrimaryItem posts a jump without animation to the real page.
 */
package com.sellalia.common.view;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class InfinitePagerAdapter extends PagerAdapter {

	private final int count;
	private final InfiniteViewPager pager;
	private final Handler handler;

	private int primaryPos = -1;

	private WeakReference<View> firstView;
	private WeakReference<View> lastView;

	private Runnable pendingHandlerCall;

	public InfinitePagerAdapter(InfiniteViewPager pager, int count) {
		this.pager = pager;
		this.count = count;

		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public final void destroyItem(@NonNull ViewGroup container, int position, Object object) {
		// Keeps a view that another position still shares: a real end page stays while the primary
		// position is near its copy, and a copy stays while the primary is near its real page.
		// Example with count 5: position 1 stays while primaryPos is 5 or 6.
		if ((position != 1 || primaryPos < count) && (position != 0 || primaryPos < count - 1)
				&& (position != count + 1 || primaryPos > 2)
				&& (position != count || primaryPos > 1)) {

			// For a copy the object is a WeakReference, so the shared view is taken from the
			// stored reference.
			container.removeView(position == 0 ? firstView.get()
					: position == count + 1 ? lastView.get() : (View) object);
		}
	}

	@Override
	public final int getCount() {
		return count + 2;
	}

	@Override
	public final int getItemPosition(Object object) {
		final int itemPos = infiniteGetItemPosition(object);
		// Shifts a real index by one pager position; negative codes such as POSITION_NONE pass
		// through unchanged.
		return itemPos >= 0 ? itemPos + 1 : itemPos;
	}

	public int infiniteGetItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	protected int infiniteGetPosition(int position) {
		// Example with count 5: pager 0 maps to 4, pager 6 to 0 and pager 3 to 2.
		if (position <= 0) {
			position += count;

		} else if (position > count) {
			position -= count;
		}

		return position - 1;
	}

	@Override
	public final boolean isViewFromObject(View view, @NonNull Object object) {
		// A copy's object is the WeakReference itself, so it matches the view the reference points
		// to.
		return view == object || ((object == firstView || object == lastView)
				&& view == ((WeakReference<View>) object).get());
	}

	@Override
	@Nullable
	public final CharSequence getPageTitle(int position) {
		return infiniteGetPageTitle(infiniteGetPosition(position));
	}

	@Nullable
	public CharSequence infiniteGetPageTitle(int position) {
		return super.getPageTitle(position + 1);
	}

	@Override
	public final float getPageWidth(int position) {
		return infiniteGetPageWidth(infiniteGetPosition(position));
	}

	public float infiniteGetPageWidth(int position) {
		return super.getPageWidth(position + 1);
	}

	@Override
	@Nullable
	public final Object instantiateItem(@NonNull ViewGroup container, int position) {
		final int pos = infiniteGetPosition(position);

		View view = null;
		Object object = null;

		// The first and last real views are shared with the copy at the other end, so an existing
		// one is reused rather than built twice.
		if (pos == 0) {
			if (lastView != null) {
				view = lastView.get();
				object = view;
			}

		} else if (pos == count - 1) {
			if (firstView != null) {
				view = firstView.get();
				object = view;
			}
		}

		if (object == null) {
			object = view = instantiateItem(pos, container);
			container.addView(view, 0);

			if (pos == 0) {
				lastView = new WeakReference<>(view);

			} else if (pos == count - 1) {
				firstView = new WeakReference<>(view);
			}

		} else {
			// A shared view is detached and re-added so it sits in the container only once.
			container.removeView(view);
			container.addView(view, 0);
		}

		// Only when the pager position is an end copy is the returned object swapped for the
		// WeakReference.
		if (pos != position - 1) {
			if (pos == 0) {
				object = lastView;

			} else if (pos == count - 1) {
				object = firstView;
			}
		}

		return object;
	}

	@Override
	public final void setPrimaryItem(ViewGroup container, final int position, Object object) {
		// Repeat calls for the same position do nothing; a new primary cancels any jump still
		// pending.
		if (primaryPos != position) {
			if (pendingHandlerCall != null) {
				handler.removeCallbacks(pendingHandlerCall);
			}

			final int pos, p1;

			primaryPos = position;
			pos = infiniteGetPosition(position);
			p1 = pos + 1;

			if (position != p1) {
				// the primary item is an edge copy: move to the matching real page on the
				//	next pass of the main loop
				final Runnable newCall = new Runnable() {
					@Override
					public void run() {
						pendingHandlerCall = null;
						pager.setCurrentItemInternal(p1, false);
					}
				};

				handler.post(newCall);
				pendingHandlerCall = newCall;

			} else {
				super.setPrimaryItem(container, p1, object);
			}
		}
	}

	/**
	 * Builds the view for a zero-based real position; the adapter adds it to the container itself.
	 */
	abstract public View instantiateItem(final int position, ViewGroup container);

}
