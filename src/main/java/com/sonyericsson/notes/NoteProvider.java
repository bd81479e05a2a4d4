/*
 * The content provider that holds all of the app's stored data in one SQLite database: the notes
 * table, with the columns named in Note.Columns, and the accounts table, with the columns named in
 * Note.NoteAccount, which is created holding the Local account as row 1. Notes are served at
 * CONTENT_URI and CONTENT_URI/<id>, accounts at Note.NoteAccount.CONTENT_ACCOUNT_URI and
 * .../accounts/<id>. A caller's selection is passed to SQLite unchanged; an item uri only adds its
 * _id as a parameter. Query cursors watch their table's uri, and every write notifies it.
 */
package com.sonyericsson.notes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class NoteProvider extends ContentProvider {

    private static final String AUTHORITY = "com.sonyericsson.notes.provider.Note";

    /**
     * Uri of the notes table; append a row id for one note.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    private static final String DATABASE_NAME = "notes.db";

    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NOTES = "notes";

    private static final String TABLE_ACCOUNTS = "accounts";

    /**
     * Where clause that an item uri adds; its id is passed as the first argument.
     */
    private static final String ID_WHERE = "_id=?";

    /**
     * Uri kinds returned by sUriMatcher.
     */
    private static final int NOTES = 1;
    private static final int NOTE_ID = 2;
    private static final int ACCOUNTS = 3;
    private static final int ACCOUNT_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, TABLE_NOTES, NOTES);
        sUriMatcher.addURI(AUTHORITY, TABLE_NOTES + "/#", NOTE_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_ACCOUNTS, ACCOUNTS);
        sUriMatcher.addURI(AUTHORITY, TABLE_ACCOUNTS + "/#", ACCOUNT_ID);
    }

    private DatabaseHelper mOpenHelper;

    /**
     * Creates both tables at first open. The columns follow the order of Note.Columns.INDEX_*;
     * deleted, isdirty and usn start at 0, and sync_uid stays NULL until a sync sets it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NOTES + " ("
                    + Note.Columns._ID + " INTEGER PRIMARY KEY,"
                    + Note.Columns.NAME_TITLE + " TEXT,"
                    + Note.Columns.NAME_BODY + " TEXT,"
                    + Note.Columns.NAME_CREATED_DATE + " INTEGER,"
                    + Note.Columns.NAME_MODIFIED_DATE + " INTEGER,"
                    + Note.Columns.NAME_DELETED_DATE + " INTEGER DEFAULT 0,"
                    + Note.Columns.NAME_META_INFO + " TEXT,"
                    + Note.Columns.NAME_DOODLE_PATH + " TEXT,"
                    + Note.Columns.NAME_VOICE_PATH + " TEXT,"
                    + Note.Columns.NAME_BACKGROUND + " TEXT,"
                    + Note.Columns.NAME_SYNC_UID + " TEXT,"
                    + Note.Columns.NAME_IS_DIRTY + " INTEGER DEFAULT 0,"
                    + Note.Columns.NAME_USN + " INTEGER DEFAULT 0,"
                    + Note.Columns.NAME_ACCOUNT_ID + " INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " ("
                    + Note.NoteAccount._ID + " INTEGER PRIMARY KEY,"
                    + Note.NoteAccount.DISPLAY_NAME + " TEXT,"
                    + Note.NoteAccount.ACCOUNT_TYPE + " TEXT"
                    + ");");
            // The code takes row 1 to be the Local account and compares its name with "Local".
            ContentValues local = new ContentValues();
            local.put(Note.NoteAccount._ID, 1);
            local.put(Note.NoteAccount.DISPLAY_NAME, "Local");
            local.put(Note.NoteAccount.ACCOUNT_TYPE,
                    "vnd.android.cursor.item/vnd.sonyericsson.note.local");
            db.insert(TABLE_ACCOUNTS, null, local);
            // The app's folders come with its database; NotesListActivity takes a missing data
            // folder to mean the storage was changed and drops the synced notes.
            AppFolderUtils.makeAppNeededFolders();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists, so there is nothing to upgrade from.
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(getTable(match), projection, whereWithId(match, selection),
                argsWithId(uri, match, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), getTableUri(match));
        return c;
    }

    /**
     * Only the two table uris take inserts; the new row's uri is returned, or null when SQLite
     * refused the row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != NOTES && match != ACCOUNTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(getTable(match), null, values);
        if (rowId < 0) {
            return null;
        }
        Uri tableUri = getTableUri(match);
        getContext().getContentResolver().notifyChange(tableUri, null);
        return ContentUris.withAppendedId(tableUri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(getTable(match), values, whereWithId(match, selection),
                argsWithId(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(getTableUri(match), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(getTable(match), whereWithId(match, selection),
                argsWithId(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(getTableUri(match), null);
        return count;
    }

    /**
     * Nothing reads a MIME type for these uris; the editor is started by explicit component.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String getTable(int match) {
        return (match == NOTES || match == NOTE_ID) ? TABLE_NOTES : TABLE_ACCOUNTS;
    }

    private static Uri getTableUri(int match) {
        return (match == NOTES || match == NOTE_ID) ? CONTENT_URI
                : Note.NoteAccount.CONTENT_ACCOUNT_URI;
    }

    /**
     * For an item uri, "_id=?" ANDed with the caller's selection; a table uri keeps the selection
     * as it came.
     */
    private static String whereWithId(int match, String selection) {
        if (match != NOTE_ID && match != ACCOUNT_ID) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return ID_WHERE;
        }
        return ID_WHERE + " AND (" + selection + ")";
    }

    /**
     * The item uri's id goes first, matching the "_id=?" that whereWithId puts first.
     */
    private static String[] argsWithId(Uri uri, int match, String[] selectionArgs) {
        if (match != NOTE_ID && match != ACCOUNT_ID) {
            return selectionArgs;
        }
        int argCount = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[argCount + 1];
        args[0] = uri.getLastPathSegment();
        if (argCount > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, argCount);
        }
        return args;
    }
}
