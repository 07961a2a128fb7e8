/*
 * Compresses a chunked event buffer in place: the data of every chunk in the ten CHUNK_SIZES lists
 * is streamed through one GZIP stream, then the buffer is reset and refilled with the compressed
 * bytes.
 */
package com.volcengine.vegame.common.sdkreporter.d;

import com.volcengine.vegame.common.sdkreporter.buffer.Chunk;
import com.volcengine.vegame.common.sdkreporter.buffer.ChunkedBuffer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 数据进行压缩的工具类
 */
public final class EventGzipper {

    /**
     * Replaces the buffer content with a single gzip stream of all chunks. Each of the ten
     * CHUNK_SIZES entries must map to a non-null list.
     */
    public static void compressEvents(ChunkedBuffer _event_data) {
        if (_event_data.size != 0) {
            // An empty buffer is left untouched, and any exception is swallowed; if it is thrown
            // before reset, the buffer keeps its uncompressed content.
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The GZIP stream must be closed before toByteArray is read, because closing
                // writes the remaining deflate data and the gzip trailer; reading inside this
                // block would give a truncated archive.
                try (GZIPOutputStream gzipOutput = new GZIPOutputStream(output)) {
                    ChunkedBuffer.DataCallback writer = gzipOutput::write;
                    // 按优先级从后往前写入所有数据块
                    for (int i = 9; i >= 0; i--) {
                        int priority = ChunkedBuffer.CHUNK_SIZES[i];
                        List<Chunk> chunks = _event_data.chunkLists.get(priority);
                        if (!chunks.isEmpty()) {
                            for (Chunk chunk : chunks) {
                                writer.onData(chunk.data);
                            }
                        }
                    }
                }
                _event_data.reset();
                byte[] data = output.toByteArray();
                _event_data.setContent(data.length, data);
            } catch (Throwable ignore) {
            }
        }
    }
}
