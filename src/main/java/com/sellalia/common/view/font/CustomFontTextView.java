/*
 * TextImageView subclass that applies the typeface named by its CustomFont font attribute through
 * TypefaceHelper. It does this except in edit mode or when built without attributes.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.sellalia.common.view.TextImageView;

public class CustomFontTextView extends TextImageView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {

        // A null typeface from the helper leaves the current one unchanged.
        if (isInEditMode() || attributeSet == null)
            return;

        Typeface typeface = TypefaceHelper.parseFromAttributes(attributeSet);
        if (typeface != null)
            setTypeface(typeface);
    }
}
