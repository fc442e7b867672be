package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.g.h;
import com.bumptech.glide.load.engine.q;
import com.bumptech.glide.load.resource.bitmap.o;

/**
 * A {@link d} that converts {@link Bitmap}s to {@link android.graphics.drawable.BitmapDrawable}s.
 */
public final class b implements d<Bitmap, BitmapDrawable> {
    private final Resources a;
    private final com.bumptech.glide.load.engine.a.e b;

    /**
     * @param resources  The resources.
     * @param bitmapPool The pool passed along with each bitmap.
     */
    public b(Resources resources, com.bumptech.glide.load.engine.a.e bitmapPool) {
        // Both arguments are checked here, so a null fails at construction instead of at the first
        // conversion.
        this.a = h.a(resources, "Argument must not be null");
        this.b = h.a(bitmapPool, "Argument must not be null");
    }

    @Override
    public final q<BitmapDrawable> a(q<Bitmap> input) {
        // Wraps the input's bitmap using resources a and pool b. Unlike a_2, this never calls d()
        // on the input.
        return o.a(a, b, input.b());
    }
}
