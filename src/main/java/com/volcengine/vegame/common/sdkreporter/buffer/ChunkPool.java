package com.volcengine.vegame.common.sdkreporter.buffer;

import com.volcengine.vegame.common.sdkreporter.pool.ObjectPool;

/**
 * Pool of chunks of one size, keeping at most max of them.
 */
public final class ChunkPool extends ObjectPool<Chunk> {
    private final int chunkSize;

    public ChunkPool(int max, int chunkSize) {
        super(0, max);
        this.chunkSize = chunkSize;
    }

    @Override
    public Chunk create() {
        return new Chunk(chunkSize);
    }
}
