/*
 * Reacts to a backup-restore completion broadcast meant for this package and then repairs state on
 * a worker thread. It first reconciles the app's synced-note accounts with the system
 * AccountManager in both directions, removing entries that exist on only one side. Then it finds
 * the doodle and voice files of notes in the local account and registers them with the media store
 * again. onReceive stores the context in a field that the Runnable reads, so the field must be set
 * before the thread starts.
 */
package com.sonyericsson.notes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;

import java.io.File;
import java.util.ArrayList;

public class NotesReceiver extends BroadcastReceiver {

    private static final String TAG = NotesReceiver.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * The broadcast action and the extra that names the restored package are both compared as
     * exact strings in onReceive.
     */
    private static final String RESTORE_COMPLETE_INTENT
            = "com.sonyericsson.vendor.backuprestore.intent.ACTION_RESTORE_APP_COMPLETE";

    private static final String PACKAGE_NAME = "com.sonyericsson.notes";

    private static final String BACKUP_COMPLETE_APPLICATION = "com.sonyericsson.vendor"
            + ".backuprestore.intent.PACKAGE_NAME";

    private final static String[] PROJECTION = new String[] {
            "doodle_path", "voice_path"
    };

    /**
     * Written by onReceive and read by mUpdateAccountsAndMedia on the worker thread. A later
     * broadcast replaces it for any run that has not started yet.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the action and the package extra must match. A missing extra gives null, and equals
        // then returns false, so restores of other apps are ignored.
        if (RESTORE_COMPLETE_INTENT.equals(intent.getAction())
                && PACKAGE_NAME.equals(intent.getStringExtra(BACKUP_COMPLETE_APPLICATION))) {
            mContext = context;
            // The account and content-provider work runs on a new thread so that onReceive returns
            // quickly on the main thread.
            Thread updateThread = new Thread(mUpdateAccountsAndMedia);
            updateThread.start();
        }
    }

    private Runnable mUpdateAccountsAndMedia = new Runnable() {
        public void run() {
            // Accounts are reconciled before media is rescanned. The media step only reads notes
            // of the local account, so it does not depend on which remote accounts are removed.
            updateAccounts(mContext);
            updateMediaStore(mContext);
        }
    };

    private void updateMediaStore(Context context) {
        Cursor allNotes = null;
        NoteSyncAccountManager accountMgr = NoteSyncAccountManager.getInstance();
        // Looks up the local account by its name and type. Its id limits the query to notes stored
        // only on the device.
        NoteSyncAccountManager.SyncNoteAccount accountLocal = accountMgr.getNoteAccount(context,
                "Local",
                "vnd.android.cursor.item/vnd.sonyericsson.note.local");
        // With an account id of 3 this gives the selection "account_id=3". Results are sorted
        // newest-modified first.
        String whereClause = "account_id" + "=" + accountLocal.getAccountID();
        allNotes = context.getContentResolver().query(NoteProvider.CONTENT_URI, PROJECTION,
                whereClause, null, "modified" + " desc");
        ArrayList<Uri> doodleUriArray = new ArrayList<Uri>();
        ArrayList<Uri> voiceUriArray = new ArrayList<Uri>();
        // A null cursor or one with no rows skips the loop, so no broadcasts are sent.
        if (allNotes != null && allNotes.getCount() > 0) {
            allNotes.moveToFirst();
            do {
                String voicepath = allNotes.getString(allNotes
                        .getColumnIndex("voice_path"));
                // Rows whose path is null, or whose file no longer exists according to
                // Utils.fileExist, are skipped. Only files still on storage get registered.
                if (voicepath != null) {
                    Uri voiceUri = Uri.parse(voicepath);
                    if (Utils.fileExist(voiceUri)) {
                        voiceUriArray.add(voiceUri);
                    }
                }

                String doodlepath = allNotes.getString(allNotes
                        .getColumnIndex("doodle_path"));
                if (doodlepath != null) {
                    Uri doodleUri = Uri.parse(doodlepath);
                    if (Utils.fileExist(doodleUri)) {
                        doodleUriArray.add(doodleUri);
                    }
                }

            } while (allNotes.moveToNext());
        }
        // The cursor is closed before any broadcasts or MediaPlayer work, so it is not held open
        // during the slower media steps.
        if (allNotes != null) {
            allNotes.close();
        }

        for (Uri uri : doodleUriArray) {
            // Doodle images are handed to the system media scanner one broadcast per file, and the
            // scan happens asynchronously.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            context.sendBroadcast(intent);
        }

        for (Uri uri : voiceUriArray) {
            addVoiceToMedia(context, uri);
        }
    }

    /**
     * Opens the voice file with MediaPlayer only to read its duration, then adds the file to the
     * media database through Utils.addToMediaDB.
     */
    private void addVoiceToMedia(Context context, Uri voiceUri) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, voiceUri);
        // create() returns null when the file cannot be opened
        if (mediaPlayer == null) {
            return;
        }

        try {
            File voiceFile = new File(voiceUri.getPath());
            // getDuration is in milliseconds and integer division truncates to seconds. For
            // example, 65500 ms becomes 65.
            Utils.addToMediaDB(context, voiceFile, mediaPlayer.getDuration() / 1000);
        } catch (IllegalStateException e) {
            // no special action needed
        } finally {
            // Runs even if getDuration throws, so the native player is always released.
            mediaPlayer.release();
        }
    }

    /**
     * Compares the app's accounts of the remote note type with the system accounts of that type,
     * by account name. Names on only one side are queued for removal from that side. For example,
     * system {a, b} and notes {b, c} remove notes account c and system account a.
     */
    private void updateAccounts(Context context) {
        NoteSyncAccountManager noteAccountMgr = NoteSyncAccountManager.getInstance();
        ArrayList<NoteSyncAccountManager.SyncNoteAccount> accountList =
                noteAccountMgr.getAccountLists(context);

        AccountManager systemAccountMgr = AccountManager.get(context);
        Account[] accountsAvailable = systemAccountMgr
                .getAccountsByType("vnd.android.cursor.item/vnd.sonyericsson.note.evernote");

        /* Accounts to be removed from notes account list */
        ArrayList<String> noteAccountNametoRemove = new ArrayList<String>();

        /* Accounts to be removed from settings accounts list */
        ArrayList<Account> settingsAccountToRemove = new ArrayList<Account>();

        /* Check if Accounts are available in settings and not in Notes account application */
        if (accountsAvailable.length < 1) {
            /* Means there is no account in settings */
            for (int j = 0; j < accountList.size(); j++) {
                // With no system accounts of the type, every notes account of that type is queued
                // for removal.
                if ("vnd.android.cursor.item/vnd.sonyericsson.note.evernote".equals(accountList.get(j)
                        .getAccountType())) {
                    noteAccountNametoRemove.add(accountList.get(j).getAccountName());
                }
            }

        } else {
            // Name lists for each side, used for the contains checks below.
            ArrayList<String> settingsAccounts = new ArrayList<String>();
            ArrayList<String> noteAccounts = new ArrayList<String>();

            for (int i = 0; i < accountsAvailable.length; i++) {
                settingsAccounts.add(accountsAvailable[i].name);
            }

            for (int i = 0; i < accountList.size(); i++) {
                if ("vnd.android.cursor.item/vnd.sonyericsson.note.evernote"
                        .equals(accountList.get(i).getAccountType())) {
                    noteAccounts.add(accountList.get(i).getAccountName());
                }
            }

            // Loops over all notes accounts, but only those of the remote type can be queued, so
            // the local account is never removed here.
            for (int accountCount = 0; accountCount < accountList.size(); accountCount++) {
                if (!settingsAccounts.contains(accountList.get(accountCount).getAccountName())) {
                    if ("vnd.android.cursor.item/vnd.sonyericsson.note.evernote".equals(accountList
                            .get(accountCount).getAccountType())) {
                        noteAccountNametoRemove
                                .add(accountList.get(accountCount).getAccountName());
                    }
                }
            }

            // A system account with no matching notes account of the type is removed from the
            // system.
            for (int i = 0; i < accountsAvailable.length; i++) {
                if (!noteAccounts.contains(accountsAvailable[i].name)) {
                    settingsAccountToRemove.add(accountsAvailable[i]);
                }
            }
        }

        if (noteAccountNametoRemove.size() > 0) {
            for (int j = 0; j < noteAccountNametoRemove.size(); j++) {
                // The account to delete is built from only its name and type. deleteAccount is
                // expected to match on those two fields.
                NoteSyncAccountManager.SyncNoteAccount accountToRevoke =
                        new NoteSyncAccountManager.SyncNoteAccount();
                accountToRevoke.setAccountName(noteAccountNametoRemove.get(j));
                accountToRevoke.setAccountType("vnd.android.cursor.item/vnd.sonyericsson.note.evernote");
                noteAccountMgr.deleteAccount(context, accountToRevoke);
            }
        }

        /* Removing account from settings */
        if (settingsAccountToRemove.size() > 0) {
            for (int i = 0; i < settingsAccountToRemove.size(); i++) {
                // Passing null for both the callback and the handler makes the removal
                // fire-and-forget, and its result is never checked.
                systemAccountMgr.removeAccount((settingsAccountToRemove.get(i)), null, null);
            }
        }
    }

}
