/*
 * Hands out one shared fixed-size executor. It is created lazily on first request and reused
 * afterwards.
 */
package com.sonyericsson.notes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A global way to get a thread pool. Used for convenience.
 */
public class GlobalThreadPool {
    private static ExecutorService mThreadPool = null;

    private GlobalThreadPool() {
    }

    /**
     * Synchronized so that concurrent first calls create only one pool of 10 threads.
     */
    public static synchronized ExecutorService getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = Executors.newFixedThreadPool(10);
        }
        return mThreadPool;
    }
}
