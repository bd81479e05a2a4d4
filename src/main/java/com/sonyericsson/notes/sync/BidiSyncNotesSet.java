/*
 * Compares one account's local notes with a map of server note metadata keyed by sync UID, and
 * splits the result into two sets: notes to push to the server, keyed by local note id, and server
 * entries to apply locally, keyed by sync UID. generate reads the local rows through the content
 * provider, matches them to server entries by sync UID and sets an action code on each side.
 * generateOneNote builds a push set for a single note instead. Callers read both sets through the
 * getters, and each new call replaces what the previous one left.
 */
package com.sonyericsson.notes.sync;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.NoteProvider;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.NoteMetaInfo;

import java.util.HashMap;
import java.util.Iterator;

public class BidiSyncNotesSet {
    private static final String TAG = "BidiSyncNotesSet";

    private static final String[] PROJECTION = new String[] {
        "_id", "sync_uid", "modified", "deleted", "created",
        "usn", "isdirty"
    };

    private static final int COLUMN_INDEX_ID = 0;

    private static final int COLUMN_INDEX_SYNC_UID = 1;

    private static final int COLUMN_INDEX_MODIFIED_DATE = 2;

    private static final int COLUMN_INDEX_DELETED_DATE = 3;

    private static final int COLUMN_INDEX_CREATE_DATE = 4;

    private static final int COLUMN_INDEX_USN = 5;

    private static final int COLUMN_INDEX_IS_DIRTY = 6;

    // Server notes that have to be applied to the local notes, keyed by sync UID.
    HashMap<String, NoteMetaInfo> mToLocalNotes;

    // If the meta info is matching, do not need anything in this set.
    HashMap<Long, NoteMetaInfo> mToServerNotes;

    public BidiSyncNotesSet() {
        mToLocalNotes = new HashMap<String, NoteMetaInfo>();
        mToServerNotes = new HashMap<Long, NoteMetaInfo>();
    }

    /**
     * Builds both sets for the given account. The caller's ServerNotes map is changed in place:
     * matched entries are removed, delete entries are added, and whatever is left becomes
     * mToLocalNotes, which holds the same objects.
     */
    public void generate(Context context, final SyncNoteAccount account,
            HashMap<String, NoteMetaInfo> ServerNotes) {
        // With no server map the method returns before clearing, so the sets from the previous
        // call are left as they were.
        if (ServerNotes == null) {
            return;
        }

        // Clear the original data
        mToServerNotes.clear();
        mToLocalNotes.clear();

        // No filter on the deleted column, so locally deleted notes are read too and can be
        // matched against the server.
        String where = "account_id=" + account.getAccountID();

        Cursor c = context.getContentResolver().query(NoteProvider.CONTENT_URI, PROJECTION, where, null, null);
        if (c != null) {
            // Get all the local notes.
            // 1. find out notes that need to delete or update
            // 2. find out notes that need to send to server
            HashMap<Long, NoteMetaInfo> tempToServerNotes = new HashMap<Long, NoteMetaInfo>();

            while (c.moveToNext()) {
                long noteID = c.getLong(COLUMN_INDEX_ID);
                long modifiedDate = c.getLong(COLUMN_INDEX_MODIFIED_DATE);
                long deletedDate = c.getLong(COLUMN_INDEX_DELETED_DATE);
                long createDate = c.getLong(COLUMN_INDEX_CREATE_DATE);

                String syncUID = c.getString(COLUMN_INDEX_SYNC_UID);

                int syncUSN = c.getInt(COLUMN_INDEX_USN);

                int isDirty = c.getInt(COLUMN_INDEX_IS_DIRTY);

                NoteMetaInfo meta = new NoteMetaInfo();

                meta.mNoteID = noteID;
                meta.mSyncUID = syncUID;
                meta.mDeletedTime = deletedDate;
                meta.mUpdatedTime = modifiedDate;
                meta.mCreatedTime = createDate;
                meta.mAction = AbstractNoteSyncServer.ACTION_CREATE;
                meta.mUSN = syncUSN;
                meta.mIsDirty = isDirty;

                mToServerNotes.put(noteID, meta);
                // Every local note starts in both maps. The loop below walks mToServerNotes and
                // removes entries only from tempToServerNotes, so the map being iterated never
                // changes. Both maps hold the same meta objects, so an mAction set in the loop
                // also shows in the temp copy.
                tempToServerNotes.put(noteID, meta);
            }

            Iterator<NoteMetaInfo> iterator = mToServerNotes.values().iterator();
            while (iterator.hasNext()) {
                NoteMetaInfo each = iterator.next();
                if (each.mSyncUID == null) {
                    // all the notes with null sync uid need to sync to server.
                    continue;
                }

                if (ServerNotes.containsKey(each.mSyncUID)) {
                    NoteMetaInfo serverNote = ServerNotes.get(each.mSyncUID);
                    // Example: a note deleted locally at 2000, against a server entry last updated
                    // at 1500, takes this branch. A note that was never deleted has 0 here, which
                    // does not exceed a non-negative server time.
                    if (each.mDeletedTime > serverNote.mUpdatedTime) {
                        // Deleted locally after the last server change:
                        // delete it on the server and drop the server note.
                        ServerNotes.remove(serverNote.mSyncUID);
                        each.mAction = AbstractNoteSyncServer.ACTION_DELETE;
                    } else {
                        // Locally changed notes win over the server note.
                        if (each.mIsDirty == 1) {
                            ServerNotes.remove(serverNote.mSyncUID);
                            each.mAction = AbstractNoteSyncServer.ACTION_UPDATE;
                        } else {
                            // server note is newer or any field has been changed
                            if (each.mUSN < serverNote.mUSN) {
                                // local note is older than the server note,
                                // update it from the server
                                tempToServerNotes.remove(each.mNoteID);
                                serverNote.mAction = AbstractNoteSyncServer.ACTION_UPDATE;
                            }

                            // Traced for a clean note: local USN 3 against server 5 is pulled from
                            // the server; 5 against 5 drops out of both sets; 6 against 5 matches
                            // neither check, so the note stays in the push set with action 0 and
                            // the server entry stays in ServerNotes.
                            if (each.mUSN == serverNote.mUSN) {
                                // local note and server note are in the same
                                // state, so remove it from both sets
                                ServerNotes.remove(serverNote.mSyncUID);
                                tempToServerNotes.remove(each.mNoteID);
                            }
                        }
                    }
                } else {
                    // The note has a sync UID but is no longer on the server,
                    // so unless it was changed locally it is deleted locally.
                    if (each.mIsDirty != 1) {
                        // Example: a clean local note whose UID the server no longer lists gets a
                        // new entry with action 1 under that UID, so it reaches mToLocalNotes and
                        // is not pushed. A dirty note keeps action 0 and stays in the push set.
                        NoteMetaInfo meta = new NoteMetaInfo();
                        meta.mNoteID = each.mNoteID;
                        meta.mSyncUID = each.mSyncUID;
                        meta.mAction = AbstractNoteSyncServer.ACTION_DELETE;
                        ServerNotes.put(each.mSyncUID, meta);
                        tempToServerNotes.remove(each.mNoteID);
                    }
                }

            }

            // Everything still in ServerNotes goes to the local set: server entries with no local
            // match, entries marked 3 for download, and the delete entries added above.
            iterator = ServerNotes.values().iterator();
            while (iterator.hasNext()) {
                NoteMetaInfo each = iterator.next();
                mToLocalNotes.put(each.mSyncUID, each);
            }

            // After this compare, the tempToServerNotes will only contains
            // notes that to sync up to server.
            mToServerNotes.clear();
            iterator = tempToServerNotes.values().iterator();
            while (iterator.hasNext()) {
                NoteMetaInfo each = iterator.next();
                mToServerNotes.put(each.mNoteID, each);
            }

            c.close();
        }
    }

    /**
     * Replaces the push set with one entry: action 0 when the note has no sync UID, 3 when it has
     * one and its deleted date is 0, otherwise 1. mToLocalNotes is not cleared, and a null note
     * leaves the push set empty.
     */
    public void generateOneNote(Context context, Note note) {
        // Clear the original data
        mToServerNotes.clear();

        if (note != null) {
            NoteMetaInfo meta = new NoteMetaInfo();
            meta.mNoteID = note.mId;

            if (note.mSyncUID == null) {
                meta.mAction = AbstractNoteSyncServer.ACTION_CREATE;
            } else if (note.mDeletedDate == 0) {
                meta.mAction = AbstractNoteSyncServer.ACTION_UPDATE;
            } else {
                meta.mAction = AbstractNoteSyncServer.ACTION_DELETE;
            }

            mToServerNotes.put(meta.mNoteID, meta);
        }
    }

    /**
     * Both getters return the live maps, so the next generate call changes what an earlier caller
     * holds.
     */
    public HashMap<Long, NoteMetaInfo> getNoteSetToServer() {
        return mToServerNotes;
    }

    public HashMap<String, NoteMetaInfo> getNoteSetToLocal() {
        return mToLocalNotes;
    }

}
