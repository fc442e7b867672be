package com.bumptech.glide.request.a;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.b_2;

/**
 * Receives a resource of type R through a(R), gets drawable callbacks, and holds one request
 * through a(b_2) and d().
 */
public interface h<R> extends com.bumptech.glide.c.i
{
    void a(@Nullable Drawable placeholder);

    void a(g cb);

    /**
     * Associates the given {@link b_2} with this target.
     *
     * @param request The request to use.
     */
    void a(@Nullable b_2 request);

    void a(R resource);

    void b(@Nullable Drawable drawable);

    void b(g cb);

    void c(@Nullable Drawable placeholder);

    /**
     * Returns the {@link b_2} currently associated with this target.
     */
    @Nullable
    b_2 d();
}
