/*
 * Lazily creates one shared instance whose single-thread executor runs submitted tasks one at a
 * time, in submission order, off the caller's thread.
 */
package com.taldavio.barcodescan.module;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static ThreadPoolManager threadPoolManager;
    /**
     * With one thread, a slow task delays every task queued after it.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        if (null == threadPoolManager) {
            threadPoolManager = new ThreadPoolManager();
        }
        return threadPoolManager;
    }

    public void runTask(Runnable task) {
        executorService.execute(task);
    }

}
