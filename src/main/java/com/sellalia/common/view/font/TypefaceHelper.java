/*
 * Turns string resource ids into typefaces loaded from the app's fonts asset folder and caches
 * them per id. Views pass it the font id read from their XML attributes. When custom fonts are
 * disabled by the app feature flag, every lookup returns null, so callers keep their default
 * typeface.
 */
package com.sellalia.common.view.font;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.Utils;

public class TypefaceHelper {

    private static BaseApplication appCtx;
    private static SparseArray<Typeface> fontCache;

    /**
     * Synchronized because the context and cache are lazily created static state shared by all
     * callers.
     */
    public static synchronized @Nullable Typeface get(@StringRes int resId) {

        if (!AppFeatures.instance.customFontsEnabled)
            return null;

        if (appCtx == null)
            appCtx = BaseApplication.getInstance();

        if (fontCache == null)
            fontCache = new SparseArray<>();

        // A null stored for a missing asset reads back the same as an absent entry, so that asset
        // is checked again on the next call.
        Typeface dst = fontCache.get(resId);

        if (dst == null) {
            String fontPath = appCtx.getString(resId);

            // Get resource is made so that the default font is returned when there is a problem
            // with the supplied resource file
            if (Utils.assetExists("fonts", fontPath)) {
                // The string resource holds a file name relative to the fonts folder in assets.
                dst = Typeface.createFromAsset(appCtx.getAssets(), "fonts/" + fontPath);
            }

            fontCache.put(resId, dst);
        }
        return dst;
    }

    /**
     * Reads the font attribute through the application context and recycles the TypedArray before
     * the lookup.
     */
    @Nullable
    /*package*/ static Typeface parseFromAttributes(AttributeSet attributeSet) {

        if (appCtx == null)
            appCtx = BaseApplication.getInstance();

        TypedArray a = appCtx.obtainStyledAttributes(attributeSet,
                R.styleable.CustomFont);
        // R.string.empty marks an absent font attribute; only other ids are looked up.
        int font = a.getResourceId(R.styleable.CustomFont_font,
                R.string.empty);
        a.recycle();
        return font != R.string.empty ? get(font) : null;
    }
}
