/*
 * Coordinates note synchronization for the process: it keeps one shared instance, picks a sync
 * server through NoteSyncServerFactory, and drives NoteSyncProcessor, which reports each stage
 * back through the NoteProcessObserver callbacks here. startSync either connects first, when the
 * account changed or the token timed out, and then runs the chosen direction in onServerConnected,
 * or it runs that direction at once. mIsSyncOnGoing is the shared guard that makes a second start
 * return early while one is running. For multi-account runs, startSyncAccountSequnece fills the
 * account list and onSyncCommpleted pulls the next entry until the list is used up, then forwards
 * completion to the one registered listener.
 */
package com.sonyericsson.notes.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.notes.Note;
import com.sonyericsson.notes.NotesNotificationManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;
import com.sonyericsson.notes.sync.NoteSyncActoin.SyncOperationType;
import com.sonyericsson.notes.sync.NoteSyncActoin.SyncResult;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.NoteMetaInfo;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.NoteServerException;
import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer.ServerToken;
import com.sonyericsson.notes.sync.services.NoteSyncServerFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controller of NoteSyncAccountManager, NoteSyncProcessor. 
 * it is singleton, will be used by Notes activity, Widget, Service.
 * There is only one instance in entire Process.
 * Avoid using it in UI thread.
 *
 */
public class NoteSyncManager implements NoteProcessObserver {
    private static final String TAG = NoteSyncManager.class.getSimpleName();

    public static final boolean DEBUG = false;

    public static final String NOTE_SCHEDULE_ACCOUNT_ID = "note_account_id";
    /**
     * Broadcast action of the alarm set in scheduleNextSync; the alarm carries the direction under
     * NOTE_SYNC_DIR.
     */
    public static final String NOTE_SCHEDULE_ACTION = "com.sonyericsson.notes.NOTE_SCHEDULE";
    public static final String NOTE_SYNC_DIR = "note_sync_dir";

    /**
     * Values for mSyncDir, chosen through setSyncContent; only SYNC_DIR_BIDI and
     * SYNC_DIR_UPLOAD_ONE hand work to the processor in startSync and onServerConnected.
     */
    public static final int SYNC_DIR_UPLOAD = 0;
    public static final int SYNC_DIR_DOWNLOAD = 1;
    public static final int SYNC_DIR_BIDI = 2;
    public static final int SYNC_DIR_UPLOAD_ONE = 3;
    
    private static NoteSyncManager mNoteSyncManager = null;
    
    private Context mContext;
    /**
     * Set while a connect or sync runs; startSync, startBidiSyncInMainThread and
     * connectServerInMainThread refuse to start while it is true, and onServerConnected and
     * onSyncCommpleted clear it.
     */
    private boolean mIsSyncOnGoing = false;

    /**
     * One cached server shared by every account; it is created once from the first account's type
     * and kept until setNoteSyncService replaces it.
     */
    private AbstractNoteSyncServer mCurrentSyncServer = null;
    
    private NoteProcessObserver mSyncListener = null;

    private NoteSyncAccountManager mNoteSyncAccountManager = null;

    private NoteSyncProcessor mNoteSyncProcessor = null;

    private ArrayList<SyncNoteAccount> mAccounts;
    /**
     * Set when startSync chose to connect first, so onServerConnected knows to begin the sync
     * direction afterwards; cleared after every successful connect.
     */
    private boolean mNeedStartSyncAfterConnect = false;
    private SyncNoteAccount mCurrentAccount = null;
    /**
     * Cursor into mAccounts; mAccountNumber is the list size taken when the sequence started.
     */
    private int mAccountIndex = 0;
    private int mAccountNumber = 0;

    private Note mNote = null;
    private int mSyncDir = SYNC_DIR_BIDI;

    /**
     * Both start true, so the first startSync always connects; mIsTokenInvalid is set again by
     * mHandler when the token's expiry delay runs out.
     */
    private boolean mIsAccountChanged = true;
    private boolean mIsTokenInvalid = true;

    /**
     * Registers itself with the processor, so all processor progress arrives in the callbacks
     * below.
     */
    private NoteSyncManager() {
        mNoteSyncAccountManager = NoteSyncAccountManager.getInstance();
        mNoteSyncProcessor = NoteSyncProcessor.getInstance();
        mNoteSyncProcessor.registerObserver(this);
        }

    /**
     * Get current is sync ongoing
     * @return return if sync current is on ongoing
     */
    public boolean isSyncOnGoing() {
        return mIsSyncOnGoing;
        }

    
    /**
     * Built lazily on the first call; after destroy clears the reference, the next call builds a
     * fresh manager, which registers with the processor again.
     */
    public static synchronized NoteSyncManager getInstance() {
        if (mNoteSyncManager == null) {
            synchronized(NoteSyncManager.class) {
                mNoteSyncManager = new NoteSyncManager();
                }
            }
        return mNoteSyncManager;
        }

   public static void destroy() {
       mNoteSyncManager = null;
       }

   /**
    * Returns the cached server when one exists, so noteAccount's type only matters on the first
    * call or after the cache was set to null; callers check for a null result.
    */
   private AbstractNoteSyncServer getNoteSyncService(SyncNoteAccount noteAccount) {
       if(mCurrentSyncServer == null) {
           mCurrentSyncServer = NoteSyncServerFactory.createNoteSyncServer(noteAccount.getAccountType());
           }
       return mCurrentSyncServer;
       }

   /**
    * Replaces the sync server used for the following sync operations.
    * @param sync_server . 
    */
   public void setNoteSyncService(AbstractNoteSyncServer sync_server) {
       mCurrentSyncServer = sync_server;
       }
    
    /**
     * register SyncListenor to Listen Sync Progress and other information
     * @param SyncListener
     */
    public void registerSyncListener(NoteProcessObserver SyncListener) {
        mSyncListener = SyncListener;
        }

    /**
     * unregister SyncListenor
     */
    public void unregisterSyncListener() {
        mSyncListener = null;
        }

    /**
     * Schedule next sync operation, when alarm arrived, it will trigger receiver to 
     * sync the Account with note id. Used by note sync service. 
     * @param context 
     * @param sync dir
     * @param nextTime
     */
    public void scheduleNextSync(Context context, int syncDir, long nextTime) {
        if (context != null) {
            Intent intent = new Intent(NOTE_SCHEDULE_ACTION);
            intent.putExtra(NOTE_SYNC_DIR, syncDir);
            // Request code 0 with FLAG_CANCEL_CURRENT means a new schedule replaces any alarm
            // still pending for this action; RTC_WAKEUP treats nextTime as wall-clock milliseconds
            // and wakes the device.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
            // The direction is also stored now with no note, so a later SYNC_DIR_UPLOAD_ONE run
            // without a new setSyncContent call finds mNote null.
            setSyncContent(syncDir, null);
          }
        }

    /**
     * set the sync content to receiver
     * @param sync dir
     * @param note
     */
    public void setSyncContent(int syncDir, Note note) {
        // Called before startSync to choose the direction and, for SYNC_DIR_UPLOAD_ONE, the note;
        // both persist across later syncs until replaced.
        mNote = note;
        mSyncDir = syncDir;
        }

    /**
     * cancel the sync operation.
     */
    public void cancelSync() {
        // Only forwards to the processor; this method does not clear mIsSyncOnGoing itself.
        mNoteSyncProcessor.cancelSync();
        }
    
    /**
     * start Sync, if returns false, then other background sync is On-Going
     * if account changed, then will re-connect Server.
     * if account is invalid then will connect Server again.
     * if token is avalid, then upload notes
     * @param context
     * @param account account to synchronize
     * @param isSyncContinue whether to go on with the next account afterwards
     * @return if is connect server now. if false means other Activity is Sync now.
     */
    public boolean startSync(Context context, SyncNoteAccount account, boolean isSyncContinue) {
    	// Stays false when the account is null, is the "Local" account, a sync is already running
    	// or no server exists; every path that hands work to the processor sets it true.
    	boolean isSucc = false;
    	if(account == null) {
    		Log.e("SemcNotes", "NoteSyncManager.startSync error! account is null");
    	} else if(account.getAccountName().equals("Local")) {
            NotesNotificationManager.showToast(context,
                    NotesNotificationManager.NOTIF_SYNC_INFO_ACCOUNTMANAGER_LOCAL_ACCOUNT,
                    Toast.LENGTH_LONG);
    	} else {
            if(!isSyncOnGoing()) {
                mContext = context;
                AbstractNoteSyncServer sync_server = this.getNoteSyncService(account);
                if(sync_server != null) {
                    // Comparing with the last used account decides whether the existing token can
                    // be reused; mCurrentAccount is null until the first start.
                    if(!account.accountsEquals(mCurrentAccount)) {
                        mIsAccountChanged = true;
                        } else {
                            mIsAccountChanged = false;
                            }
                    mCurrentAccount = account;
                    if(DEBUG)Log.e(TAG, ">>>NoteSyncManager.startSync, context = "+context+", Sync diretion is "+mSyncDir);
                    /* 2 Setup NoteSyncProcessor, and connect Server*/
                    mNoteSyncProcessor.setContext(context, sync_server);
                    mNoteSyncProcessor.setNoteAccount(mCurrentAccount);
                        // Example: a token that expired after an earlier run leaves
                        // mIsTokenInvalid true, so even the same account reconnects here, and the
                        // direction runs later in onServerConnected.
                        if(mIsAccountChanged || mIsTokenInvalid) {
                            //connect server if accont changed
                            mIsSyncOnGoing = true;
                            mNoteSyncProcessor.connectNoteServer(isSyncContinue);
                            mNeedStartSyncAfterConnect = true;
                            isSucc = true;
                        } else {// start Sync if account not changed or token not Invalid.
                            // On this direct path only the bidirectional case marks the sync as
                            // ongoing, so a single-note upload does not block a following start.
                            switch(mSyncDir) {
                                case SYNC_DIR_BIDI:
                                    if (DEBUG) Log.d(TAG, "NoteSyncManager.startSync(BidiSync). to start bidi sync");
                                    mNoteSyncProcessor.bidiSyncNote(isSyncContinue);
                                    mIsSyncOnGoing = true;
                                    break;
                                case SYNC_DIR_UPLOAD:
                                    //TODO upload all notes
                                    break;
                                case SYNC_DIR_DOWNLOAD:
                                    //TODO download all notes
                                    break;
                                case SYNC_DIR_UPLOAD_ONE:// if send this note.
                                    if(mNote != null) {
                                        mNoteSyncProcessor.sendNote(mNote);
                                        } else if(DEBUG) {
                                            Log.w(TAG, "NoteSyncManager.startSync warning! no note appointed to upload!");
                                            }
                                    break;
                                }
                            isSucc = true;
                            }
                    } else {
                        if(DEBUG) Log.w(TAG, "NoteSyncManager.startSync error! other sync is still on going!");
                        }
                }
            }
        return isSucc;
        }

    /**
     * When schedule to sync all accounts, at the first time to get to one account for
     * user selected the accounts when account setting.
     * 
     * @param context
     */
    public void startSyncAccountSequnece(Context context) {
        if(mAccounts == null) {
            mAccounts = new ArrayList<SyncNoteAccount>();
        } 
        mAccounts.clear();
        // Rebuilds the list from the account manager, skipping the "Local" account, and rewinds
        // the cursor; it starts no sync itself, so the caller takes the first account from
        // getNextSyncAccount.
        ArrayList<SyncNoteAccount> accounts = mNoteSyncAccountManager.getAccountLists(context);
        for(SyncNoteAccount each : accounts) {
            if(!each.getAccountName().equals("Local")) {
                mAccounts.add(each);
                }
            }
        mAccountIndex = 0;
        mAccountNumber = mAccounts.size();
        }

    /**
     * Get the next Account if there is one to be synchronized  
     * @return
     */
    public SyncNoteAccount getNextSyncAccount() {
        // Post-increments the cursor: with three accounts, successive calls return entries 0, 1
        // and 2, then null once mAccountIndex reaches 3.
        return mAccountIndex >= mAccountNumber ? null : mAccounts.get(mAccountIndex++);
        }

    /**
     * Connecting server into Sync execution. Prior of it, you may should connect with
     * connectServerInMainThread manually 
     */
    public void startBidiSyncInMainThread(Context context, SyncNoteAccount noteAccount) {
        if(noteAccount == null) {
            if (DEBUG) Log.w(TAG, "NoteSyncManager.startSyncInBackThread, noteAccount invalid!");
            return;
            }
        
        NoteSyncProcessor noteSyncProcessor = NoteSyncProcessor.getInstance();
        if(noteSyncProcessor == null) {
            if (DEBUG) Log.e(TAG, "NoteSyncManager.startSyncInBackThread, "
                    + "no NoteSyncProcessor is initialized!");
            return;
            }
        AbstractNoteSyncServer sync_server = this.getNoteSyncService(noteAccount);
        if(sync_server == null) {
            if (DEBUG) Log.e(TAG, "NoteSyncManager.startSyncInBackThread, "
                    + "no SyncServer to connect!");
            return;
            }
        noteSyncProcessor.setContext(context, sync_server);
        // When a sync is already running, the method returns silently, though the processor's
        // context was already set above.
        if(!isSyncOnGoing()) {
            this.mCurrentAccount = noteAccount;
            /* Sync preparations to make sure that Sync flow could start */
            try {
                this.mIsSyncOnGoing = true;
                // Works synchronously on the caller's thread: it connects, fetches the server's
                // note metadata, builds a BidiSyncNotesSet from it, then sends before receiving.
                String user = noteAccount.getAccountName();
                String passwd = mNoteSyncAccountManager.getAccountPassword(context, noteAccount);
            	if(sync_server != null) {
            		sync_server.connect(user, passwd);
            		HashMap<String, NoteMetaInfo> metaNoteInServer = sync_server.getServerNoteInfo();
            		BidiSyncNotesSet notesSet = new BidiSyncNotesSet();
            		noteSyncProcessor.setNoteAccount(noteAccount);
            		notesSet.generate(context, noteAccount, metaNoteInServer);
            		noteSyncProcessor.sendNotes(notesSet);
            		noteSyncProcessor.receiveNotes(notesSet);
            		}
            } catch(NoteServerException e) {
                // Clears the guard on failure so later starts are not blocked; the token flags are
                // left unchanged.
                this.mIsSyncOnGoing = false;
                Log.e(TAG, "NoteSyncManager.startBidiSyncInMainThread failed: " + e.toString());
                return;
                }
            mIsSyncOnGoing = false;
            }
        }

    /**
     * Only do Connect Server in UI thread. 
     * @param account_name
     * @param password
     * @param account_type
     * @return
     */
   public String connectServerInMainThread(String account_name, String password, String account_type) {
       String Result = null;
       if(this.isSyncOnGoing()) {
           Log.w(TAG, "NoteSyncManager.connectServerInMainThread, Sync is On Going! try again later.");
       } else {
           try {
               // A throwaway account carrying only the type, used to pick a server when none is
               // cached yet.
               SyncNoteAccount noteAccount = new SyncNoteAccount();
               noteAccount.setAccountType(account_type);
               mCurrentSyncServer = getNoteSyncService(noteAccount);
               if(mCurrentSyncServer == null) {
                   return Result;
                   }
               ServerToken token = mCurrentSyncServer.connect(account_name, password);
               if(token == null) {
                   return Result;
            } else {
                if(mSyncListener != null) {
                    // The listener is told directly with a null token, so this manager's own
                    // onServerConnected does not run, and mIsTokenInvalid and the expiry timer
                    // stay as they were.
                    mSyncListener.onServerConnected(new NoteSyncActoin(SyncResult.SYNC_RESULT_SUCCESS, 
                                      SyncOperationType.SYNC_TYPE_CONNECT_COMPLETE, 0, 0, false, null));
                    }
                // Returns the raw token string, or null after a refused connect, a missing server,
                // a running sync or a NoteServerException.
                Result = token.mToken;
               }
           } catch(NoteServerException e) {
               Log.e(TAG, "NoteSyncManager.connectServerInMainThread failed to authenticate: " + e.toString());
               }
           }
        return Result;
       }
    
    @Override
    public void onServerConnected(NoteSyncActoin result) {
        // The listener hears the connect result before any follow-up sync starts.
        if(mSyncListener != null) {
            mSyncListener.onServerConnected(result);
        }
        mIsSyncOnGoing = false;
        // The guard is cleared whatever the result; the token counts as valid only after a
        // successful connect that returned one. The failure branch only logs, so a failed
        // connect ends the run there.
        mIsTokenInvalid = result.getSyncResult() != SyncResult.SYNC_RESULT_SUCCESS
                || result.getToken() == null;
        if(result.getSyncResult() != SyncResult.SYNC_RESULT_SUCCESS) {
            Log.e("SemcNotes", "onServerConnected, failed due to network");
            } else {
                //start a message to trigger token Invalid
                ServerToken token = result.getToken();
                if(token != null) {
                    // Only one expiry timer is kept: earlier ones are dropped, and mExpireTime
                    // serves as the delay in milliseconds before mHandler marks the token invalid.
                    mHandler.removeMessages(0);
                    mHandler.sendMessageDelayed(new Message(), token.mExpireTime);
                    }
                // Example: startSync with SYNC_DIR_BIDI on a new account connects first; this
                // branch then marks the sync ongoing again and passes isContinue on to
                // bidiSyncNote, so the account chain can proceed.
                if(mNeedStartSyncAfterConnect) {
                    switch(mSyncDir) {
                        case SYNC_DIR_BIDI:// start bidi Sync;
                            mIsSyncOnGoing = true;
                            mNoteSyncProcessor.bidiSyncNote(result.isContinue());
                            break;
                        case SYNC_DIR_UPLOAD:
                            //TODO upload all notes?
                            break;
                        case SYNC_DIR_DOWNLOAD:
                            //TODO download all notes?
                            break;
                        case SYNC_DIR_UPLOAD_ONE:// send this note.
                            if(mNote != null) {
                                mNoteSyncProcessor.sendNote(mNote);
                                } else {
                                    Log.w(TAG, "NoteSyncManager.startSync warning! no note appointed to upload!");
                                    }
                            break;
                        default:
                            Log.w("SemcNotes", "NoteSyncManager.SyncListenor, warning! no such sync type!");
                        }
                    }
                mNeedStartSyncAfterConnect = false;
            }
        }
    
    /**
     * Any message marks the token invalid, which forces the next startSync to reconnect; the
     * Handler binds to the Looper of the thread that first builds the manager.
     */
    private final Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            mIsTokenInvalid = true;
            }
    };
    
    @Override
    public void onSendingAllComplete(NoteSyncActoin result) {
        // Pure pass-through to the listener; nothing here changes sync state.
        if(mSyncListener != null) {
            mSyncListener.onSendingAllComplete(result);
            }
        }
    
    @Override
    public void onReceivingAllComplete(NoteSyncActoin result) {
        if(mSyncListener != null) {
            mSyncListener.onReceivingAllComplete(result);
            }
        }
    
    @Override
    public void onSyncCommpleted(NoteSyncActoin result) {
        // Clears the guard first, since the startSync below refuses to run while it is set.
        this.mIsSyncOnGoing = false;
        // With the continue flag, the listener hears completion only after the last account;
        // otherwise each completion is forwarded at once.
        if(result.isContinue()) {
            SyncNoteAccount nextAccount = this.getNextSyncAccount();
            if(nextAccount != null) {
                this.startSync(mContext, nextAccount, result.isContinue());
            } else if(mSyncListener != null) {
                mSyncListener.onSyncCommpleted(result);
            }
        } else if(mSyncListener != null) {
            mSyncListener.onSyncCommpleted(result);
            }
        }
    
    @Override
    public void onSyncOneNoteComplete(NoteSyncActoin result) {
        if(mSyncListener != null) {
            mSyncListener.onSyncOneNoteComplete(result);
            }
        }
    
}
