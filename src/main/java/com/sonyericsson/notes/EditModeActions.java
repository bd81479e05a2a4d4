/*
 * Edit-mode callbacks extending media setup: voice items, finishing an edit, showing the recorder.
 */
package com.sonyericsson.notes;

import android.net.Uri;

public interface EditModeActions extends SetupRecordMedia {

    public boolean hasVoiceGuiItem();

    public void doneEdit(Uri noteUri);

    public void showVoiceRecorder();
}
