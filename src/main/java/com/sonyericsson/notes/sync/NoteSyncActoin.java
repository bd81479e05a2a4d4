/*
 * Carries the outcome of one sync step as a mutable value: a result, the stage reached, a count
 * and total for progress, whether the sync should go on to the next account, and the server token
 * from a connect. NoteSyncManager reads the result and token in onServerConnected to arm token
 * expiry and start the pending sync, and reads the continue flag in onSyncCommpleted to chain
 * accounts.
 */
package com.sonyericsson.notes.sync;

import com.sonyericsson.notes.sync.services.AbstractNoteSyncServer;

/**
 * The action conclusion information of NoteSync, include 
 * SyncType,EventType, SyncAcount, would be passed among each 
 * other members. 
 *
 */
public class NoteSyncActoin {
    public static enum SyncResult {
        SYNC_RESULT_UNKNOW,
        SYNC_RESULT_FAILED,
        SYNC_RESULT_SUCCESS
        }
    
    public static enum SyncOperationType {
        SYNC_TYPE_UNKNOW,
        SYNC_TYPE_SENDING,
        SYNC_TYPE_SEND_COMPLETE,
        SYNC_TYPE_RECEIVING,
        SYNC_TYPE_RECEIVE_COMPLETE,
        SYNC_TYPE_COMPLETE,
        SYNC_TYPE_CONNECTING,
        SYNC_TYPE_CONNECT_COMPLETE 
    }
    
    /**
     * Every field starts at an UNKNOW or zero default, which the constructor then overwrites.
     */
    private SyncResult mSyncResult = SyncResult.SYNC_RESULT_UNKNOW;
    private SyncOperationType mSyncType = SyncOperationType.SYNC_TYPE_UNKNOW;
    /**
     * Progress pair read through getSyncAccounter and getSyncTotal; nothing here checks that the
     * counter stays within the total.
     */
    private int mSyncCounter = 0;
    private int mSyncTotal = 0;
    /**
     * Copied from the isSyncContinue argument of startSync, so the completion callback knows
     * whether to pull the next account.
     */
    private boolean mIsSyncContinue = false;
    /**
     * Never replaced after construction; null when the action did not come from a connect, as in
     * connectServerInMainThread.
     */
    private AbstractNoteSyncServer.ServerToken mServerToken;
    
    public NoteSyncActoin(SyncResult result, SyncOperationType type,
            int sync_counter, int total, boolean isSyncContinue, AbstractNoteSyncServer.ServerToken token) {
        this.mSyncResult = result;
        this.mSyncType   = type;
        this.mSyncCounter  = sync_counter;
        this.mSyncTotal = total;
        this.mIsSyncContinue = isSyncContinue;
        this.mServerToken = token;
        }

    public SyncResult getSyncResult() {
        return mSyncResult;
        }
    
    public void setSyncResult(SyncResult result) {
        mSyncResult = result;
        }
    
    public SyncOperationType getOperationType() {
        return mSyncType;
        }
    
    public void setOperationType(SyncOperationType type) {
        mSyncType = type;
        }
    
    public int getSyncAccounter() {
        return mSyncCounter;
        }
    
    public void setSyncAccounter(int sync_counter) {
        mSyncCounter = sync_counter;
        }
    
    public int getSyncTotal() {
        return mSyncTotal;
        }
    
    public void setSynctotal(int total) {
        mSyncTotal = total;
        }
    
    public AbstractNoteSyncServer.ServerToken getToken() {
        return mServerToken;
        }
    
    public boolean isContinue() {
        return mIsSyncContinue;
        }
    
    public void setContinue(boolean isContinue) {
        mIsSyncContinue = isContinue;
        }
}
