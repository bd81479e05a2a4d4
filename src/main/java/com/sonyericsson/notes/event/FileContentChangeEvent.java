/*
 * Event that carries the Uri of changed file content in the public mUri field; its type id is the
 * hash of the package name joined to the class name.
 */
package com.sonyericsson.notes.event;

import android.net.Uri;

public class FileContentChangeEvent implements NotesEventBase {
    /**
     * This event is used when local file content changed. Mostly used to send
     * {@link Uri} of file to corresponding fragment.
     */
    public static final int TYPE_CONTENT_CHANGED = (FileContentChangeEvent.class.getPackage()
            .getName() + FileContentChangeEvent.class.getName()).hashCode();
    public Uri mUri;
    @Override
    public int getEventType() {
        return TYPE_CONTENT_CHANGED;
    }
}
