/*
 * A generic pool of Resettable objects guarded by one lock. poll creates objects until
 * MIN_OBJECT_NUM exist, then reuses idle ones, then creates more up to MAX_OBJECT_NUM, and past
 * that waits for a push. push resets objects, requeues them and wakes any waiting poll.
 */
package com.volcengine.vegame.common.sdkreporter.pool;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public abstract class ObjectPool<T extends Resettable> {
    private static final String TAG = "ObjectPool";
    private final Object POOL_LOCK = new Object();
    private final Queue<T> POOL = new ArrayDeque<>();
    private final int MIN_OBJECT_NUM;
    private final int MAX_OBJECT_NUM;

    /**
     * Counts objects created, not objects idle; push never lowers it, and only reset sets it back
     * to 0.
     */
    public int currentObjectNum = 0;
    /**
     * Counts objects created after a wait ran out, which lets the total exceed MAX_OBJECT_NUM.
     */
    public int createNumForWaitTimeout = 0;

    public ObjectPool(int min, int max) {
        // Negative minimums become 0, and maximums below 1 become 1.
        this.MIN_OBJECT_NUM = Math.max(min, 0);
        this.MAX_OBJECT_NUM = Math.max(max, 1);
    }

    public abstract T create();

    public final T poll() {
        synchronized (POOL_LOCK) {
            // Below the minimum a new object is created even when idle ones are queued.
            if (currentObjectNum < MIN_OBJECT_NUM) {
                currentObjectNum++;
                return create();
            } else {
                T t = POOL.poll();
                if (t == null) {
                    if (currentObjectNum < MAX_OBJECT_NUM) {
                        currentObjectNum++;
                        return create();
                    }
                    try {
                        // Waits once, for at most 10 seconds. If nothing was pushed by then, a new
                        // object is created instead of failing. An interrupt restores the thread's
                        // flag and falls through to the same re-check.
                        POOL_LOCK.wait(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    t = POOL.poll();
                    if (t == null) {
                        createNumForWaitTimeout++;
                        return create();
                    }
                }
                return t;
            }
        }
    }

    public final void push(T t) {
        // reset runs before the lock is taken; when the idle queue already holds MAX_OBJECT_NUM
        // objects, the object is dropped.
        t.reset();
        synchronized (POOL_LOCK) {
            if (POOL.size() < MAX_OBJECT_NUM) {
                POOL.offer(t);
            }
            POOL_LOCK.notifyAll();
        }
    }

    public final void push(List<T> tList) {
        for (T t : tList) {
            t.reset();
        }
        synchronized (POOL_LOCK) {
            for (T t : tList) {
                if (POOL.size() < MAX_OBJECT_NUM) {
                    POOL.offer(t);
                }
            }
            POOL_LOCK.notifyAll();
        }
    }

    public final int getSize() {
        synchronized (POOL_LOCK) {
            return POOL.size();
        }
    }

    public void reset() {
        // Objects still out on loan are not tracked here and may be pushed back afterwards.
        synchronized (POOL_LOCK) {
            POOL.clear();
            currentObjectNum = 0;
            createNumForWaitTimeout = 0;
        }
    }


    public final int getCurrentObjectNum() {
        return currentObjectNum;
    }

    public final int getCreateNumForWaitTimeout() {
        return createNumForWaitTimeout;
    }
}
