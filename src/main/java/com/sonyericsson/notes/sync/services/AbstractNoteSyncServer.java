/*
 * Defines the contract that a remote note-sync backend implements, plus the value types passed
 * across it: NoteMetaInfo for per-note server records, ServerToken for the result of connect, and
 * NoteServerException with an ErrorCode for failures. A caller first authenticates with connect,
 * then reads server metadata with getServerNoteInfo and moves individual notes by uid. Because
 * create, update and decompose take no note argument, an implementation has to keep state between
 * calls. compose stages a local note before create or update sends it, and pull fills the cache
 * that getNoteInternalData and decompose read from.
 */
package com.sonyericsson.notes.sync.services;

import com.sonyericsson.notes.Note;

import java.util.HashMap;

/**
 * A fundament layer for sync service, to manage the interaction between
 * local note app and the remote server<br>
 */
public abstract class AbstractNoteSyncServer {

    /**
     * Stands for an "create" action
     */
    public static final int ACTION_CREATE = 0;
    /**
     * Stands for an "deleted" action
     */
    public static final int ACTION_DELETE = 1;
    /**
     * Stands for an "modify" action
     */
    public static final int ACTION_UPDATE = 3;

    /**
     * this class showes the note meta info to the server<br>
     */
    public static class NoteMetaInfo {
        /**
         * Note id<br>
         */
        public long mNoteID;
        /**
         * The USN reresents the version of the note in server<br>
         */
        public int mUSN;
        /**
         * The action to be done upon the note<br>
         */
        public int mAction;
        /**
         * Record created time in ms<br>
         */
        public long mCreatedTime;
        /**
         * Record deleted time in ms<br>
         */
        public long mDeletedTime;
        /**
         * Note sync uid<br>
         */
        public String mSyncUID;
        /**
         * Flag to indicate if the note is modifield later than sync time<br>
         */
        public int mIsDirty;
        /**
         * Record updated time in ms<br>
         */
        public long mUpdatedTime;
    }

    /**
     * This class is just a placehold<br>
     */
    public abstract static class NoteData {

    }

    /**
     * This class is to show the exceptions to the upper layer<br>
     */
    public static class NoteServerException extends Exception {

        /**
         * Kept separately from the superclass message: no message is passed to super, so
         * getMessage() returns null and toString is the way to read the text.
         */
        private ErrorCode mErrorCode;
        private String mErrorString;

        /**
         * Construction method for NoteServerException<br>
         */
        public NoteServerException(ErrorCode errorCode, String errorString) {
            // Both values are stored as given with no check. A null errorCode makes toString throw
            // NullPointerException, so callers must always pass a code.
            mErrorCode = errorCode;
            mErrorString = errorString;
        }

        /**
         * get the error code to notifiy what exactly the exception is comming
         * from<br>
         */
        public ErrorCode getErrorCode() {
            // Lets callers branch on the cause, such as BAD_USER_PASSWORD versus
            // BAD_NETCONNECTTION, without parsing the message text.
            return mErrorCode;
        }

        /**
         * Convert the exception to string so that exception can be printed<br>
         */
        @Override
        public String toString() {
            // Plain concatenation with no separator, so the message should end with its own
            // spacing. For example, "Login failed: " with BAD_USER_PASSWORD gives "Login failed:
            // BAD_USER_PASSWORD". A null message is printed as "null".
            return mErrorString + mErrorCode.toString();
        }

        /**
         * Types of errors that can occur<br>
         */
        public enum ErrorCode {
            /**
             * Unknown errors<br>
             */
            BAD_UNKNOW,
            /**
             * Bad or wrong format of the data<br>
             */
            BAD_DATA_FORMAT,
            /**
             * Bad net connection<br>
             */
            BAD_NETCONNECTTION,
            /**
             * Bad storage<br>
             */
            BAD_STORAGE,
            /**
             * Bad user account<br>
             */
            BAD_USER_ACCOUNT,
            /**
             * Bad user password<br>
             */
            BAD_USER_PASSWORD,
            /**
             * Bad action type<br>
             */
            BAD_ACTIOB_TYPE,
        }
    }

    /**
     * This class is to be returned to upper layer when authentication succeeds<br>
     */
    public static class ServerToken {
        /**
         * Public and non-final, so any holder can change either field after construction.
         */
        public long mExpireTime;
        public String mToken;

        /**
         * Creation method for this class
         * 
         * @param expire Expire time of the token in ms
         * @param token Token value
         */
        public ServerToken(long expire, String token) {
            // No validation is done, so a null token or any expire value is kept as passed.
            mExpireTime = expire;
            mToken = token;
        }
    }

    /**
     * Connect to the server<br>
     *
     * @param userAccount user account
     * @param password user password
     * @return the server token
     * @throws NoteServerException
     * @see com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.ServerToken
     */
    public abstract ServerToken connect(String userAccount, String password)
            throws NoteServerException;

    /**
     * get note metainfo from server<br>
     */
    public abstract HashMap<String, NoteMetaInfo> getServerNoteInfo() throws NoteServerException;

    /**
     * Cancel the connection<br>
     *
     * @throws NoteServerException
     */
    public abstract void cancel() throws NoteServerException;

    /**
     * Compose the local note for upload to server<br>
     *
     * @param note the note to upload
     * @throws NoteServerException
     */
    public abstract void compose(Note note) throws NoteServerException;

    /**
     * Remote delete note<br>
     * @param uid sync uid
     */
    public abstract void delete(String uid) throws NoteServerException;

    /**
     * Pull data from server<br>
     * @param uid sync uid
     */
    public abstract void pull(String uid) throws NoteServerException;

    /**
     * Remote update sync info<br>
     * @param uid sync uid
     * @throws NoteServerException 
     */
    public abstract int update(String uid) throws NoteServerException;

    /**
     * Remote create note <br>
     * @throws NoteServerException 
     */
    public abstract String create() throws NoteServerException;
    /**
     * get the note data from internal cache which is downloaded from server
     *
     * @return the NoteData from server
     */
    protected abstract NoteData getNoteInternalData();

    /**
     * decompose the data from server to local note<br>
     */
    public abstract Note decompose() throws NoteServerException;
}
