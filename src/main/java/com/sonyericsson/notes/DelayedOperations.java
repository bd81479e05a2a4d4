/*
 * Posts runnables to a handler that other code shares, and removes only the ones posted through
 * this instance. Every post carries this instance as its token, so the handler itself tells them
 * apart from anything else queued on it.
 */
package com.sonyericsson.notes;

import android.os.Handler;
import android.os.SystemClock;

public class DelayedOperations {

    private final Handler mHandler;

    public DelayedOperations(Handler handler) {
        mHandler = handler;
    }

    /**
     * Runs r on the handler's thread after the work already queued there.
     */
    public void post(Runnable r) {
        mHandler.postAtTime(r, this, SystemClock.uptimeMillis());
    }

    /**
     * Drops the pending posts of r made through this instance.
     */
    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r, this);
    }

    /**
     * Drops every pending post made through this instance.
     */
    public void removeCallbacks() {
        mHandler.removeCallbacksAndMessages(this);
    }
}
