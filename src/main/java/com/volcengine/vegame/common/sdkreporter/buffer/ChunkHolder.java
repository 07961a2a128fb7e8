package com.volcengine.vegame.common.sdkreporter.buffer;

/**
 * The buffer's shared holder; ChunkedBuffer keeps one in SHARED_HOLDER.
 */
public final class ChunkHolder {
}
