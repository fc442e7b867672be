package com.sellalia.common.util.fixes;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.util.AttributeSet;

/*
 * When the text is a SpannableString, it is replaced with its plain text before the state is saved;
 * if the text is still spannable afterwards, no state is saved.
 */
public class FixedTextView extends AppCompatTextView {

	public FixedTextView(@NonNull Context context) {
		super(context);
	}

	public FixedTextView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedTextView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Nullable
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable parcelable = null;
		CharSequence text = getText();
		if (text instanceof SpannableString) {
			boolean selectable = isTextSelectable();
			// Selection is switched off while the plain copy is set, and is restored afterwards if
			// it was on. The shown text remains plain after saving.
			setTextIsSelectable(false);
			setText(text.toString(), BufferType.NORMAL);
			// If the text is still a SpannableString after setText, null is returned and no state
			// is saved.
			if (!(getText() instanceof SpannableString)) {
				parcelable = super.onSaveInstanceState();
			}
			if (selectable) {
				setTextIsSelectable(true);
			}
		} else {
			parcelable = super.onSaveInstanceState();
		}
		return parcelable;
	}
}
