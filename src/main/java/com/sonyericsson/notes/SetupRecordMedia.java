package com.sonyericsson.notes;

import android.media.MediaPlayer;

/**
 * Interface for voice recorder.
 */
public interface SetupRecordMedia {

    /**
     * Updates media.
     * @param player MediaPlayer
     * @param duration duration of the recording
     */
    public void initMedia(MediaPlayer player, int duration);

    /**
     * clears media.
     */
    public void clearMedia();

}
