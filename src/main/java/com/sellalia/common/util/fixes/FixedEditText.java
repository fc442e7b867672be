/*
 * AppCompat edit text whose save hook returns null, so the view adds no state of its own to a
 * saved instance state.
 */
package com.sellalia.common.util.fixes;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that does not save its own view state.
 */
public class FixedEditText extends AppCompatEditText {

	public FixedEditText(@NonNull Context context) {
		super(context);
	}

	public FixedEditText(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedEditText(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Nullable
	@Override
	public Parcelable onSaveInstanceState() {
		// The superclass call is still needed: the framework throws if an override of this method
		// does not call it.
		super.onSaveInstanceState();
		// the saved state is discarded
		return null;
	}
}
