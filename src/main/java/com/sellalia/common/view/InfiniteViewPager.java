/*
 * A ViewPager that accepts only an InfinitePagerAdapter and hides the end copy at pager position 0
 * from callers: getCurrentItem subtracts one and setCurrentItem adds one. On first layout it moves
 * to position 1, the first real page, and setCurrentItemInternal lets the adapter jump to raw
 * positions.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(InfinitePagerAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// setCurrentItemInternal ignores jumps until this flag is set, so the first layout enables
		// them and lands on the first real page.
		if (!layoutPerformed) {
			layoutPerformed = true;
			setCurrentItemInternal(1, false);
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public final void setAdapter(PagerAdapter adapter) {
		if (!(adapter instanceof InfinitePagerAdapter)) {
			throw new IllegalArgumentException("InfiniteViewPager only accepts adapters which "
					+ "extend InfinitePagerAdapter");
		}

		setAdapter((InfinitePagerAdapter) adapter);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		layoutPerformed = true;

		// pos is the real page count; asking for the first or last page picks whichever copy is
		// nearer the current item. Example with 6 pages, current 1: asking for 5 goes to pager 0,
		// one step back, instead of pager 6.
		int pos = getAdapter().getCount() - 2;

		if (item == 0 || item == pos - 1) {
			final int curItem = getCurrentItem();

			if (curItem < pos / 2) {
				item = (item == 0 ? item + 1 : 0);

			} else {
				item = (item == 0 ? item + pos + 1 : item + 1);
			}

		} else {
			item++;
		}

		super.setCurrentItem(item, smoothScroll);
	}

	void setCurrentItemInternal(int item, boolean smoothScroll) {
		if (layoutPerformed) {
			super.setCurrentItem(item, smoothScroll);
		}
	}

	@Override
	public int getCurrentItem() {
		return super.getCurrentItem() - 1;
	}

	private boolean layoutPerformed;

}
