package com.sonyericsson.notes.imageCache;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * This class is the callback data of finished task of
 * {@link SuperImageCacheMachine}
 */
public class ImageUpdateCallBackData {
    /**
     * the task image source {@link Uri}
     */
    public Uri mUri;
    /**
     * the result of the task
     */
    public Drawable mDrawable;
}
