/*
 * Takes the ByteBuffer returned by the input's b(), turns it into bytes with g.a_2.a, and wraps
 * the result in a new resource.a.b.
 */
package com.bumptech.glide.load.resource.e;

import com.bumptech.glide.load.engine.q;

import java.nio.ByteBuffer;

/**
 * A {@link d} that converts {@link com.bumptech.glide.load.resource.d.c}s into byte arrays.
 */
public final class c implements d<com.bumptech.glide.load.resource.d.c, byte[]> {
    @Override
    public final q<byte[]> a(q<com.bumptech.glide.load.resource.d.c> input) {
        com.bumptech.glide.load.resource.d.c gifData = input.b();
        ByteBuffer byteBuffer = gifData.b();
        return new com.bumptech.glide.load.resource.a.b(com.bumptech.glide.g.a_2.a(byteBuffer));
    }
}
