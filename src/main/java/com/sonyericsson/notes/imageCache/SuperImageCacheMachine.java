/*
 * Runs one background thread that turns queued image Uris into thumbnails, caches them as soft
 * references and posts each result to a Handler. addTask queues a request and notifies mSync. The
 * loader takes the oldest request, extracts it while holding mSync, caches it and sends an
 * ImageUpdateCallBackData message. Nothing is processed until startup has run and a handler is
 * set.
 */
package com.sonyericsson.notes.imageCache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.notes.Utils;

import java.lang.ref.SoftReference;

/**
 * This is the Super image cache machine belong to Notes
 * invoke startup() to set it standby, and user can push an {@link Uri}
 * task into it by {@link SuperImageCacheMachine#addTask(String, Uri)}.
 * you can check if the image is ready by {@link SuperImageCacheMachine#getCachedImage(Uri)}
 *
 */
public class SuperImageCacheMachine {
    private Context mContext;
    private boolean mIsRunning = false;
    private boolean mIsPause = false;
    private Object mSync = new Object();
    private Handler mCallbackHandler;
    /**
     * A SoftReference lets the collector reclaim drawables under memory pressure, so a cached
     * entry can yield null.
     */
    private CachedOrderedList<Uri, SoftReference<Drawable>> mCachedImageDrawableList;
    /**
     * Keyed by the caller's tag: a repeated tag replaces its Uri and moves to the back, and past
     * the limit the oldest requests are dropped unprocessed.
     */
    private CachedOrderedList<String, Uri> mUpdateRequestList;
    private Runnable mImageLoaderRunnable = new Runnable() {
        @Override
        public void run() {
            while (mIsRunning) {
                // Extraction runs inside this block, so addTask, resuming and shutdown block on
                // mSync until the current image is done.
                synchronized (mSync) {
                    // check request queue
                    if (mUpdateRequestList.size() > 0 && !mIsPause && mCallbackHandler != null) {
                        // pop one request from the request list
                        Uri uri = mUpdateRequestList.get(0);
                        mUpdateRequestList.remove(0);
                        // extract image thumbnail
                        Drawable cachedImage
                                = Utils.extractThumbnail(mContext, uri, 400);
                        // put it into the cache map
                        ImageUpdateCallBackData imageUpdateCallBackData = new ImageUpdateCallBackData();
                        imageUpdateCallBackData.mUri = uri;
                        imageUpdateCallBackData.mDrawable = cachedImage;
                        mCachedImageDrawableList.addItem(uri, new SoftReference<Drawable>(
                                imageUpdateCallBackData.mDrawable));
                        // call back data
                        Message msg = mCallbackHandler.obtainMessage();
                        msg.obj = imageUpdateCallBackData;
                        // The handler delivers the message on its own Looper's thread, not on this
                        // loader thread.
                        mCallbackHandler.sendMessage(msg);
                    } else {
                        try {
                            // Reached when the queue is empty, the machine is paused or no handler
                            // is set; a notify from addTask, setPause(false) or shutdown wakes it,
                            // and an interrupt is only logged before the loop checks again.
                            mSync.wait();
                        } catch (InterruptedException e) {
                            Log.w("SemcNotes", "imageCacheMachine wait interrupted", e);
                        }
                    }
                }
            }
            // exit
            if (mCachedImageDrawableList != null) {
                // Runs once mIsRunning is false, so both cached images and queued requests are
                // gone after shutdown.
                mCachedImageDrawableList.cleanup();
            }
            if (mUpdateRequestList != null) {
                mUpdateRequestList.cleanup();
            }
        }
    };
    public SuperImageCacheMachine(Context context) {
        mContext = context;
        mCachedImageDrawableList = new CachedOrderedList<Uri, SoftReference<Drawable>>();
        mCachedImageDrawableList.setMaxSize(20);
        mUpdateRequestList = new CachedOrderedList<String, Uri>();
        mUpdateRequestList.setMaxSize(20);
    }
    /**
     * This function will clear all cached item and thumbnails
     */
    public void clearImageCache() {
        // Queued requests are kept and will refill the cache.
        mCachedImageDrawableList.cleanup();
    }
    /**
     * This function will clear the cache of this uri whether it is cached or not
     */
    public void clearImageCache(Uri uri) {
        mCachedImageDrawableList.remove(uri);
    }
    /**
     * Set the machine to standby ready to process task
     * @return return could start up success but maybe wait for task push form
     * outside.
     */
    public boolean startup() {
        boolean startUpSuccess = true;
        // While the machine is running no second thread starts and false is returned; after
        // shutdown a new call starts a fresh thread.
        if (!mIsRunning) {
            mIsRunning = true;
            Thread updateThread = new Thread(mImageLoaderRunnable);
            updateThread.start();
        } else {
            // already running, start up fail
            startUpSuccess = false;
        }
        return startUpSuccess;
    }
    /**
     * make the machine pause or not
     */
    public void setPause(boolean isPause) {
        mIsPause = isPause;
        // Pausing only sets the flag, so an image in progress still finishes; resuming notifies
        // the waiting thread so queued requests continue.
        if (!mIsPause) {
            synchronized (mSync) {
                mSync.notify();
            }
        }
    }
    /**
     * Shut down the machine. The all request task will be removed.
     */
    public void shutdown() {
        // The flag is cleared before notifying so the woken thread leaves its loop; an image being
        // extracted is finished first.
        mIsRunning = false;
        synchronized (mSync) {
            mSync.notify();
        }
    }
    /**
     * add a task to cache. this task will be in wait queue and process first
     * come first serve. If task already in the list task will move to latest
     * position and the older one will be discard.
     *
     * @param keyTag this is the key tag to identify different task
     * @param uri the uri of the task
     */
    public void addTask(String keyTag, Uri uri) {
        synchronized (mSync) {
            mUpdateRequestList.addItem(keyTag, uri);
            mSync.notify();
        }
    }
    /**
     * return the image drawable if it has already cached
     *
     * @param uri
     * @return return the drawable you want to fetch
     */
    public SoftReference<Drawable> getCachedImage(Uri uri) {
        return mCachedImageDrawableList.getValue(uri);
    }
    public void setCallBackHandler(Handler callbackHandler) {
        // A null handler is ignored and the old one is kept; setting a handler does not notify, so
        // requests queued earlier wait for the next notify.
        if (null != callbackHandler) {
            mCallbackHandler = callbackHandler;
        }
    }

}
