/*
 * Callbacks through which the sync process reports each stage of a NoteSyncActoin to an observer.
 */
package com.sonyericsson.notes.sync;

public interface NoteProcessObserver {

    public void onServerConnected(NoteSyncActoin action);

    public void onReceivingAllComplete(NoteSyncActoin action);

    public void onSendingAllComplete(NoteSyncActoin action);

    public void onSyncOneNoteComplete(NoteSyncActoin action);

    public void onSyncCommpleted(NoteSyncActoin action);
}
