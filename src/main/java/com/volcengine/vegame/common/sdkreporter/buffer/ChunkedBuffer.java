/*
 * Holds a byte sequence as power-of-two chunks of 1 to 512 bytes, borrowed from shared per-size
 * pools, instead of one contiguous array. setContent splits a length greedily into the largest
 * sizes that fit, so the chunks fill from largest to smallest. locateChunk, copyData and
 * toByteArray depend on that order: they walk the sizes from largest down to map a logical offset
 * to a chunk. reset hands every chunk back to its pool and empties the buffer. Because the class
 * is Resettable, an ObjectPool can hold it.
 */
package com.volcengine.vegame.common.sdkreporter.buffer;

import android.util.SparseArray;

import com.volcengine.vegame.common.sdkreporter.pool.Resettable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChunkedBuffer implements Resettable {
    /**
     * Filled in the static block with powers of two from 1 to 512, where index i holds 1 << i;
     * this index is the size index that locateChunk returns.
     */
    public static final int[] CHUNK_SIZES;
    public static final SparseArray<ChunkPool> POOLS;
    public static final ChunkHolder SHARED_HOLDER;

    static {
        CHUNK_SIZES = new int[10];
        POOLS = new SparseArray();
        SHARED_HOLDER = new ChunkHolder();
        for (int i = 0; i < ChunkedBuffer.CHUNK_SIZES.length; ++i) {
            final int n = 1 << i;
            ChunkedBuffer.CHUNK_SIZES[i] = n;
            // One pool per chunk size, keyed by that size; the two constructor arguments always
            // multiply to 10485760, so smaller sizes get a proportionally larger first argument.
            ChunkedBuffer.POOLS.put(n, new ChunkPool(10485760 / n, n));
        }
    }

    /**
     * One list per chunk size, keyed by the size and created in the constructor, so get with any
     * entry of CHUNK_SIZES does not return null.
     */
    public final SparseArray<List<Chunk>> chunkLists;
    /**
     * Logical byte count set by setContent; locateChunk and copyData reject offsets at or past it.
     */
    public int size;

    public ChunkedBuffer() {
        this.chunkLists = new SparseArray();

        for (int length = ChunkedBuffer.CHUNK_SIZES.length, i = 0; i < length; ++i) {
            this.chunkLists.put(ChunkedBuffer.CHUNK_SIZES[i], new ArrayList());
        }
    }

    /**
     * An offset outside 0..size-1 makes locateChunk return null, and the write is then silently
     * skipped.
     */
    public final void setByte(int offset, byte b) {
        final int[] locateChunk = this.locateChunk(offset);
        if (locateChunk == null) {
            return;
        }
        ((List<Chunk>) this.chunkLists.get(ChunkedBuffer.CHUNK_SIZES[locateChunk[0]])).get(locateChunk[1]).data[locateChunk[2]] = b;
    }

    public final void reset() {
        for (int length = ChunkedBuffer.CHUNK_SIZES.length, i = 0; i < length; ++i) {
            final int n = ChunkedBuffer.CHUNK_SIZES[i];
            final List<Chunk> list = this.chunkLists.get(n);
            // The list goes to the pool before it is cleared; clearing first would pass an empty
            // list, and the chunks would not be returned.
            ChunkedBuffer.POOLS.get(n).push(list);
            list.clear();
        }
        this.size = 0;
    }

    /**
     * A non-null content overrides the length argument. With null content, chunks are only
     * reserved for length bytes and keep whatever data the pool supplies. A length of 0 or less
     * stores nothing.
     */
    public final void setContent(int length, final byte[] content) {
        if (content != null) {
            length = content.length;
        }
        this.size = length;
        if (length <= 0) {
            return;
        }
        int offset = 0;
        // Example with 1000 bytes: the loop takes 512 (488 left), 256 (232 left), 128 (104 left),
        // 64 (40 left), 32 (8 left) and then 8, and 0 remaining ends the loop.
        while (true) {
            final int remaining = this.size - offset;
            if (remaining == 0) {
                return;
            }
            // largest chunk size that still fits into the remaining length
            int chunkSize = 0;
            // Since remaining is at least 1 here, the scan always stops by size 1, so chunkSize is
            // never left at 0.
            for (int i = ChunkedBuffer.CHUNK_SIZES.length - 1; i >= 0; --i) {
                chunkSize = ChunkedBuffer.CHUNK_SIZES[i];
                if (remaining >= chunkSize) {
                    break;
                }
            }
            final Chunk chunk = ChunkedBuffer.POOLS.get(chunkSize).poll();
            if (content != null) {
                System.arraycopy(content, offset, chunk.data, 0, chunkSize);
            }
            this.chunkLists.get(chunkSize).add(chunk);
            offset += chunkSize;
        }
    }

    // direction 0 copies from the array into the buffer, direction 1 copies from the buffer into the array
    public final void copyData(final byte[] array, final int offset, final int length, final int direction) {
        // The array side always starts at index 0, so array[0..length) pairs with buffer bytes
        // offset..offset+length-1. A range running past size is ignored as a whole rather than
        // truncated.
        if (array == null || length == 0 || offset + length > this.size) {
            return;
        }
        if (direction != 0 && direction != 1) {
            return;
        }
        final int[] locateChunk = this.locateChunk(offset);
        if (locateChunk == null) {
            return;
        }
        int sizeIndex = locateChunk[0];
        int chunkIndex = locateChunk[1];
        int chunkOffset = locateChunk[2];
        int copied = 0;
        // Each pass copies as much as fits in the current chunk, measured from chunk.data.length.
        // For example, offset 510 and length 4 over a 512-byte chunk followed by a 256-byte chunk
        // copies 2 bytes, steps down one size, then copies 2 more from the start of the 256 chunk.
        while (copied < length) {
            final int chunkSize = ChunkedBuffer.CHUNK_SIZES[sizeIndex];
            final List<Chunk> list = this.chunkLists.get(chunkSize);
            if (chunkIndex >= list.size()) {
                // continue with the chunks of the next smaller size
                sizeIndex--;
                chunkOffset = 0;
                chunkIndex = 0;
                continue;
            }
            final Chunk chunk = list.get(chunkIndex);
            final int available = chunk.data.length - chunkOffset;
            final int left = length - copied;
            final int min = Math.min(available, left);
            if (direction == 0) {
                System.arraycopy(array, copied, chunk.data, chunkOffset, min);
            }
            else {
                System.arraycopy(chunk.data, chunkOffset, array, copied, min);
            }
            copied += min;
            if (left > available) {
                chunkIndex++;
                chunkOffset = 0;
            }
        }
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public final String toString() {
        return new String(this.toByteArray());
    }

    /**
     * Concatenates each chunk's whole data array from the largest size down, matching the order
     * setContent fills them, into an array of exactly size bytes.
     */
    public final byte[] toByteArray() {
        final ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.clear();

        for (int length = ChunkedBuffer.CHUNK_SIZES.length, i = length - 1; i >= 0; --i) {
            final List<Chunk> list2 = this.chunkLists.get(ChunkedBuffer.CHUNK_SIZES[i]);
            if (!list2.isEmpty()) {
                final Iterator<Chunk> iterator = list2.iterator();
                while (iterator.hasNext()) {
                    list.add(iterator.next().data);
                }
            }
        }

        int n = 0;
        final byte[] array = new byte[this.size];
        for (final byte[] array2 : list) {
            System.arraycopy(array2, 0, array, n, array2.length);
            n += array2.length;
        }
        return array;
    }

    // returns {size index, chunk index, offset inside the chunk} for a buffer offset, or null when out of range
    public final int[] locateChunk(int offset) {
        if (offset < this.size && offset >= 0) {
            int start = 0;
            for (int i = ChunkedBuffer.CHUNK_SIZES.length - 1; i >= 0; --i) {
                final int chunkSize = ChunkedBuffer.CHUNK_SIZES[i];
                final List<Chunk> list = this.chunkLists.get(chunkSize);
                if (!list.isEmpty()) {
                    for (int j = 0; j < list.size(); ++j) {
                        final int end = start + chunkSize;
                        if (end > offset) {
                            return new int[]{i, j, offset - start};
                        }
                        start = end;
                    }
                }
            }
        }
        return null;
    }

    public interface DataCallback {
        void onData(byte[] p0) throws java.io.IOException;
    }
}
