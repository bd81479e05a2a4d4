/*
 * Handles the scheduled-sync broadcast: when auto upload is on and the configured interval is not
 * zero, it schedules the next alarm and then starts a sync over the account sequence. Settings
 * come from the app's shared preferences.
 */
package com.sonyericsson.notes.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sonyericsson.notes.NotesSettings;

public class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String scheduledAction = "com.sonyericsson.notes.NOTE_SCHEDULE";
        // Any other action delivered to this receiver is ignored.
        if (scheduledAction.equals(intent.getAction())) {
            SharedPreferences prefs = NotesSettings.getSharedPreferences(context);
            boolean isAutoSync = prefs.getBoolean("preferences_auto_upload_setting", false);
            if (isAutoSync) {
                String durationString = prefs.getString("preferences_auto_sync_setting", "0");
                // The interval is stored as a string of minutes, and 0 turns scheduled sync off.
                int minutes = Integer.parseInt(durationString);
                if (minutes != 0) {
                    NoteSyncManager nsm = NoteSyncManager.getInstance();
                    // The direction defaults to 2 when the extra is absent and is handed on to the
                    // next scheduled run.
                    int dir = intent.getIntExtra("note_sync_dir", NoteSyncManager.SYNC_DIR_BIDI);
                    // Minutes become milliseconds in int arithmetic, e.g. 30 minutes give
                    // 1,800,000 ms.
                    int nextTime = minutes * 60 * 1000;
                    long now = System.currentTimeMillis();
                    // The following run is queued before this one begins.
                    nsm.scheduleNextSync(context, dir, now + nextTime);
                    nsm.setSyncContent(NoteSyncManager.SYNC_DIR_BIDI, null);
                    // The account sequence is started before the first account is taken from it.
                    nsm.startSyncAccountSequnece(context);
                    NoteSyncAccountManager.SyncNoteAccount account = nsm.getNextSyncAccount();
                    nsm.startSync(context, account, true);
                }
            }
        }
    }
}
