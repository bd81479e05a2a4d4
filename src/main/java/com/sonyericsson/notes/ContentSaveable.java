/*
 * Contract for editable note content that tracks unsaved changes, can save, cancel and report an
 * empty doodle.
 */
package com.sonyericsson.notes;

import android.net.Uri;

public interface ContentSaveable {
    public boolean isDirty();
    public void save(Uri doodleUri);
    public void cancel();
    public void setUri(Uri pUri);
    public boolean isEmptyDoodle();
}
