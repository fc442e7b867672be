package com.bumptech.glide.load.resource.e;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.q;

import java.io.ByteArrayOutputStream;

/**
 * A {@link d} that converts {@link Bitmap}s into byte arrays using {@link
 * Bitmap#compress(android.graphics.Bitmap.CompressFormat, int, java.io.OutputStream)}.
 */
public final class a_2 implements d<Bitmap, byte[]> {
    private final Bitmap.CompressFormat a;
    private final int b;

    /**
     * Uses {@link android.graphics.Bitmap.CompressFormat#JPEG} and 100 as the quality.
     */
    public a_2() {
        this(Bitmap.CompressFormat.JPEG);
    }

    /**
     * Uses the given format and a quality of 100.
     */
    private a_2(Bitmap.CompressFormat format) {
        this.a = format;
        this.b = 100;
    }

    @Override
    public final q<byte[]> a(q<Bitmap> input) {
        Bitmap bitmap = input.b();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality b is always 100, and the whole encoded image is held in a single array.
        bitmap.compress(a, b, os);
        // d() is called on the input only after compress has finished reading its bitmap.
        input.d();
        return new com.bumptech.glide.load.resource.a.b(os.toByteArray());
    }
}
