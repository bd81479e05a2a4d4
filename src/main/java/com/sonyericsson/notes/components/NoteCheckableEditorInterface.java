/*
 * Contract for a checklist-capable note editor: it takes the note text with its meta info as a
 * string, returns the text and a NoteMetaInfo object, sets the text color, and moves focus to the
 * text.
 */
package com.sonyericsson.notes.components;

import com.sonyericsson.notes.NoteMetaInfo;

public interface NoteCheckableEditorInterface {

    /**
     * Set note text and meta info for the editor.
     */
    public void setNoteTextAndMetaInfo(String noteText, String metainfo);

    /**
     * Set text color for the note text layout.
     */
    void setNoteTextColor(int color);

    /**
     * Get noteText for the editor.
     */
    public String getNoteText();

    /**
     * Get MetaInfomation
     */
    public NoteMetaInfo getNoteMetaInfo();

    /**
     * Set Focus on to noteText
     * @return true if set focus or vice versa.
     */
    public boolean requestTextFocus();

}
