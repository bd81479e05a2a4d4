/*
 * Keeps the notes app's current sync account in a lazily created singleton and manages the account
 * rows stored by the notes content provider. The current account's name and type are cached in
 * memory, read from default shared preferences on first use, and looked up in the account table to
 * get its row id. setCurrentAccount changes only the cache, and writeCurrentAccountToPreference
 * persists it. The other methods add, delete, find and list account rows, count an account's notes
 * and read a password from the system AccountManager. SyncNoteAccount is the plain value object
 * passed between them.
 */
package com.sonyericsson.notes.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.NoteProvider;

import java.util.ArrayList;

public class NoteSyncAccountManager {

    private static NoteSyncAccountManager mNoteSyncAccountManager = null;

    private String mCurrentAccountName = null;

    private String mCurrentAccountType = null;

    /**
     * Row id of the cached current account. 1 is the value used together with the Local account
     * fallback, as in deleteAccount.
     */
    private int mCurrentAccountID = 1;

    public static final String NOTE_ACCOUNT_EAS = "vnd.android.cursor.item/vnd.sonyericsson.note.eas";

    public static final String NOTE_ACCOUNT_EVERNOTE_TYPE = "vnd.android.cursor.item/vnd.sonyericsson.note.evernote";

    public static final String NOTE_ACCOUNT_LOCAL_TYPE = "vnd.android.cursor.item/vnd.sonyericsson.note.local";

    public static final String NOTE_ACCOUNT_GMAIL = "vnd.android.cursor.item/vnd.sonyericsson.note.gmail";

    public static final String LOCAL_ACCOUNT = "Local";

    public static final String KEY_CURRENT_ACCOUNT_NAME = "current_note_account_name";

    public static final String KEY_CURRENT_ACCOUNT_TYPE = "current_note_account_type";

    private static final String ACCOUNT_ORDER = "_id asc";

    public static final int ACCOUNT_CONNECTED = 1;

    public static final int ACCOUNT_CONNECTTION_TIMEOUT = 2;

    /**
     * The column order must match COLUMN_INDEX_ACCOUNT_ID, COLUMN_INDEX_DISPLAY_NAME and
     * COLUMN_INDEX_ACCOUNT_TYPE below, which are 0, 1 and 2.
     */
    static final String[] ACCOUNT_PROJECTION = new String[] {
            "_id",
            "display_name",
            "account_type"
    };

    private final int COLUMN_INDEX_DISPLAY_NAME = 1;

    private final int COLUMN_INDEX_ACCOUNT_ID = 0;

    private final int COLUMN_INDEX_ACCOUNT_TYPE = 2;

    /**
     * Used only by getNoteCount, which reads nothing but the row count.
     */
    static final String[] NOTE_PROJECTION = new String[] {
            "_id",
            "meta_info",
            "title",
            "body",
            "doodle_path",
            "voice_path",
            "background",
            "modified"
    };

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private NoteSyncAccountManager() {
    }

    static synchronized public NoteSyncAccountManager getInstance() {
        if (mNoteSyncAccountManager == null) {
            synchronized (NoteSyncAccountManager.class) {
                mNoteSyncAccountManager = new NoteSyncAccountManager();
            }
        }
        return mNoteSyncAccountManager;
    }

    /**
     * The preference and table lookup runs only when the cached name or type is null; later calls
     * rebuild the account from the cache. On first use with no stored preference, the name falls
     * back to Local and the type to the local type. A null context gives null.
     */
    public SyncNoteAccount getCurrentAccount(Context context) {
        SyncNoteAccount currentAccount = null;
        if (context != null) {
            if ((mCurrentAccountName == null) || (mCurrentAccountType == null)) {
                mCurrentAccountName = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(KEY_CURRENT_ACCOUNT_NAME, LOCAL_ACCOUNT);
                mCurrentAccountType = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(KEY_CURRENT_ACCOUNT_TYPE, NOTE_ACCOUNT_LOCAL_TYPE);
                String where = "display_name= ? and account_type= ?";
                String[] whereArgs = new String[] {
                        mCurrentAccountName, mCurrentAccountType
                };

                Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                        ACCOUNT_PROJECTION, where, whereArgs, ACCOUNT_ORDER);
                // If the provider returns no cursor, the id keeps its previous value, which is 1
                // on first use.
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        mCurrentAccountID = c.getInt(COLUMN_INDEX_ACCOUNT_ID);

                        c.close();
                    } else {
                        c.close();
                        return null;
                    }

                }
            }

            // A new object is built on each call, so changing it does not change the cache.
            currentAccount = new SyncNoteAccount();
            currentAccount.setAccountName(mCurrentAccountName);
            currentAccount.setAccountType(mCurrentAccountType);
            currentAccount.setAccountID(mCurrentAccountID);
        }
        return currentAccount;
    }

    /**
     * An empty cache is first reset to the Local account, so the stored values are never null.
     * Name and type are saved in two separate edits with apply, which writes in the background.
     */
    public void writeCurrentAccountToPreference(Context context) {
        if (context != null) {
            if ((mCurrentAccountName == null) || (mCurrentAccountType == null)) {
                mCurrentAccountName = LOCAL_ACCOUNT;
                mCurrentAccountType = NOTE_ACCOUNT_LOCAL_TYPE;
            }
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(
                            KEY_CURRENT_ACCOUNT_NAME, mCurrentAccountName)
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(
                            KEY_CURRENT_ACCOUNT_TYPE, mCurrentAccountType)
                    .apply();
        }
    }

    /**
     * Only the in-memory cache changes; nothing is stored until writeCurrentAccountToPreference
     * runs. A null context or account leaves the cache as it was.
     */
    public void setCurrentAccount(Context context, SyncNoteAccount currentAccount) {
        if (context != null) {
            if (currentAccount != null) {
                mCurrentAccountName = currentAccount.getAccountName();
                mCurrentAccountType = currentAccount.getAccountType();
                mCurrentAccountID = currentAccount.getAccountID();
            }
        }
    }

    /**
     * The Local account is never deleted. Deleting the current account first moves the cache back
     * to Local with id 1.
     */
    public void deleteAccount(Context context, SyncNoteAccount account) {
        if (account == null || account.getAccountName().equals(LOCAL_ACCOUNT))
            return;
        if (account.getAccountName().equals(mCurrentAccountName)
                && account.getAccountType().equals(mCurrentAccountType)) {
            mCurrentAccountName = NoteSyncAccountManager.LOCAL_ACCOUNT;
            mCurrentAccountType = NoteSyncAccountManager.NOTE_ACCOUNT_LOCAL_TYPE;
            mCurrentAccountID = 1;
        }
        String[] PROJECTION = new String[] {
                "_id",
                "display_name",
                "account_type"
        };

        final String ACCOUNT_ORDER = "_id asc";

        String where = "display_name= ? and account_type= ?";
        String[] whereArgs = new String[] {
                account.getAccountName(), account.getAccountType()
        };

        Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                PROJECTION, where, whereArgs, ACCOUNT_ORDER);
        if (c != null) {

            if (c.getCount() > 0) {
                c.moveToFirst();
                int accountId = c.getInt(COLUMN_INDEX_ACCOUNT_ID);

                Uri noteUri = ContentUris.withAppendedId(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                        accountId);
                // The row is deleted through its id URI together with the same name and type
                // filter. The preferences are then rewritten, so the stored current account
                // follows the cache, which is Local if the deleted account was current.
                context.getContentResolver().delete(noteUri, where, whereArgs);
                writeCurrentAccountToPreference(context);
            }
            c.close();
        }
    }

    /**
     * Inserts a row only when no row with the same name and type exists, and never adds the Local
     * account. If the query returns no cursor, the row is inserted without that check.
     */
    public void addAccount(Context context, SyncNoteAccount account) {
        if (account.getAccountName().equals(LOCAL_ACCOUNT)) {
            return;
        }

        // if the account has already been added. will not add it again.

        String where = "display_name= ? and account_type= ?";
        String[] whereArgs = new String[] {
                account.getAccountName(), account.getAccountType()
        };

        Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                ACCOUNT_PROJECTION, where, whereArgs, ACCOUNT_ORDER);
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return;
            } else {
                c.close();
            }
        }
        ContentValues updateValues = new ContentValues();
        updateValues.put("account_type", account.getAccountType());
        updateValues.put("display_name", account.getAccountName());

        context.getContentResolver().insert(Note.NoteAccount.CONTENT_ACCOUNT_URI, updateValues);

    }

    /**
     * Finds the system account whose type and name match and returns its stored password, or null
     * when none matches.
     */
    public String getAccountPassword(Context context, SyncNoteAccount account) {
        String password = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(account.getAccountType());
        if (accounts.length > 0) {
            for (Account acc : accounts) {
                if (acc.name.equals(account.getAccountName())) {
                    password = accountManager.getPassword(acc);
                    return password;
                }
            }
        }
        return password;
    }

    /**
     * Returns every account row ordered by id ascending; the list is empty when the query gives no
     * cursor.
     */
    public ArrayList<SyncNoteAccount> getAccountLists(Context context) {
        ArrayList<SyncNoteAccount> accList = new ArrayList<SyncNoteAccount>();

        Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                ACCOUNT_PROJECTION, null, null, ACCOUNT_ORDER);
        if (c != null) {
            while (c.moveToNext()) {
                SyncNoteAccount account = new SyncNoteAccount();
                account.setAccountName(c.getString(COLUMN_INDEX_DISPLAY_NAME));
                account.setAccountType(c.getString(COLUMN_INDEX_ACCOUNT_TYPE));
                account.setAccountID(c.getInt(COLUMN_INDEX_ACCOUNT_ID));
                accList.add(account);
            }
            c.close();
        }

        return accList;
    }

    public boolean isAccountChanged() {
        return false;
    }

    /**
     * Looks up one row by name and type and returns an account carrying that row's id, or null
     * when there is no such row or no cursor.
     */
    public SyncNoteAccount getNoteAccount(Context context, String displayName, String type) {
        SyncNoteAccount account = null;
        SyncNoteAccount result = new SyncNoteAccount();
        String where = "display_name= ? and account_type= ?";
        String[] whereArgs = new String[] {
                displayName, type
        };

        Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                ACCOUNT_PROJECTION, where, whereArgs, ACCOUNT_ORDER);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                result.setAccountName(displayName);
                result.setAccountType(type);
                result.setAccountID(c.getInt(COLUMN_INDEX_ACCOUNT_ID));
                account = result;

                c.close();

            } else {
                c.close();
            }
        }

        return account;
    }

    /**
     * Looks up a row by its id. Since the id is an int, the concatenated filter is always numeric.
     * Returns null when no row has that id.
     */
    public SyncNoteAccount getNoteAccount(Context context, int accountID) {
        SyncNoteAccount account = new SyncNoteAccount();
        String where = "_id=" + accountID;

        Cursor c = context.getContentResolver().query(Note.NoteAccount.CONTENT_ACCOUNT_URI,
                ACCOUNT_PROJECTION, where, null, ACCOUNT_ORDER);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                account.setAccountName(c.getString(COLUMN_INDEX_DISPLAY_NAME));
                account
                        .setAccountType(c.getString(COLUMN_INDEX_ACCOUNT_TYPE));
                account.setAccountID(accountID);
                c.close();
                return account;
            } else {
                c.close();
            }
        }

        return null;
    }

    /**
     * Counts the account's notes whose deleted column is 0, so notes marked deleted are left out.
     * Gives 0 when none match or the query returns no cursor.
     */
    public int getNoteCount(Context context, SyncNoteAccount noteAccount) {
        int count = 0;
        String where = "account_id=" + noteAccount.getAccountID() + " AND "
                + "deleted= 0";
        Cursor c = context.getContentResolver().query(NoteProvider.CONTENT_URI, NOTE_PROJECTION,
                where, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                count = c.getCount();
            }
            c.close();
        }
        return count;
    }

    /**
     * Plain value object for an account: name, type, row id and a connection flag. The id is 1
     * until it is set.
     */
    public static class SyncNoteAccount {

        private String mName = null;

        private String mType = null;

        private int mID = 1;

        /**
         * Changed only through setConnected.
         */
        private boolean isConnected = false;

        public String getAccountName() {
            return mName;
        }

        public String getAccountType() {
            return mType;
        }

        public void setAccountName(String name) {
            mName = name;
        }

        public void setAccountType(String type) {
            mType = type;
        }

        public int getAccountID() {
            return mID;
        }

        public void setAccountID(int id) {
            mID = id;
        }

        public void setConnected(boolean status) {
            isConnected = status;
        }

        public boolean isConnected() {
            return isConnected;
        }

        /**
         * Compares name and type only; the id and the connection flag are ignored, and a null
         * argument gives false.
         */
        public boolean accountsEquals(SyncNoteAccount account) {
            if ((account == null) || !account.getAccountName().equals(this.mName)
                    || !account.getAccountType().equals(this.mType)) {
                return false;
            }
            return true;
        }
    }
}
