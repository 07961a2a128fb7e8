package com.volcengine.vegame.common.sdkreporter.buffer;

import com.volcengine.vegame.common.sdkreporter.pool.Resettable;

import java.util.Arrays;

/**
 * A fixed-size block of bytes, one of the pieces a ChunkedBuffer is made of.
 */
public final class Chunk implements Resettable {
    public final byte[] data;

    public Chunk(int size) {
        data = new byte[size];
    }

    @Override
    public void reset() {
        Arrays.fill(data, (byte) 0);
    }
}
