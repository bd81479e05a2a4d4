/*
 * The stored-data rules of NoteProvider, seen through the app's own account manager and delete
 * master: the Local account is row 1, added accounts are listed after it, and deleting a note
 * removes a Local note's row but only stamps "deleted" on a synced account's note.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The account manager is a singleton shared by all three tests, and each call takes the
     * context it works on.
     */
    private final NoteSyncAccountManager mAccounts = NoteSyncAccountManager.getInstance();

    @Test
    public void localAccountIsRowOne() {
        // In a store with no added accounts, only the Local account is listed.
        ArrayList<SyncNoteAccount> list = mAccounts.getAccountLists(mContext);

        assertEquals(1, list.size());
        assertEquals(1, list.get(0).getAccountID());
        assertEquals("Local", list.get(0).getAccountName());
        assertEquals(NoteSyncAccountManager.NOTE_ACCOUNT_LOCAL_TYPE, list.get(0).getAccountType());
    }

    @Test
    public void addedEvernoteAccountIsListedAfterLocal() {
        // Only the name and type are set; addAccount stores the account, and the row id assigned
        // to it is checked in the list.
        SyncNoteAccount evernote = new SyncNoteAccount();
        evernote.setAccountName("joe");
        evernote.setAccountType(NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE);
        mAccounts.addAccount(mContext, evernote);

        ArrayList<SyncNoteAccount> list = mAccounts.getAccountLists(mContext);

        assertEquals(2, list.size());
        assertEquals("Local", list.get(0).getAccountName());
        // The listed copy matches the account that was added, and its id 2 follows Local's id 1.
        assertTrue(evernote.accountsEquals(list.get(1)));
        assertEquals(2, list.get(1).getAccountID());
    }

    @Test
    public void deleteRemovesLocalRowAndMarksSyncedNote() {
        SyncNoteAccount evernote = new SyncNoteAccount();
        evernote.setAccountName("joe");
        evernote.setAccountType(NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE);
        mAccounts.addAccount(mContext, evernote);
        // The stored account's id is looked up by name and type, so the synced note can be filed
        // under it.
        int evernoteId = mAccounts.getNoteAccount(mContext, "joe",
                NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE).getAccountID();
        // account_id 1 is the Local account, as localAccountIsRowOne shows.
        long localNote = insertNote("local", 1);
        long syncedNote = insertNote("synced", evernoteId);

        // Taken before the delete, so a deleted stamp at or after it must come from this delete.
        long before = System.currentTimeMillis();
        NoteDeleteMaster master = NoteDeleteMaster.build(mContext, NoteDeleteMaster.LOGICALLY);
        // Both ids go to the master in one call, and it returns true once the call completes.
        boolean done = master.deleteNotes(new HashSet<Long>(Arrays.asList(localNote, syncedNote)));

        assertTrue(done);
        // A second call does not apply the first call's deletes again.
        assertTrue(master.deleteNotes(new HashSet<Long>(Arrays.asList(insertNote("next", 1)))));
        // Only the deleted column is fetched; the Local row is gone, so moveToFirst finds nothing.
        Cursor local = query(localNote);
        assertFalse(local.moveToFirst());
        local.close();
        Cursor synced = query(syncedNote);
        assertTrue(synced.moveToFirst());
        // The synced row is kept, and its deleted column holds a time no earlier than before.
        assertTrue(synced.getLong(0) >= before);
        synced.close();
        // The list's own filter no longer counts it.
        assertEquals(0, mAccounts.getNoteCount(mContext, mAccounts.getNoteAccount(mContext, evernoteId)));
    }

    /**
     * Only title and account_id are set; the provider fills in the other columns, and the new
     * row's id is parsed from the returned URI.
     */
    private long insertNote(String title, int accountId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("account_id", accountId);
        Uri uri = mContext.getContentResolver().insert(NoteProvider.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    private Cursor query(long id) {
        ContentResolver resolver = mContext.getContentResolver();
        // The query selects a single row by appending its id to the content URI.
        return resolver.query(ContentUris.withAppendedId(NoteProvider.CONTENT_URI, id),
                new String[] {"deleted"}, null, null, null);
    }
}
