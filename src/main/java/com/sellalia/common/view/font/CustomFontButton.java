/*
 * Button that applies the typeface named by its CustomFont font attribute through TypefaceHelper.
 * It skips this in layout edit mode or when it has no attributes.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CustomFontButton extends AppCompatButton {

    /**
     * A button built in code has no attribute set, so it keeps the default typeface.
     */
    public CustomFontButton(@NonNull Context context) {
        super(context);
    }

    public CustomFontButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontButton(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {

        // A null result from TypefaceHelper also leaves the default typeface in place.
        if (isInEditMode() || attributeSet == null)
            return;

        Typeface typeface = TypefaceHelper.parseFromAttributes(attributeSet);
        if (typeface != null)
            setTypeface(typeface);
    }
}
