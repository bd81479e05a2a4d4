/*
 * Global event listener that also receives the Uri of content updated elsewhere.
 */
package com.sonyericsson.notes.event;

import android.net.Uri;

public interface OnContentChangedListener extends GlobalEventBaseListener {
    /**
     * Content which corresponding to uri has been updated in outside.
     *
     * @param uri
     */
    public void onContentChanged(Uri uri);
}
