package com.sonyericsson.notes;

import android.media.MediaPlayer;

/**
 * Interface for voice recorder.
 */
public interface SetupRecordMedia {

    /**
     * Updates media.
     * @param player MediaPlayer
     * @param state state of the editor (edit, view or insert)
     */
    public void initMedia(MediaPlayer player, int state);

    /**
     * clears media.
     */
    public void clearMedia();

}
