/*
 * The sync adapter of the notes provider for the app's Evernote accounts. When the system syncs
 * one of them, the adapter finds the app's account row of that system account and runs its
 * two-way sync through NoteSyncManager.startBidiSyncInMainThread on the sync thread.
 */
package com.sonyericsson.notes.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class NoteSyncAdapterService extends Service {

    private NoteSyncAdapter mSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The sync manager and processor bind their Handlers to the thread that first builds
        // them, and the sync thread has no Looper, so they are built here on the main thread.
        NoteSyncManager.getInstance();
        mSyncAdapter = new NoteSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    private static class NoteSyncAdapter extends AbstractThreadedSyncAdapter {

        public NoteSyncAdapter(Context context) {
            super(context, true);
        }

        /**
         * The system account and the app's account row share name and type. With no such row
         * the account is null and startBidiSyncInMainThread does nothing.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            Context context = getContext();
            NoteSyncAccountManager.SyncNoteAccount noteAccount = NoteSyncAccountManager
                    .getInstance().getNoteAccount(context, account.name, account.type);
            NoteSyncManager.getInstance().startBidiSyncInMainThread(context, noteAccount);
        }
    }
}
