/*
 * Edit text that applies the typeface from its CustomFont font attribute, as CustomFontButton
 * does. It also restores that typeface after every input type change.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(@NonNull Context context) {
        super(context);
    }

    public CustomFontEditText(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontEditText(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Editor previews and views built without attributes keep the default typeface.
     */
    private void init(AttributeSet attributeSet) {

        if (isInEditMode() || attributeSet == null)
            return;

        Typeface typeface = TypefaceHelper.parseFromAttributes(attributeSet);
        if (typeface != null)
            setTypeface(typeface);
    }

    // Keep the current typeface when the input type changes
    @Override
    public void setInputType(int type) {
        // The typeface is captured before super.setInputType, which may switch to another
        // typeface, for example for password types, and is set back afterwards.
        Typeface typeface = getTypeface();
        super.setInputType(type);
        setTypeface(typeface);
    }
}
