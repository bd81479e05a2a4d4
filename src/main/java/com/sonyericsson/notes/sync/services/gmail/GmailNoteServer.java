/*
 * Implements every sync-server operation without contacting anything or throwing. Each method
 * returns null, 0 or nothing, so callers that use the results must handle those values.
 */
package com.sonyericsson.notes.sync.services.gmail;

import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;

import java.util.HashMap;

/**
 * Dummy class for gmail<br>
 */
public class GmailNoteServer extends AbstractNoteSyncServer {

    @Override
    public ServerToken connect(String userAccount, String password)
            throws NoteServerException {
        // A null token here means that code reading mToken or mExpireTime from the result throws
        // NullPointerException.
        return null;
    }

    @Override
    public void cancel() throws NoteServerException {

    }

    @Override
    public void compose(Note note) throws NoteServerException {
    }

    @Override
    public Note decompose() throws NoteServerException {
        return null;
    }

    @Override
    protected NoteData getNoteInternalData() {
        return null;
    }

    @Override
    public void pull(String uid) throws NoteServerException {
    }

    @Override
    public HashMap<String, NoteMetaInfo> getServerNoteInfo()
            throws NoteServerException {
        // Returns null rather than an empty map, so callers iterating over the result must check
        // for null first.
        return null;
    }

    @Override
    public void delete(String uid) throws NoteServerException {
        
    }

    @Override
    public String create() throws NoteServerException {
        return null;
    }

    @Override
    public int update(String uid) throws NoteServerException {
        // Always 0, whatever uid is passed.
        return 0;
    }

}
