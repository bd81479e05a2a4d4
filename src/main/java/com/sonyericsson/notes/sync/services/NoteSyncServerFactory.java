/*
 * Maps an account type string to the matching sync-server implementation, returning null for any
 * string it does not recognise.
 */
package com.sonyericsson.notes.sync.services;

import com.sonyericsson.notes.sync.services.evernote.EverNoteServer;
import com.sonyericsson.notes.sync.services.gmail.GmailNoteServer;

/**
 * Factory class to create different notesyncserver according account type<br>
 */
public class NoteSyncServerFactory {
    public static final int NOTE_SYNC_SERVER_NONE = -1;
    public static final int NOTE_SYNC_SERVER_GMAIL = 0;
    public static final int NOTE_SYNC_SERVER_EVERNOTE = 1;
    /**
     * Calls equals on the argument, so a null accountType throws NullPointerException rather than
     * returning null.
     */
    public static AbstractNoteSyncServer createNoteSyncServer(String accountType){
        if(accountType.equals("vnd.android.cursor.item/vnd.sonyericsson.note.evernote"))
            return new EverNoteServer();
        else if (accountType.equals("vnd.android.cursor.item/vnd.sonyericsson.note.gmail"))
            return new GmailNoteServer();
        // Reached for every unmatched type, including near-misses in case or spacing, so callers
        // must null-check the result.
        return null; 
    }
}
