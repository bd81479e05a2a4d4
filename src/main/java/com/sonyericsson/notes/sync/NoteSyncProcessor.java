/*
 * Drives note synchronization between the local notes content provider and a remote
 * AbstractNoteSyncServer, one request at a time. A caller first supplies context, server and
 * account, then starts a connect, send or bidirectional sync. Each start stores the action in the
 * shared SyncRequest and launches a new NoteSyncThread, which processes it while holding that
 * request's lock. The worker reads local rows, pushes or pulls notes, writes results back through
 * the content resolver, and posts NoteSyncActoin results through a Handler. processMessage then
 * maps each operation type to a NoteProcessObserver callback on the handler's thread, while
 * cancelSync sets a flag the send and receive loops check before each note.
 */
package com.sonyericsson.notes.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.NoteDeleteMaster;
import com.sonyericsson.notes.NoteMetaInfo;
import com.sonyericsson.notes.NoteProvider;
import com.sonyericsson.notes.Utils;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <code><pre>
 * CLASS:
 *      control the sync procedure. How to send and receive notes in particular of
 * AbstractNoteSyncServer.Clients need implement apis in NoteProcessObserver in woder 
 * to know current process.
 *      This class is singleton.
 *      
 *
 *  RESPONSIBILITIES:
 *      control the sync procedure.
 *
 *  COLABORATORS:
 *      AbstractNoteSyncServer
 *      SyncNoteAccount
 *      NoteProcessObserver
 *
 *  USAGE:
 *      See each method.
 * </pre></code>
 */
public class NoteSyncProcessor {

    private static final String TAG = NoteSyncProcessor.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Request codes stored in SyncRequest; processSyncRequest acts on CONNECT, SEND, RECEIVE and
     * BIDISYNC, while NONE and any other value fall to the default case and do nothing.
     */
    private static final int SYNC_ACTION_NONE = 0;
    private static final int SYNC_ACTION_CONNECT = 1;
    private static final int SYNC_ACTION_SEND = 2;
    private static final int SYNC_ACTION_RECEIVE = 3;
    private static final int SYNC_ACTION_GET_SERVERNOTES_INFO = 4;
    private static final int SYNC_ACTION_CANCEL = 5;
    private static final int SYNC_ACTION_BIDISYNC = 6;

    /**
     * Lazily created single instance; volatile so a reference written by one thread is seen by the
     * others.
     */
    private static volatile NoteSyncProcessor mNoteSyncProcessor = null;

    private Context mContext;

    /**
     * Replaced by a fresh thread on every start call, since a Java Thread can only be started
     * once; earlier threads are not joined.
     */
    private NoteSyncThread mNoteSyncThread = new NoteSyncThread();

    /**
     * Checked before each note in sendNotes and receiveNotes; every start call and setContext
     * reset it to false, so a cancel issued before a new request is forgotten.
     */
    private volatile boolean mSyncCanceled = false;


    /**
     * Account being synced; processSyncRequest does nothing while it is null, and bidiSyncNote
     * dereferences it directly.
     */
    private NoteSyncAccountManager.SyncNoteAccount mNoteAccount = null;


    /**
     * Echoed back to the observer in connect-complete and completion results; this class does not
     * otherwise read it.
     */
    private boolean mIsSyncContinue = false;
    /**
     * Single shared request object: the start methods overwrite its action, and its monitor makes
     * the worker threads run one after another.
     */
    private SyncRequest mSyncRequest = new SyncRequest(SYNC_ACTION_NONE, this);
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this processor, and observer callbacks run on that thread.
     */
    private Handler mHandler = new MessageHandle();
    private NoteProcessObserver mNoteProcessObserver;
    private AbstractNoteSyncServer mSyncServer;
    private NoteSyncAccountManager mNoteSyncAccountManager = NoteSyncAccountManager.getInstance();

    /**
     * The observer starts unset, so results are dropped until registerObserver is called.
     */
    private NoteSyncProcessor() {
        mNoteProcessObserver = null;
    }

    /**
     * Creates the instance on the first call; construction also creates the Handler, so that first
     * call must come from a thread with a Looper.
     */
    public static NoteSyncProcessor getInstance() {
        if (mNoteSyncProcessor == null) {
            mNoteSyncProcessor = new NoteSyncProcessor();
        }
        return mNoteSyncProcessor;
    }

    /**
     * Drops the static reference so the next getInstance builds a fresh processor with no account,
     * context or observer.
     */
    public static void desdroy() {
        mNoteSyncProcessor = null;
    }

    public void setNoteAccount(NoteSyncAccountManager.SyncNoteAccount account) {
        mNoteAccount = account;
    }

    /**
     * Must precede any request, because the worker uses the context for every content query and
     * the server for every network call.
     */
    public void setContext(Context context, AbstractNoteSyncServer SyncServer) {
        mSyncServer = SyncServer;
        mContext = context;
        mSyncCanceled = false;
    }

    /**
     * Only one observer is kept; a new registration replaces the previous one.
     */
    public void registerObserver(NoteProcessObserver syncObserver) {
        mNoteProcessObserver = syncObserver;
    }

    public void unregisterObserver() {
        mNoteProcessObserver = null;
    }

    /**
     * The outcome is not returned here; it arrives later as a SYNC_TYPE_CONNECT_COMPLETE result
     * carrying the server token.
     */
    public void connectNoteServer(boolean isContinue) {
        mSyncCanceled = false;

        mIsSyncContinue = isContinue;
        mSyncRequest.setSyncRequestType(SYNC_ACTION_CONNECT);
        mNoteSyncThread = new NoteSyncThread();
        mNoteSyncThread.start();
    }

    /**
     * Runs a send-only pass; the set of notes to upload is computed on the worker thread from the
     * account and the server's note metadata.
     */
    public void sendNote(Note note) {
        mSyncCanceled = false;
        mSyncRequest.setSyncRequestType(SYNC_ACTION_SEND);
        mNoteSyncThread = new NoteSyncThread();
        mNoteSyncThread.start();
    }

    /**
     * Requires setNoteAccount to have been called first, because the account type is read without
     * a null check.
     */
    public void bidiSyncNote(boolean isContinue) {

        // Local accounts are never synchronized.
        if (!mNoteAccount.getAccountType().equals("vnd.android.cursor.item/vnd.sonyericsson.note.local")) {
            mSyncCanceled = false;
            mIsSyncContinue = isContinue;
            mSyncRequest.setSyncRequestType(SYNC_ACTION_BIDISYNC);
            mNoteSyncThread = new NoteSyncThread();
            mNoteSyncThread.start();
        }
    }


    /**
     * Only sets the flag: a server call already running finishes, and the loop stops before the
     * next note.
     */
    public void cancelSync() {
        mSyncCanceled = true;
    }

    /**
     * Runs on the handler's thread and drops the message when no observer is registered. Per-note
     * sending and receiving share onSyncOneNoteComplete, so the result's operation type is the
     * only thing telling them apart.
     */
    void processMessage(android.os.Message msg) {
        if (mNoteProcessObserver != null) {
            NoteSyncActoin result = (NoteSyncActoin)msg.obj;

            switch (result.getOperationType()) {
                case SYNC_TYPE_SENDING:
                    mNoteProcessObserver.onSyncOneNoteComplete(result);
                    break;
                case SYNC_TYPE_SEND_COMPLETE:
                    mNoteProcessObserver.onSendingAllComplete(result);
                    break;
                case SYNC_TYPE_RECEIVING:
                    mNoteProcessObserver.onSyncOneNoteComplete(result);
                    break;
                case SYNC_TYPE_RECEIVE_COMPLETE:
                    mNoteProcessObserver.onReceivingAllComplete(result);
                    break;
                case SYNC_TYPE_COMPLETE:
                    mNoteProcessObserver.onSyncCommpleted(result);
                    break;
                case SYNC_TYPE_CONNECT_COMPLETE:
                    mNoteProcessObserver.onServerConnected(result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards every message to processMessage so observer dispatch stays in the outer class.
     */
    private class MessageHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    private class NoteSyncThread extends Thread {

        /**
         * The action that the start call creating this thread stored, so a later start cannot
         * replace it before this thread runs. The first, never started thread is built before the
         * request exists.
         */
        private final int mAction;

        public NoteSyncThread() {
            mAction = mSyncRequest == null ? SYNC_ACTION_NONE : mSyncRequest.mSyncAction;
        }

        @Override
        public void run() {
            // Holding the shared request's lock serializes concurrent workers; each one puts back
            // its own action before it acts.
            synchronized (mSyncRequest) {
                mSyncRequest.setSyncRequestType(mAction);
                mSyncRequest.processSyncRequest();
            }
        }

    }

    private class SyncRequest {

        /**
         * Holds one of the SYNC_ACTION_ codes; 0 is the same value as SYNC_ACTION_NONE.
         */
        private int mSyncAction = SYNC_ACTION_NONE;

        public SyncRequest(int syncActionType, NoteSyncProcessor processor) {
            mNoteSyncProcessor = processor;
            mSyncAction = syncActionType;
        }

        public void setSyncRequestType(int syncActionType) {
            mSyncAction = syncActionType;
        }

        /**
         * Runs on a worker thread. A NoteServerException from any step ends the request with a
         * failed SYNC_TYPE_COMPLETE result carrying the count reached so far; with no account set,
         * nothing is done and nothing is reported.
         */
        public void processSyncRequest() {
            // Only BIDISYNC adds to it; for example 3 notes sent and 2 received give 5, reported
            // as both progress and total.
            int totalCounter = 0;
            if (mNoteAccount != null) {
                try {
                    switch (mSyncAction) {
                        case SYNC_ACTION_CONNECT:
                            String name = mNoteAccount.getAccountName();

                            // The password is looked up through the account manager on each
                            // connect rather than kept in this class.
                            String password = mNoteSyncAccountManager
                                    .getAccountPassword(mContext, mNoteAccount);
                            AbstractNoteSyncServer.ServerToken token = mSyncServer.connect(name, password);
                            sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                                    NoteSyncActoin.SyncOperationType.SYNC_TYPE_CONNECT_COMPLETE, 0, 0,
                                    mIsSyncContinue, token));
                            break;

                        case SYNC_ACTION_SEND:
                            // Send and receive each build the full bidirectional set from the
                            // current server metadata, then use only their own half of it.
                            BidiSyncNotesSet bidiSync = new BidiSyncNotesSet();
                            HashMap<String, AbstractNoteSyncServer.NoteMetaInfo> metaNoteInServer = mSyncServer.getServerNoteInfo();
                            bidiSync.generate(mContext, mNoteAccount, metaNoteInServer);

                            sendNotes(bidiSync);
                            break;
                        case SYNC_ACTION_RECEIVE:
                            bidiSync = new BidiSyncNotesSet();
                            metaNoteInServer = mSyncServer.getServerNoteInfo();
                            bidiSync.generate(mContext, mNoteAccount, metaNoteInServer);
                            receiveNotes(bidiSync);

                            break;
                        case SYNC_ACTION_BIDISYNC:
                            metaNoteInServer = mSyncServer.getServerNoteInfo();
                            bidiSync = new BidiSyncNotesSet();
                            bidiSync.generate(mContext, mNoteAccount, metaNoteInServer);
                            // Sending runs before receiving over the same computed set, so the
                            // notes to receive are not recomputed after the uploads.
                            totalCounter += sendNotes(bidiSync);
                            totalCounter += receiveNotes(bidiSync);

                            sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                                    NoteSyncActoin.SyncOperationType.SYNC_TYPE_COMPLETE, totalCounter,
                                    totalCounter, mIsSyncContinue, null));
                            break;
                        default:
                            break;
                    }

                }  catch (AbstractNoteSyncServer.NoteServerException e) {
                    sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_FAILED,
                            NoteSyncActoin.SyncOperationType.SYNC_TYPE_COMPLETE, totalCounter, totalCounter,
                            mIsSyncContinue, null));
                }
            }
        }
    }

    /**
     * Reads one row by primary key. If the query returns null the result is null; if it returns no
     * rows an empty Note comes back, and with several rows the last one wins. Doodle and voice
     * columns are reduced to their path part.
     */
    Note getNoteFromID(long noteID) {

        Note note = null;
        String where = "_id=" + noteID;

        Cursor result = mContext.getContentResolver().query(NoteProvider.CONTENT_URI, PROJECTION,
                where, null, null);

        if (result != null) {
            note = new Note();
            while (result.moveToNext()) {
                note.mBody = result.getString(COLUMN_INDEX_BODY);
                note.mTitle = result.getString(COLUMN_INDEX_TITLE);
                note.mDoodlePath = getFileName(result.getString(COLUMN_INDEX_DOODLE_PATH),
                        "image/png");

                note.mVoicePath = getFileName(result.getString(COLUMN_INDEX_VOICE_PATH),
                        "audio/amr");
                // Narrowed to int, so ids beyond the int range wrap around.
                note.mId = (int)result.getLong(COLUMN_INDEX_ID);
                note.mCreatedDate = result.getLong(COLUMN_INDEX_CREATE_DATE);
                note.mDeletedDate = result.getLong(COLUMN_INDEX_DELETED_DATE);
                note.mModifiedDate = result.getLong(COLUMN_INDEX_MODIFIED_DATE);
                note.mSyncUID = result.getString(COLUMN_INDEX_SYNC_UID);
                note.mUSN = result.getInt(COLUMN_INDEX_USN);

            }
            result.close();
        }

        return note;
    }

    /**
     * update the sync uid for the local note after uploaded to net.
     * @param note the note uploaded to net.
     * @param syncUID syncUID at the net.
     */
    private void updateNoteSyncUID(Note note, String syncUID) {
        if (note != null) {
            ContentValues updateValues = new ContentValues();
            // The uid and the cleared dirty flag are written in one update of the row matched by
            // its id.
            updateValues.put("sync_uid", syncUID);
            updateValues.put("isdirty", 0);
            String where = "_id=" + note.mId;
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI, updateValues, where,
                    null);

        }

    }
    /**
     * update the USN for the local note after uploaded to net.
     * @param note the note uploaded to net.
     * @param USN USN at the net.
     */
    private void updateNoteUSN(Note note, int USN) {
        if (note != null) {
            ContentValues updateValues = new ContentValues();
            // The server's usn and the cleared dirty flag are written in one update of the row
            // matched by its id.
            updateValues.put("usn", USN);
            updateValues.put("isdirty", 0);
            String where = "_id=" + note.mId;
            mContext.getContentResolver().update(NoteProvider.CONTENT_URI, updateValues, where,
                    null);

        }

    }
    /**
     * Applies a pulled note to the local row with the same sync UID; when no local row has that
     * UID nothing is written, so unknown notes are not inserted here.
     */
    private void updateNote(Note note) {
        if (note != null) {
            ContentValues updateValues = new ContentValues();
            String where = "sync_uid=?";
            // String.valueOf turns a null UID into the text "null" rather than passing null as a
            // selection argument.
            String[] whereArgs = new String[] {String.valueOf(note.mSyncUID)};
            Cursor result = mContext.getContentResolver().query(NoteProvider.CONTENT_URI,
                    PROJECTION, where, whereArgs, null);

            if (result != null) {
                if (result != null && result.getCount() == 0) {
                    result.close();
                } else {
                    result.moveToFirst();
                    String oldDoodlePath = getFileName(result.getString(COLUMN_INDEX_DOODLE_PATH),
                            "image/png");
                    String oldVoicePath = getFileName(result.getString(COLUMN_INDEX_VOICE_PATH),
                            "audio/amr");

                    // Old doodle and voice resources are cleared through Utils.clearRes before the
                    // row takes the pulled paths.
                    if (!TextUtils.isEmpty(oldDoodlePath)) {
                        Utils.clearRes(mContext, Uri.parse(oldDoodlePath));
                    }
                    if (!TextUtils.isEmpty(oldVoicePath)) {
                        Utils.clearRes(mContext, Uri.parse(oldVoicePath));
                    }

                    // meta_info is written only when the pulled note carries an XHTML body path;
                    // otherwise the stored value is left as it is.
                    if (note.mXhtmlPath != null) {
                        NoteMetaInfo metaInfo = new NoteMetaInfo();
                        metaInfo.setmHtmlBodyPathname(note.mXhtmlPath);
                        updateValues.put("meta_info", metaInfo.toString());

                    }

                    String newVoicePath = note.mVoicePath;
					String newDoodlePath = note.mDoodlePath;
                    updateValues.put("sync_uid", note.mSyncUID);
                    updateValues.put("body", note.mBody);
                    updateValues.put("doodle_path", newDoodlePath);
                    updateValues.put("voice_path", newVoicePath);
                    updateValues.put("modified", note.mModifiedDate);
                    updateValues.put("title", note.mTitle);
                    // The pulled content is stored with isdirty 0 and the server's usn.
                    updateValues.put("isdirty", 0);
                    updateValues.put("usn", note.mUSN);
                    mContext.getContentResolver().update(NoteProvider.CONTENT_URI, updateValues,
                            where, whereArgs);
                    result.close();
					// Runs after the update so media registration uses the new paths; files that
					// do not exist are skipped.
					updateVoiceAndDoodle(newVoicePath, newDoodlePath);
                }
            }
        }
    }

    /**
     * Delegates to NoteDeleteMaster with a one-element id set; only mId is read, so callers may
     * pass a Note that holds nothing but the id. Nothing is deleted when build returns null.
     */
    private void deleteNote(Note note) {
        if (note != null) {
            NoteDeleteMaster deleteMaster = NoteDeleteMaster.build(mContext, NoteDeleteMaster.PHYSICALLY);
            HashSet<Long> noteIds = new HashSet<Long>();
            noteIds.add((long)note.mId);
            if (deleteMaster != null) {
                deleteMaster.deleteNotes(noteIds);
            }
        }
    }


    /**
     * Inserts a pulled note under the current account; it is skipped when either the note or the
     * account is null.
     */
    private void createNote(Note note) {
        if (note != null && mNoteAccount != null) {
            ContentValues updateValues = new ContentValues();
            if (note.mXhtmlPath != null) {
                NoteMetaInfo metaInfo = new NoteMetaInfo();
                metaInfo.setmHtmlBodyPathname(note.mXhtmlPath);
                updateValues.put("meta_info", metaInfo.toString());
            }

            String newVoicePath = note.mVoicePath;
			String newDoodlePath = note.mDoodlePath;
            updateValues.put("account_id", Integer.valueOf(mNoteAccount.getAccountID()));
            updateValues.put("sync_uid", note.mSyncUID);
            updateValues.put("body", note.mBody);
            updateValues.put("doodle_path", newDoodlePath);
            updateValues.put("voice_path", newVoicePath);
            updateValues.put("created", note.mCreatedDate);
            updateValues.put("modified", note.mModifiedDate);
            updateValues.put("title", note.mTitle);
            updateValues.put("isdirty", 0);
            // Every new row from the server gets the same fixed background resource reference,
            // whatever the pulled content.
            updateValues.put("background",
                    Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_1").toString());
            updateValues.put("usn", note.mUSN);
            mContext.getContentResolver().insert(NoteProvider.CONTENT_URI, updateValues);
			updateVoiceAndDoodle(newVoicePath,newDoodlePath);
        }
    }

	/**
	 * Registers the voice file in the media database and asks the media scanner
	 * to scan the doodle file, when they exist.
	 */
	private void updateVoiceAndDoodle(String voicePath,String doodlePath) {

	  // The voice file needs a duration, so a MediaPlayer is opened just to read it; milliseconds
	  // are divided by 1000 with integer division, e.g. 4500 ms becomes 4 seconds.
	  if (!TextUtils.isEmpty(voicePath)) {
		  Uri voiceUri = Uri.parse(voicePath);
          if (Utils.fileExist(voiceUri)) {
            // MediaPlayer.create returns null when it cannot open the file, and then nothing is
            // registered.
            MediaPlayer player = MediaPlayer.create(mContext, voiceUri);
              try {
                  File f = new File(voiceUri.getPath());
                  if (player != null) {
                      Utils.addToMediaDB(mContext, f, player.getDuration() / 1000);
                  }
              } catch (IllegalStateException e) {

              } finally {
                     // Released in finally so the player is freed even when getDuration throws
                     // IllegalStateException.
                     if (player != null) {
                         player.release();
                     }
              }
			  }
			} 
		  // For the doodle, a scan-file broadcast asks the media scanner to index the image.
		  if (!TextUtils.isEmpty(doodlePath)) {
              Uri doodleUri = Uri.parse(doodlePath);
              if (Utils.fileExist(doodleUri)) {
                  Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                  intent.setData(doodleUri);
                  mContext.sendBroadcast(intent);
			  }	
  		  } 
      }

    /**
     * Get the path part of the uri given as a string.
     * @param strUri The uri in string type.
     * @param mediaType The file type
     * @return the path of the uri, or null if strUri is null
     */
    private String getFileName(String strUri, String mediaType) {
        String strName;
        if (strUri == null) {
            strName = null;
        } else {
            // Only the path component is kept; scheme and authority are dropped.
            Uri uri = Uri.parse(strUri);
            strName = uri.getPath();
        }
        return strName;
    }

    /**
     * Uploads each queued local change and returns how many were handled. Action 0 creates on the
     * server and stores the returned uid, 1 deletes on the server then locally, 3 updates and
     * stores the returned usn; other actions do nothing but still count. A failure on one note
     * posts a failed SYNC_TYPE_COMPLETE and the loop goes on. SEND_COMPLETE is always posted at
     * the end, even after a cancel.
     */
    public int sendNotes(BidiSyncNotesSet bidiSync) {
        HashMap<Long, AbstractNoteSyncServer.NoteMetaInfo> notesToServer = bidiSync.getNoteSetToServer();

        int counter = 0;

        for (AbstractNoteSyncServer.NoteMetaInfo each : notesToServer.values()) {
            if (mSyncCanceled) {
                break;
            }

            try {
                Note note = getNoteFromID(each.mNoteID);
                // compose runs for every action before the action is chosen, so the server is
                // given this note's content ahead of create or update.
                mSyncServer.compose(note);
                if (each.mAction == AbstractNoteSyncServer.ACTION_CREATE) {
                    String uid = mSyncServer.create();
                    updateNoteSyncUID(note, uid);
                } else if (each.mAction == AbstractNoteSyncServer.ACTION_DELETE) {
                    mSyncServer.delete(each.mSyncUID);
                    deleteNote(note);
                } else if (each.mAction == AbstractNoteSyncServer.ACTION_UPDATE) {
                    int usn = mSyncServer.update(each.mSyncUID);
                    updateNoteUSN(note, usn);
                }
                counter++;
                // Progress reports the counter against the set size, e.g. 2 of 5 after the second
                // note.
                sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                        NoteSyncActoin.SyncOperationType.SYNC_TYPE_SENDING, counter, notesToServer.size(), false,
                        null));

            } catch (AbstractNoteSyncServer.NoteServerException e) {
                sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_FAILED,
                        NoteSyncActoin.SyncOperationType.SYNC_TYPE_COMPLETE, counter, notesToServer.size(),
                        mIsSyncContinue, null));
            }
        }
        sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                NoteSyncActoin.SyncOperationType.SYNC_TYPE_SEND_COMPLETE, counter, notesToServer.size(), false,
                null));
        return counter;
    }

    /**
     * Applies server changes locally and returns how many succeeded. Action 0 pulls and inserts, 1
     * deletes the local row by id without contacting the server, 3 pulls and overwrites the row
     * with the same uid; any other action raises BAD_ACTIOB_TYPE, which is reported as failed and
     * the loop moves on.
     */
    public int receiveNotes(BidiSyncNotesSet bidiSync) {
        HashMap<String, AbstractNoteSyncServer.NoteMetaInfo> notesToLocal = bidiSync.getNoteSetToLocal();
        int counter = 0;

        for (AbstractNoteSyncServer.NoteMetaInfo each : notesToLocal.values()) {
            if (mSyncCanceled) {
                break;
            }
            try {
                if (each.mAction == AbstractNoteSyncServer.ACTION_CREATE) {
                    mSyncServer.pull(each.mSyncUID);
                    Note note = mSyncServer.decompose();
                    createNote(note);
                } else if (each.mAction == AbstractNoteSyncServer.ACTION_DELETE) {
                    Note note = new Note();
                    note.mId = (int)each.mNoteID;
                    deleteNote(note);
                } else if (each.mAction == AbstractNoteSyncServer.ACTION_UPDATE) {
                    mSyncServer.pull(each.mSyncUID);
                    Note note = mSyncServer.decompose();
                    updateNote(note);
                } else {
                    throw new AbstractNoteSyncServer.NoteServerException(
                            AbstractNoteSyncServer.NoteServerException.ErrorCode.BAD_ACTIOB_TYPE,
                             "no such operation!");
                }

                counter++;
                sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                        NoteSyncActoin.SyncOperationType.SYNC_TYPE_RECEIVING, counter, notesToLocal.size(),
                        false, null));

            } catch (AbstractNoteSyncServer.NoteServerException e) {
                sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_FAILED,
                        NoteSyncActoin.SyncOperationType.SYNC_TYPE_COMPLETE, counter, notesToLocal.size(),
                        mIsSyncContinue, null));
            }
        }

        // Unlike sendNotes, the completion result is posted only when at least one note was
        // applied, so an empty or fully failed pass posts none.
        if (counter > 0) {
            sendMessage(new NoteSyncActoin(NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS,
                    NoteSyncActoin.SyncOperationType.SYNC_TYPE_RECEIVE_COMPLETE, counter, notesToLocal.size(),
                    false, null));
        }

        return counter;
    }

    /**
     * Posting to the handler moves observer callbacks off the worker thread; progress, completion
     * and failure all take this path.
     */
    private void sendMessage(NoteSyncActoin action) {
        Message msg = new Message();
        msg.obj = action;
        mHandler.sendMessage(msg);
    }


    /**
     * Column order must match the COLUMN_INDEX_ constants below; changing one without the other
     * reads the wrong columns.
     */
    final String[] PROJECTION = new String[] {
            "_id", "title", "body", "doodle_path",
            "voice_path", "modified", "deleted",
            "created", "sync_uid", "usn"
    };

    /**
     * Positions in PROJECTION, e.g. sync_uid is element 8 and usn element 9.
     */
    final int COLUMN_INDEX_ID = 0;
    final int COLUMN_INDEX_TITLE = 1;
    final int COLUMN_INDEX_BODY = 2;
    final int COLUMN_INDEX_DOODLE_PATH = 3;
    final int COLUMN_INDEX_VOICE_PATH = 4;
    final int COLUMN_INDEX_MODIFIED_DATE = 5;
    final int COLUMN_INDEX_DELETED_DATE = 6;
    final int COLUMN_INDEX_CREATE_DATE = 7;
    final int COLUMN_INDEX_SYNC_UID = 8;
    final int COLUMN_INDEX_USN = 9;

}
