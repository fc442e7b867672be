/*
 * Measures the layout under two height specs to check that its maximum height caps a loose spec
 * but never raises or overrides a smaller exact one.
 */
package com.sellalia.common.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaxHeightFrameLayoutTest {

	@Test
	public void capsTheMeasuredHeight() {
		MaxHeightFrameLayout layout = new MaxHeightFrameLayout(RuntimeEnvironment.getApplication());
		layout.setMaxHeight(120);

		// Under AT_MOST 500 the layout is free to choose, and the 120 cap wins.
		layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
		assertEquals(120, layout.getMeasuredHeight());

		// An exact 80, which is below the cap, is kept: the cap only ever lowers a height.
		layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		assertEquals(80, layout.getMeasuredHeight());
	}
}
