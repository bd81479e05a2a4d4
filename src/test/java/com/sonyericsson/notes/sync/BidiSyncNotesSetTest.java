/*
 * The rule a two-way sync rests on: how BidiSyncNotesSet sorts an account's stored notes against
 * the server's listing into notes to send (create 0, delete 1, update 3) and server entries to
 * apply here (create 0, delete 1, update 3).
 */
package com.sonyericsson.notes.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.notes.NoteProvider;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.NoteMetaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The test stores six notes of account 2, each with a chosen sync uid, USN, dirty flag and
 * deletion time. It builds a server listing of five uids, all at USN 5 and updated at 1500, runs
 * generate once, and compares both result maps as note-to-action maps.
 */
@RunWith(RobolectricTestRunner.class)
public class BidiSyncNotesSetTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sortsNotesIntoSendAndReceiveSets() {
        // The note has no sync uid, so it has never reached the server and must be created there
        // (0).
        long fresh = note(null, 0, 0, 0);
        long dirty = note("dirty", 5, 1, 0);
        // A nonzero deleted time marks a local deletion, which must be sent as a delete (1).
        long deletedHere = note("deletedHere", 5, 0, 2000);
        // Local USN 3 is below the server's 5, so the server's version is applied here as an
        // update (3).
        note("behind", 3, 0, 0);
        // Same USN, not dirty and not deleted: this note appears in neither set.
        note("same", 5, 0, 0);
        long goneThere = note("goneThere", 5, 0, 0);
        HashMap<String, NoteMetaInfo> server = new HashMap<String, NoteMetaInfo>();
        // The uid "new" exists only on the server, so it is created here (0).
        for (String uid : new String[] {"dirty", "deletedHere", "behind", "same", "new"}) {
            NoteMetaInfo meta = new NoteMetaInfo();
            meta.mSyncUID = uid;
            meta.mUSN = 5;
            meta.mUpdatedTime = 1500;
            server.put(uid, meta);
        }
        SyncNoteAccount account = new SyncNoteAccount();
        // The id matches the rows' account_id, so generate sees exactly these six notes.
        account.setAccountID(2);

        BidiSyncNotesSet set = new BidiSyncNotesSet();
        set.generate(mContext, account, server);

        Map<Object, Integer> toServer = new HashMap<Object, Integer>();
        for (NoteMetaInfo meta : set.getNoteSetToServer().values()) {
            toServer.put(meta.mNoteID, meta.mAction);
        }
        assertEquals(Map.of(fresh, 0, deletedHere, 1, dirty, 3), toServer);
        Map<Object, Integer> toLocal = new HashMap<Object, Integer>();
        for (NoteMetaInfo meta : set.getNoteSetToLocal().values()) {
            toLocal.put(meta.mSyncUID, meta.mAction);
        }
        assertEquals(Map.of("new", 0, "goneThere", 1, "behind", 3), toLocal);
        assertEquals(goneThere, set.getNoteSetToLocal().get("goneThere").mNoteID);
    }

    /** Stores a note of account 2 as a sync left it; returns its id. */
    private long note(String syncUid, int usn, int isDirty, long deleted) {
        ContentValues values = new ContentValues();
        values.put("sync_uid", syncUid);
        values.put("usn", usn);
        values.put("isdirty", isDirty);
        values.put("deleted", deleted);
        values.put("account_id", 2);
        return ContentUris.parseId(
                mContext.getContentResolver().insert(NoteProvider.CONTENT_URI, values));
    }
}
