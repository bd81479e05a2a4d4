/*
 * Deletes a set of notes by first queuing one provider operation per note, then applying them all
 * in one batch, and finally removing the note's attached files from storage and the media store.
 * deleteNotes is the fixed driver. It builds the account-type table, reads each note, and hands it
 * to the subclass's deleteNote, which appends to the shared mRecordOperations and
 * mFileDeleteOperations lists. Files are only touched after the batch succeeds. The two private
 * subclasses, chosen through build, differ in whether a note's row is removed or only marked
 * deleted.
 */
package com.sonyericsson.notes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A class to delete note(s).
 */

public abstract class NoteDeleteMaster {

    private static final String TAG = NoteDeleteMaster.class.getSimpleName();

    private static final boolean DEBUG = false;

    // projection related to deletion of notes
    private static final String[] PROJECTION = {
            "_id",           // 0
            "title",         // 1
            "body",          // 2
            "created",       // 3
            "modified",      // 4
            "deleted",       // 5
            "meta_info",     // 6
            "doodle_path",   // 7
            "voice_path",    // 8
            "background",    // 9
            "sync_uid",      // 10
            "isdirty",       // 11
            "usn",           // 12
            "account_id"     // 13
    };

    /** delete mode logically */
    public static final int LOGICALLY = 0;

    /** delete mode physically */
    public static final int PHYSICALLY = 1;

    protected final Context mContext;

    /**
     * Filled by deleteNote for every note found, then submitted together in a single applyBatch
     * call.
     */
    protected final ArrayList<ContentProviderOperation> mRecordOperations =
        new ArrayList<ContentProviderOperation>();

    /**
     * Holds path or URI strings of attachments; they are deleted only after the record batch
     * succeeds.
     */
    protected final ArrayList<String> mFileDeleteOperations = new ArrayList<String>();

    /**
     * Maps account record id to account type; rebuilt at the start of every deleteNotes call and
     * null for physical deletion.
     */
    protected HashMap<Integer, String> mAccountTypeTable;

    /**
     * Constructor.
     *
     * @param context
     */
    public NoteDeleteMaster(Context context) {
        mContext = context;
    }

    /**
     * This function does enqueue of attached file resource of a note to be deleted to
     * mFileDeleteOperations.
     *
     * @param aNote
     */
    protected void resourceEnqueueForDelete(Note aNote) {

        // doodle
        if (!TextUtils.isEmpty(aNote.mDoodlePath)) {
            mFileDeleteOperations.add(aNote.mDoodlePath);
        }

        // voice
        if (!TextUtils .isEmpty(aNote.mVoicePath)) {
            mFileDeleteOperations.add(aNote.mVoicePath);
        }
        // html
        NoteMetaInfo nmInfo = new NoteMetaInfo(aNote.mMetaInfo);
        String htmlBodyPathname = nmInfo.getHtmlBodyPathname();
        if (!TextUtils.isEmpty(htmlBodyPathname)) {
            mFileDeleteOperations.add(htmlBodyPathname);
        }

    }

    /**
     * This function deletes one note or multiple notes.
     *
     * @param noteIds
     *            : A set of note ids
     * @return true if delete notes is done, otherwise false
     */
    public final boolean  deleteNotes(HashSet<Long> noteIds) {

        // Without a context there is no resolver, so nothing is queued or deleted.
        if (mContext == null) {
            return false;
        }

        // Operations and files of an earlier call are not applied again.
        mRecordOperations.clear();
        mFileDeleteOperations.clear();
        // Must run before the loop, because LogicallyDeleteNotes.deleteNote reads this table for
        // every note.
        mAccountTypeTable = createAccountTypeTable();
        // 1) for record(s) of note(s) to be deleted,
        //    create delete or update operations
        for (Long noteId : noteIds) {
            Uri aNoteUri =
                    Uri.withAppendedPath(NoteProvider.CONTENT_URI, noteId.toString());

            Cursor aNoteCursor = mContext.getContentResolver().query(
                    aNoteUri, PROJECTION, null, null, null);

            // An id with no matching row yields no operation and is skipped silently.
            if (aNoteCursor != null && aNoteCursor.moveToFirst()) {
                deleteNote(aNoteUri, new Note(aNoteCursor));
            }

            // it's safe to close it here as the Note copies the data from the cursor
            if (aNoteCursor != null) {
                aNoteCursor.close();
            }
        } // for

        // 2) batch ops: operate all
        try {
            // If any operation fails, including an expected-count mismatch on a delete, the method
            // returns false before any attachment file is removed.
            mContext.getContentResolver().applyBatch("com.sonyericsson.notes.provider.Note",
                    mRecordOperations);

        } catch (RemoteException e) {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        }

        // 3) delete all resources related to deleted notes (EXCLUDING background image!)
        for (String attachedFile : mFileDeleteOperations) {
            // physically (file deletion)
            Uri uri = Uri.parse(attachedFile);
            File file = new File(uri.getPath());
            // The media store entry is cleared only when the file was actually removed, so failed
            // or missing files leave it as is.
            if (file != null && file.delete()) {
                // successfully deleted
                Utils.clearFromMediaStore(mContext, uri);
            }
        }

        return true;
    }

    /**
     * This function registers operations (delete or update) of record table and also enqueues
     * files resources to be deleted.
     *
     * @param aNoteUri
     * @param aNote
     */
    protected abstract void deleteNote(Uri aNoteUri, Note aNote);

    /**
     * This function creates account-type table.
     */
    protected abstract HashMap<Integer, String> createAccountTypeTable();

    /**
     * Physically delete only.
     */
    private static class PhysicallyDeleteNotes extends NoteDeleteMaster {

        /**
         * Constructor.
         *
         * @param context
         */
        public PhysicallyDeleteNotes(Context context) {
            super(context);
        }

        @Override
        protected HashMap<Integer, String> createAccountTypeTable() {
            // Physical deletion never looks at account types, so no table is needed.
            return null;
        }

        /**
         * Delete a note permanently.
         *
         * @param aNoteUri
         * @param aNote
         */
        @Override
        protected void deleteNote(Uri aNoteUri, Note aNote) {
            resourceEnqueueForDelete(aNote);
            ContentProviderOperation.Builder deleteOp = ContentProviderOperation.newDelete(aNoteUri);
            // Makes the batch fail unless exactly one row is deleted, e.g. when the note was
            // removed concurrently.
            deleteOp.withExpectedCount(1);
            mRecordOperations.add(deleteOp.build());
        }
    }

    /**
     * Delete a note logically.
     */
    private static class LogicallyDeleteNotes extends NoteDeleteMaster {

        /**
         * Constructor.
         *
         * @param context
         */
        public LogicallyDeleteNotes(Context context) {
            super(context);
        }

        @Override
        protected HashMap<Integer, String> createAccountTypeTable() {
            // Reads every account row into id → account_type; a null cursor or empty result leaves
            // the map empty, never null.
            HashMap<Integer, String> mapper = new HashMap<Integer, String>();
            if (mContext != null && mContext.getContentResolver() != null) {
                Cursor cursor = mContext.getContentResolver()
                        .query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                                new String[] {
                                        "_id",
                                        "account_type"
                                }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int recordId = cursor.getInt(0);

                        String accountType = cursor.getString(1);

                        mapper.put(recordId, accountType);
                    } while (cursor.moveToNext());

                }
                
                if (cursor != null) {
                    cursor.close();
                }
                
            }
            return mapper;
        }

        /**
         * Do a logical delete, i.e. put a timestamp to deleted field having accountType other than
         * local.
         *
         * @param aNoteUri
         * @param aNote
         */
        @Override
        protected void deleteNote(Uri aNoteUri, Note aNote) {
            // A note whose account id is not in the table gives null here, which falls into the
            // logical-update branch below.
            String accountType = mAccountTypeTable
                    .get(aNote.mAccountId);
            // Attachments are queued in both branches, so files go away even when the row is only
            // marked deleted.
            resourceEnqueueForDelete(aNote);

            // Local-account notes have nothing to sync, so their row is removed outright with an
            // expected count of one.
            if ("vnd.android.cursor.item/vnd.sonyericsson.note.local".equals(accountType)) {
                ContentProviderOperation.Builder deleteOp = ContentProviderOperation.newDelete(aNoteUri);
                deleteOp.withExpectedCount(1);
                mRecordOperations.add(deleteOp.build());
            } else {
                // Other accounts keep the row and store the deletion time in "deleted", e.g.
                // 1700000000000 ms; this update carries no expected count.
                ContentProviderOperation.Builder updateOp = ContentProviderOperation.newUpdate(aNoteUri);

                updateOp.withValue("deleted", System.currentTimeMillis());
                mRecordOperations.add(updateOp.build());
            }
        }
    }

    /**
     * This function creates the delete note master.
     *
     * @param context
     * @param type LOGICALLY or PHYSICALLY
     * @return the delete note master, or null for an unknown type
     */
    public static NoteDeleteMaster build(Context context, int type) {
        // Any type other than LOGICALLY (0) or PHYSICALLY (1) leaves this null, so callers must
        // check the result before use.
        NoteDeleteMaster deleteNoteMaster = null;
        switch (type) {
            case LOGICALLY:
                deleteNoteMaster = new LogicallyDeleteNotes(context);
                break;
            case PHYSICALLY:
                deleteNoteMaster = new PhysicallyDeleteNotes(context);
                break;
            default:
                break;
        }

        return deleteNoteMaster;
    }
}
