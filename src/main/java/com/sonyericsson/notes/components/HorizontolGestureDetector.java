/*
 * Turns a fling reported by Android's GestureDetector into a left-to-right or right-to-left
 * callback on an OnHorizontolFlingListener. Only horizontal travel and horizontal speed are
 * tested; vertical movement is ignored. When the detector is built with isBidi true the two
 * directions are swapped, so the reported direction follows a mirrored layout.
 */
package com.sonyericsson.notes.components;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class HorizontolGestureDetector extends GestureDetector.SimpleOnGestureListener {
    /**
     * Minimum horizontal travel in pixels between the down and up events; SWIPE_THRESHOLD_VELOCITY
     * is the minimum absolute horizontal speed in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 60;
    private OnHorizontolFlingListener mOnHorizontolFlingListener;
    private boolean mIsBidi = false;
    public interface OnHorizontolFlingListener {
        /**
         * A horizontal fling from left to right.
         */
        int LEFT_TO_RIGHT = 0;

        /**
         * A horizontal fling from right to left.
         */
        int RIGHT_TO_LEFT = 1;

        void onHorizontolFling(int direction);
    }

    /**
     * Leaves the listener null, so onFling returns false until setOnHorizontolFlingListener
     * supplies one.
     */
    public HorizontolGestureDetector() {
        super();
    }

    public HorizontolGestureDetector(OnHorizontolFlingListener onHorizontolFlingListener) {
        super();
        mOnHorizontolFlingListener = onHorizontolFlingListener;
    }

    public HorizontolGestureDetector(OnHorizontolFlingListener onHorizontolFlingListener, boolean isBidi) {
        super();
        mOnHorizontolFlingListener = onHorizontolFlingListener;
        mIsBidi = isBidi;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean isFlinged = e1 != null & e2 != null;
        if (isFlinged && (null != mOnHorizontolFlingListener)) {
            // Example: down at x=50, up at x=200 and velocityX=500 give travel 150 > 100 and speed
            // > 60, so LEFT_TO_RIGHT is sent, or RIGHT_TO_LEFT when mirrored.
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (mIsBidi) {
                    mOnHorizontolFlingListener
                    .onHorizontolFling(OnHorizontolFlingListener.RIGHT_TO_LEFT);
                } else {
                    mOnHorizontolFlingListener
                    .onHorizontolFling(OnHorizontolFlingListener.LEFT_TO_RIGHT);
                }
                return true;
            } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (mIsBidi) {
                    mOnHorizontolFlingListener
                    .onHorizontolFling(OnHorizontolFlingListener.LEFT_TO_RIGHT);                    
                } else {
                    mOnHorizontolFlingListener
                    .onHorizontolFling(OnHorizontolFlingListener.RIGHT_TO_LEFT);
                }
                return true;
            } else {
                // The fling was too short or too slow; false tells the detector it was not
                // consumed.
                return false;
            }
        } else {
            return false;
        }
    }

    public OnHorizontolFlingListener getOnHorizontolFlingListener() {
        return mOnHorizontolFlingListener;
    }

    public void setOnHorizontolFlingListener(
            OnHorizontolFlingListener onHorizontolFlingListener) {
        this.mOnHorizontolFlingListener = onHorizontolFlingListener;
    }

}
