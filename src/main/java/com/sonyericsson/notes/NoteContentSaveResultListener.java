/*
 * Callback for the outcome of saving doodle or text content, and for the doodle's maximum bitmap
 * size.
 */
package com.sonyericsson.notes;

import android.net.Uri;

/**
 * Callback interface for doodle and text content saving.
 */
public interface NoteContentSaveResultListener {
    /**
     * RESULT_ values fill onContentSaved's resultType, and TYPE_ values fill its type.
     */
    public int RESULT_OK = 0;
    public int RESULT_ERROR = -1;

    public int TYPE_DOODLE = 0;
    public int TYPE_TEXT = 1;

    /**
     * Callback after the content is saved.
     */
    void onContentSaved(int resultType, int type, Uri uri);

    /**
     * Callback for doodle bitmap size.
     * @return A int array containing the biggest bitmap size. Two elements in the array, the
     *         first is width, the second one is height.
     */
    int[] getDoodleBitmapSize();
}
