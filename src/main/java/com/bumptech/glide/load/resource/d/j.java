/*
 * Reads a stream source fully into a byte array, wraps it in a ByteBuffer and passes it to the
 * wrapped decoder b with the same width, height and options, so stream input reuses the
 * buffer-based decoding path.
 */
package com.bumptech.glide.load.resource.d;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.e;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.engine.q;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class j implements f {
    private final List<ImageHeaderParser> a;
    private final f<ByteBuffer, c> b;
    private final com.bumptech.glide.load.engine.a.b c;

    public j(List<ImageHeaderParser> parsers, f<ByteBuffer, c> wrapped, com.bumptech.glide.load.engine.a.b pool) {
        this.a = parsers;
        this.b = wrapped;
        this.c = pool;
    }

    @Override
    public final boolean a(Object source, e options) throws IOException {
        InputStream is = (InputStream) source;
        // Returns true only when the i.b option is false and the type lookup over parsers a with
        // pool c gives GIF; any other type, or the option set to true, declines the source.
        return !options.a(i.b).booleanValue() && b_2.a(this.a, is, c) == ImageHeaderParser.ImageType.GIF;
    }

    @Override
    public final q<c> a(Object source, int width, int height, e options) throws IOException {
        byte[] data = a((InputStream) source);
        // A read failure gives null here, so the caller gets no resource instead of an exception.
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return this.b.a(byteBuffer, width, height, options);
    }

    /**
     * Reads the whole stream into a byte array, or returns null if reading fails.
     */
    private static byte[] a(InputStream is) {
        // 16384 is both the starting capacity and the chunk size; a read may return fewer bytes,
        // and only that count is written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);

        try {
            byte[] temp = new byte[16384];
            int read;
            while ((read = is.read(temp)) != -1) {
                buffer.write(temp, 0, read);
            }
            buffer.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }

        return buffer.toByteArray();
    }
}
