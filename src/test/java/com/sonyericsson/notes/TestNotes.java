/*
 * Test data shared by the test classes: notes stored through the app's own provider, and an
 * Evernote account added the way NoteAccountEditorActivity adds one (the system account with its
 * password, and the app's account row); and a fresh start of the app's process-wide singletons.
 */
package com.sonyericsson.notes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncManager;
import com.sonyericsson.notes.sync.NoteSyncProcessor;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

final class TestNotes {

    private TestNotes() {
    }

    /** Stores a note of the given account, modified at the given time; metaInfo may be null. */
    static Uri insertNote(Context context, int accountId, String title, String body,
            String metaInfo, long modified) {
        ContentValues values = new ContentValues();
        values.put(Note.Columns.NAME_TITLE, title);
        values.put(Note.Columns.NAME_BODY, body);
        values.put(Note.Columns.NAME_META_INFO, metaInfo);
        values.put(Note.Columns.NAME_CREATED_DATE, modified);
        values.put(Note.Columns.NAME_MODIFIED_DATE, modified);
        values.put(Note.Columns.NAME_DOODLE_PATH, "");
        values.put(Note.Columns.NAME_VOICE_PATH, "");
        values.put(Note.Columns.NAME_ACCOUNT_ID, accountId);
        return context.getContentResolver().insert(NoteProvider.CONTENT_URI, values);
    }

    /** Adds the system account and the app's row for an Evernote user; returns the row. */
    static SyncNoteAccount addEvernoteAccount(Context context, String name, String password) {
        String type = NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE;
        AccountManager.get(context).addAccountExplicitly(new Account(name, type), password, null);
        SyncNoteAccount account = new SyncNoteAccount();
        account.setAccountName(name);
        account.setAccountType(type);
        NoteSyncAccountManager.getInstance().addAccount(context, account);
        return NoteSyncAccountManager.getInstance().getNoteAccount(context, name, type);
    }

    /**
     * The app's singletons outlive a test within one Robolectric sandbox: clears them, so that a
     * test starts as a new process would. Called on the main thread, so the sync Handlers that
     * are built next use the main looper.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(NoteSyncAccountManager.class, "mNoteSyncAccountManager",
                null);
        NoteSyncManager.destroy();
        NoteSyncProcessor.desdroy();
        LastQueryStatment.getInstance().mUri = null;
        // Robolectric's media store refuses the _data column that this app (target 23, legacy
        // storage) writes; without a provider the resolver records each media store call.
        ShadowContentResolver.registerProviderInternal("media", null);
    }
}
