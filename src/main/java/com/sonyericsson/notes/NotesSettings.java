/*
 * A preference screen for note syncing with three entries: a link to the system account or sync
 * settings, an auto-upload switch, and an auto-sync interval list. onResume enables or disables
 * the switch and the list from the number of note accounts and the master auto-sync flag, and
 * points the link at the right system screen. onPreferenceChange turns user changes into a
 * scheduled next sync through NoteSyncManager and per-account automatic sync flags in
 * ContentResolver. onCreate must have found the preferences before onResume or a change callback
 * uses the fields.
 */
package com.sonyericsson.notes;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncManager;

import java.util.ArrayList;

public class NotesSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
    public static final String KEY_AUTO_SYNC_SETTING = "preferences_auto_sync_setting";

    static final String[] PROJECTION = new String[] {
        "_id", "display_name", "account_type"
    };

    private static final String SHARED_PREFS_NAME = "com.sonyericsson.notes_preferences";

    public static final String KEY_SYNC_AND_ACCOUNT = "preferences_sync_and_account_setting";

    public static final String KEY_AUTO_UPLOAD_SETTING = "preferences_auto_upload_setting";

    SwitchPreference mAutoUploadSetting;
    ListPreference  mAutoSyncIntervalTime;
    Preference mSyncAndAccount;

    /**
     * Opens the file in MODE_PRIVATE, so only this app can read or write it.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notes_settings_preference);
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        if (preferenceScreen != null) {

            mAutoSyncIntervalTime = (ListPreference) preferenceScreen
                    .findPreference(KEY_AUTO_SYNC_SETTING);
            // Entries and values come from two arrays that must have the same length and order,
            // because getEntry maps the stored value to its label by index.
            mAutoSyncIntervalTime
                    .setEntryValues(R.array.preferences_shedule_time_values);
            mAutoSyncIntervalTime
                    .setEntries(R.array.preferences_shedule_time_labels);
            // Shows the label of the stored interval as the summary. Later changes update it in
            // onPreferenceChange.
            mAutoSyncIntervalTime.setSummary(mAutoSyncIntervalTime.getEntry());
            mAutoSyncIntervalTime.setOnPreferenceChangeListener(this);
            mSyncAndAccount = preferenceScreen
                    .findPreference(KEY_SYNC_AND_ACCOUNT);
            mAutoUploadSetting = (SwitchPreference) preferenceScreen
                    .findPreference(KEY_AUTO_UPLOAD_SETTING);
            mAutoUploadSetting.setOnPreferenceChangeListener(this);
        }

        // Enables the up arrow, which is handled as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        Intent intent = new Intent();
        NoteSyncAccountManager acm = NoteSyncAccountManager.getInstance();
        ArrayList<NoteSyncAccountManager.SyncNoteAccount> accounts = acm.getAccountLists(this);
        // One account or fewer counts as having nothing to sync, so the link opens the add-account
        // screen.
        final int LIST_ACCOUNT_COUNT = 1;

        if (accounts.size() <= LIST_ACCOUNT_COUNT ) {

            intent.setAction(Settings.ACTION_ADD_ACCOUNT);
            // Both sync controls are disabled, and the switch is also unchecked, when there is
            // nothing to sync.
            mAutoUploadSetting.setChecked(false);
            mAutoUploadSetting.setEnabled(false);
            mAutoSyncIntervalTime.setEnabled(false);
        } else {

            intent.setAction(Settings.ACTION_SYNC_SETTINGS);
            // With the master auto-sync flag off, both controls stay disabled whatever the
            // switch's stored state. With it on, the interval list follows the switch.
            if (ContentResolver.getMasterSyncAutomatically()) {

            mAutoUploadSetting.setEnabled(true);
            if (mAutoUploadSetting.isChecked()) {
                mAutoSyncIntervalTime.setEnabled(true);
            } else {
                mAutoSyncIntervalTime.setEnabled(false);
            }
            } else {
                mAutoUploadSetting.setEnabled(false);
                mAutoSyncIntervalTime.setEnabled(false);
            }
        }

        // Limits the system account or sync screen to this content authority.
        intent.putExtra(Settings.EXTRA_AUTHORITIES,
                new String[] { "com.sonyericsson.notes.provider.Note" });
        mSyncAndAccount.setIntent(intent);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing NotesListActivity to the front and
                // closes activities above it, instead of stacking a new copy.
                Intent intent = new Intent(this, NotesListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Starts from the stored interval and is replaced by newValue when the interval list
        // changed.
        String defaultTime = mAutoSyncIntervalTime.getValue();

        boolean isCheck;
        if (preference == mAutoSyncIntervalTime) {
            defaultTime = (String) newValue;
            // The value is set by hand and the summary refreshed here, because this path does not
            // return true.
            mAutoSyncIntervalTime.setValue(defaultTime);
            mAutoSyncIntervalTime.setSummary(mAutoSyncIntervalTime.getEntry());
            // The value is parsed as whole minutes. For a value of 0 nothing is scheduled.
            int min = Integer.parseInt(defaultTime);
            if (min != 0) {
                // Minutes to milliseconds. For example, 15 gives 15 * 60000 = 900000 ms after the
                // current time.
                int minToMill = min * (60 * 1000);
                Long time = System.currentTimeMillis();
                NoteSyncManager nsm = NoteSyncManager.getInstance();
                nsm.scheduleNextSync(this, NoteSyncManager.SYNC_DIR_BIDI,
                        time + minToMill);
            }
        } else if (preference == mAutoUploadSetting) {
            // For a SwitchPreference, newValue is the Boolean new checked state. The interval list
            // is enabled only while the switch is on.
            isCheck = (Boolean) newValue;
            mAutoSyncIntervalTime.setEnabled(isCheck);
            if (isCheck) {


                SharedPreferences prefs = getSharedPreferences(this);
                // Reads the saved interval, falling back to "5" when none is stored, which gives
                // 300000 ms.
                String durationString = prefs.getString(KEY_AUTO_SYNC_SETTING, "5");
                int min = Integer.parseInt(durationString);
                int minToMill = min * (60 * 1000);
                Long time = System.currentTimeMillis();
                NoteSyncManager nsm = NoteSyncManager.getInstance();
                nsm.scheduleNextSync(this, NoteSyncManager.SYNC_DIR_BIDI,
                        time + minToMill);

                NoteSyncAccountManager acm = NoteSyncAccountManager.getInstance();
                ArrayList<NoteSyncAccountManager.SyncNoteAccount> accounts = acm.getAccountLists(this);
                // Enables automatic sync for this authority on every note account, built as a
                // system Account from its name and type.
                for (NoteSyncAccountManager.SyncNoteAccount syncAccount : accounts) {
                Account account = new Account(syncAccount.getAccountName(),
                                syncAccount.getAccountType());
                ContentResolver.setSyncAutomatically(account,
                        "com.sonyericsson.notes.provider.Note", true);

            }

        } else {
                // Turning the switch off disables automatic sync for every note account, but does
                // not cancel a sync already scheduled.
                NoteSyncAccountManager acm = NoteSyncAccountManager.getInstance();
                ArrayList<NoteSyncAccountManager.SyncNoteAccount> accounts = acm.getAccountLists(this);
                for (NoteSyncAccountManager.SyncNoteAccount syncAccount : accounts) {
                    Account account = new Account(syncAccount.getAccountName(),
                            syncAccount.getAccountType());
                    ContentResolver.setSyncAutomatically(account,
                            "com.sonyericsson.notes.provider.Note", false);
                }
            }

            // Returned only for the auto-upload switch, which lets the framework store the new
            // checked state.
            return true;
        }
        // The interval path ends here after storing its value itself with setValue. Any other
        // preference is also refused.
        return false;
    }

}
