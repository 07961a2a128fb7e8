package com.volcengine.vegame.common.sdkreporter.pool;

/**
 * An object that can be cleared and handed out again by an ObjectPool.
 */
public interface Resettable {
    void reset();
}
