/*
 * Radio group whose setBackgroundResource loads the drawable through DrawableLoader, so a resource
 * id of zero clears the background rather than being looked up.
 */
package com.sellalia.common.util.fixes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class FixedRadioGroup extends RadioGroup {

	public FixedRadioGroup(Context context) {
		super(context);
	}

	public FixedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundDrawable(DrawableLoader.loadDrawable(getContext(), resid));
	}
}
