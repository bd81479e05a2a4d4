/*
 * Describes a stored note. Nested column classes give the table's column names and the positions
 * at which the cursor constructor reads each field, plus the accounts table's columns and content
 * uri. A Note is either blank (id -1) or filled from one cursor row.
 */
package com.sonyericsson.notes;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class Note {

    public static final class Columns implements BaseColumns{

        private Columns(){
            //EMPTY
        }

        public static final String NAME_TITLE="title";
        public static final String NAME_BODY="body";
        public static final String NAME_DOODLE_PATH="doodle_path";
        public static final String NAME_CREATED_DATE="created";
        public static final String NAME_MODIFIED_DATE="modified";
        public static final String NAME_DELETED_DATE="deleted";
        public static final String NAME_META_INFO = "meta_info";
        public static final String NAME_VOICE_PATH = "voice_path";
        public static final String NAME_BACKGROUND = "background";
        public static final String NAME_SYNC_UID    = "sync_uid";
        public static final String NAME_IS_DIRTY = "isdirty";
        public static final String NAME_USN = "usn";
        public static final String NAME_ACCOUNT_ID = "account_id";

        /**
         * These positions must match the column order of any cursor passed to Note(Cursor), from 0
         * for id through 13 for account id. Otherwise fields get values from the wrong columns.
         */
        public static final int INDEX_ID=0;
        public static final int INDEX_TITLE=1;
        public static final int INDEX_BODY=2;
        public static final int INDEX_CREATED_DATE=3;
        public static final int INDEX_MODIFIED_DATE=4;
        public static final int INDEX_DELETE_DATE=5;
        public static final int INDEX_META_INFO = 6;
        public static final int INDEX_DOODLE_PATH = 7;
        public static final int INDEX_VOICE_PATH = 8;
        public static final int INDEX_BACKGROUND = 9;
        public static final int INDEX_SYNC_UID    = 10;
        public static final int INDEX_IS_DIRTY = 11;
        public static final int INDEX_USN = 12;
        public static final int INDEX_ACCOUNT_ID = 13;
    }

    public static final class NoteAccount implements BaseColumns {

        public static final String ACCOUNT_TYPE = "account_type";

        public static final String DISPLAY_NAME = "display_name";

        /**
         * Content uri of the notes provider's accounts table, whose columns are named here.
         */
        public static final Uri CONTENT_ACCOUNT_URI =
                Uri.parse("content://com.sonyericsson.notes.provider.Note/accounts");

        private NoteAccount() {
            // EMPTY
        }
    }

    public Note() {
        // An id of -1 tells a Note built this way apart from one read from a stored row.
        mId = -1;
    }

    /**
     * Reads every column by fixed index and does not look up names, so the cursor must already be
     * on the target row and follow the Columns.INDEX_ order.
     */
    public Note(final Cursor cursor) {
        mId = cursor.getInt(Columns.INDEX_ID);
        mTitle = cursor.getString(Columns.INDEX_TITLE);
        mBody = cursor.getString(Columns.INDEX_BODY);
        mCreatedDate = cursor.getLong(Columns.INDEX_CREATED_DATE);
        mModifiedDate = cursor.getLong(Columns.INDEX_MODIFIED_DATE);
        mDeletedDate = cursor.getLong(Columns.INDEX_DELETE_DATE);
        mMetaInfo = cursor.getString(Columns.INDEX_META_INFO);
        mDoodlePath = cursor.getString(Columns.INDEX_DOODLE_PATH);
        mVoicePath = cursor.getString(Columns.INDEX_VOICE_PATH);
        mBackground = cursor.getString(Columns.INDEX_BACKGROUND);
        mSyncUID = cursor.getString(Columns.INDEX_SYNC_UID);
        // Only the stored value 1 counts as dirty. Any other integer gives false.
        mIsDirty = cursor.getInt(Columns.INDEX_IS_DIRTY) == 1 ? true : false;
        mUSN = cursor.getInt(Columns.INDEX_USN);
        mAccountId = cursor.getInt(Columns.INDEX_ACCOUNT_ID);
    }


    public int mId;
    public String mTitle;
    public String mBody;
    public String mDoodlePath;
    public long mCreatedDate;
    public long mModifiedDate;
    public long mDeletedDate;
    public String mMetaInfo;
    public String mVoicePath;
    public String mBackground;
    public String mSyncUID;
    public boolean mIsDirty;
    public int mUSN;
    /**
     * No column index is defined for this field, so the cursor constructor leaves it null.
     */
    public String mXhtmlPath;
    public int mAccountId;
}
