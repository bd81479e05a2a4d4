/*
 * Test data shared by the test classes: notes stored through the app's own provider, and an
 * Evernote account added the way NoteAccountEditorActivity adds one (the system account with its
 * password, and the app's account row); a fresh start of the app's process-wide singletons; and
 * the waits and reads that the tests share.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncManager;
import com.sonyericsson.notes.sync.NoteSyncProcessor;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

public final class TestNotes {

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for up to 10 s of real time (work on threads). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Stores each name's value (as text; SQLite converts it to the column's type). */
    static void update(Uri note, Object... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().update(note, values, null, null);
    }

    /** The stored value of one column of a note, or null when the note is gone. */
    static String stored(Uri note, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(note,
                new String[] {column}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
