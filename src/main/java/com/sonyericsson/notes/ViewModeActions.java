/*
 * Host callbacks adding edit-mode switching and doodle refresh to SetupRecordMedia.
 */
package com.sonyericsson.notes;

import android.net.Uri;

public interface ViewModeActions extends SetupRecordMedia {

    void switchToEditMode();

    void updateDoodle(Uri uri);
}
