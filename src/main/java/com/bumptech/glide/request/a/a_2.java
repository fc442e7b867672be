package com.bumptech.glide.request.a;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.b_2;

/**
 * A base {@link h} that keeps the associated request and ignores the other callbacks.
 *
 * @param <Z> The type of resource that will be received by the {@link h}.
 */
public abstract class a_2<Z> implements h<Z> {
    /**
     * Stays null until a(b_2) is called, and a(null) resets it.
     */
    private b_2 a;

    /**
     * Holds only one request, so each call replaces the one stored before.
     */
    @Override
    public void a(@Nullable b_2 request) {
        this.a = request;
    }

    @Nullable
    @Override
    public b_2 d() {
        return a;
    }

    @Override
    public void a() {
        // Do nothing.
    }

    @Override
    public void b() {
        // Do nothing.
    }

    /**
     * This one is final, so subclasses can override a() and b() but cannot react to c().
     */
    @Override
    public final void c() {
        // Do nothing.
    }

    @Override
    public void a(@Nullable Drawable placeholder) {
        // Do nothing.
    }

    @Override
    public void b(@Nullable Drawable drawable) {
        // Do nothing.
    }

    @Override
    public void c(@Nullable Drawable placeholder) {
        // Do nothing.
    }
}
