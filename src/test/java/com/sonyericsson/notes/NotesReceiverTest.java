/*
 * The restore broadcast as the backup-restore app sends it: for this package, NotesReceiver
 * matches the account rows with the system accounts and enters the local notes' doodle and voice
 * files in the media store again; for another package it does nothing.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs under Robolectric, so the broadcast, the account manager, the content resolver and the
 * media player are the framework's simulated versions. Each test starts from the three accounts
 * set up below.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesReceiverTest {

    /**
     * The action of the broadcast that restore() sends. The receiver acts on it only when the
     * package-name extra names this app.
     */
    private static final String RESTORE =
            "com.sonyericsson.vendor.backuprestore.intent.ACTION_RESTORE_APP_COMPLETE";

    /**
     * Every account in setUp has this type, so systemAccounts() lists all of them and nothing
     * else.
     */
    private static final String TYPE = NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE;

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final AccountManager mSystemAccounts = AccountManager.get(mContext);

    @Before
    public void setUp() {
        TestNotes.newProcess();
        // "ann" on both sides, "gone" only as a row, "stray" only as a system account.
        TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        // "gone" is added only to the app's account rows and has no system account. After a
        // restore of this package it is expected to be dropped, so the rows go from [Local, ann,
        // gone] to [Local, ann].
        SyncNoteAccount gone = new SyncNoteAccount();
        gone.setAccountName("gone");
        gone.setAccountType(TYPE);
        NoteSyncAccountManager.getInstance().addAccount(mContext, gone);
        // "stray" is added only on the system side. A restore of this package is expected to
        // remove it, leaving [ann].
        mSystemAccounts.addAccountExplicitly(new Account("stray", TYPE), "ps", null);
    }

    @Test
    public void restoreOfThisPackageMatchesAccountsAndRescansMedia() throws Exception {
        // External storage is marked as mounted before the doodle and voice files are created
        // under the external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri doodle = file("doodle.png");
        Uri voice = file("voice.amr");
        // Gives the shadow player a known entry for the voice file (65500 ms long, no preparation
        // delay), so the player can be prepared for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, voice),
                new ShadowMediaPlayer.MediaInfo(65500, 0));
        ContentValues paths = new ContentValues();
        paths.put("doodle_path", doodle.toString());
        paths.put("voice_path", voice.toString());
        mContext.getContentResolver().update(
                TestNotes.insertNote(mContext, 1, "Sketch", "", null, 1000), paths, null, null);
        // The shadow resolver records each insert, including the ones the receiver makes into the
        // media store.
        ShadowContentResolver media = shadowOf(mContext.getContentResolver());

        restore("com.sonyericsson.notes");
        // The audio insert may arrive after restore() returns, so the test polls until it shows up
        // before checking anything.
        TestNotes.waitFor(() -> audioInsert(media) != null);

        assertEquals("[Local, ann]", rows());
        assertEquals("[ann]", systemAccounts());
        // Index 1 is used because the recorded broadcasts include the restore broadcast that this
        // test sent itself at index 0. The scan request comes after it.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(doodle, scan.getData());
        // The voice file is entered in the audio table with its path in the DATA column, instead
        // of through a scan broadcast.
        assertEquals(voice.getPath(),
                audioInsert(media).getContentValues().get(MediaStore.Audio.Media.DATA));
    }

    @Test
    public void restoreOfAnotherPackageChangesNothing() throws Exception {
        restore("com.example.other");
        // There is no effect to wait for here. The test sleeps and then drains the main looper, so
        // that any work the receiver started has had a chance to run before the test asserts that
        // nothing changed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Local, ann, gone]", rows());
        assertEquals("[ann, stray]", systemAccounts());
    }

    /** The values inserted into the media store's audio table, or null. */
    private static ShadowContentResolver.InsertStatement audioInsert(ShadowContentResolver media) {
        // Returns the first insert whose URI is the external audio table. A null result lets
        // waitFor keep polling.
        for (ShadowContentResolver.InsertStatement each : media.getInsertStatements()) {
            if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(each.getUri())) {
                return each;
            }
        }
        return null;
    }

    private void restore(String packageName) {
        mContext.sendBroadcast(new Intent(RESTORE)
                .putExtra("com.sonyericsson.vendor.backuprestore.intent.PACKAGE_NAME", packageName));
        // Draining the main looper runs the receiver's onReceive before restore() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri file(String name) throws Exception {
        File file = new File(mContext.getExternalFilesDir(null), name);
        // Creates an empty file, so that the URI names a file that exists.
        new FileOutputStream(file).close();
        return Uri.fromFile(file);
    }

    private String rows() {
        StringBuilder names = new StringBuilder();
        for (SyncNoteAccount each
                : NoteSyncAccountManager.getInstance().getAccountLists(mContext)) {
            // The separator goes in only after the first name, which gives strings such as
            // "[Local, ann]" in the order getAccountLists returns them.
            names.append(names.length() > 0 ? ", " : "").append(each.getAccountName());
        }
        return "[" + names + "]";
    }

    private String systemAccounts() {
        StringBuilder names = new StringBuilder();
        // Uses the same bracketed format as rows(), but lists only the system accounts of TYPE.
        for (Account each : mSystemAccounts.getAccountsByType(TYPE)) {
            names.append(names.length() > 0 ? ", " : "").append(each.name);
        }
        return "[" + names + "]";
    }
}
