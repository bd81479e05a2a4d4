/*
 * The sync settings screen as a user works it: the account item's system screen, the auto-upload
 * switch and the interval list, with the alarm and the automatic-sync flags they set.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Works the settings screen through its list rows: row 0 is the account item, row 1 the
 * auto-upload switch and row 2 the interval list.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesSettingsTest {

    /**
     * The sync authority. The add-account intent must be limited to it, and it is the authority
     * whose automatic-sync flag is checked for "ann".
     */
    private static final String AUTHORITY = "com.sonyericsson.notes.provider.Note";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * getNextScheduledAlarm on this shadow removes the alarm it returns. Because of this, each
     * later call sees only alarms set since the previous call.
     */
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    /**
     * This field is set by startSettings(); pref() and click() need it to have run first.
     */
    private NotesSettings mSettings;

    @Before
    public void setUp() {
        TestNotes.newProcess();
    }

    @Test
    public void onlyLocalAccountOffersAddAccountAndDisablesSync() {
        // Auto-upload is stored as on. With only the local account, the switch is still shown off
        // and disabled, so the stored value does not win.
        NotesSettings.getSharedPreferences(mContext).edit()
                .putBoolean(NotesSettings.KEY_AUTO_UPLOAD_SETTING, true).commit();
        startSettings();

        assertFalse(pref(NotesSettings.KEY_AUTO_UPLOAD_SETTING).isEnabled());
        assertFalse(((SwitchPreference) pref(NotesSettings.KEY_AUTO_UPLOAD_SETTING)).isChecked());
        assertFalse(pref(NotesSettings.KEY_AUTO_SYNC_SETTING).isEnabled());
        // With no sync account, the account row opens the system add-account screen, limited to
        // this app's authority.
        Intent opened = click(0);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, opened.getAction());
        assertArrayEquals(new String[] {AUTHORITY},
                opened.getStringArrayExtra(Settings.EXTRA_AUTHORITIES));
    }

    @Test
    public void evernoteAccountSwitchAndIntervalScheduleSync() {
        // Master sync must be on, or the switch stays disabled, as the third test shows.
        ContentResolver.setMasterSyncAutomatically(true);
        TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        Account ann = new Account("ann", NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE);
        startSettings();
        assertEquals(Settings.ACTION_SYNC_SETTINGS, click(0).getAction());
        assertTrue(pref(NotesSettings.KEY_AUTO_UPLOAD_SETTING).isEnabled());
        // The interval list stays disabled until auto-upload is switched on.
        assertFalse(pref(NotesSettings.KEY_AUTO_SYNC_SETTING).isEnabled());

        long now = System.currentTimeMillis();
        // Turning the switch on schedules a sync 5 minutes from now (checked to within 1000 ms)
        // and turns on automatic sync for "ann".
        click(1);
        assertEquals(now + 5 * 60000, mAlarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertTrue(ContentResolver.getSyncAutomatically(ann, AUTHORITY));
        assertTrue(pref(NotesSettings.KEY_AUTO_SYNC_SETTING).isEnabled());

        // The third entry stores "15", sets its summary and moves the alarm to 15 minutes from
        // now. The alarm read at 217 was already removed, so this read returns the new one.
        chooseInterval(2);
        assertEquals("15", NotesSettings.getSharedPreferences(mContext)
                .getString(NotesSettings.KEY_AUTO_SYNC_SETTING, null));
        assertEquals("Every 15 minutes", pref(NotesSettings.KEY_AUTO_SYNC_SETTING).getSummary());
        assertEquals(now + 15 * 60000, mAlarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);

        // A second click turns the switch off, which clears the automatic-sync flag and disables
        // the list again.
        click(1);
        assertFalse(ContentResolver.getSyncAutomatically(ann, AUTHORITY));
        assertFalse(pref(NotesSettings.KEY_AUTO_SYNC_SETTING).isEnabled());
    }

    @Test
    public void systemAutoSyncOffDisablesSwitchAndInterval() {
        // Master sync is never turned on in this test, so even with an Evernote account both rows
        // stay disabled.
        TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        startSettings();

        assertFalse(pref(NotesSettings.KEY_AUTO_UPLOAD_SETTING).isEnabled());
        assertFalse(pref(NotesSettings.KEY_AUTO_SYNC_SETTING).isEnabled());
    }

    @Test
    public void intervalNeverSchedulesNoSync() {
        ContentResolver.setMasterSyncAutomatically(true);
        TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        startSettings();
        click(1);
        // Takes away the 5-minute alarm that switching on created, so the null check at the end
        // shows only that choosing Never scheduled nothing new.
        mAlarms.getNextScheduledAlarm();

        // Entry 0 is "Never".
        chooseInterval(0);

        assertEquals("Never", pref(NotesSettings.KEY_AUTO_SYNC_SETTING).getSummary());
        assertNull(mAlarms.getNextScheduledAlarm());
    }

    /** Opens the interval list and picks the entry at index in its dialog. */
    private void chooseInterval(int index) {
        // Row 2 opens the interval dialog. The item click on its list then picks the entry, and
        // idling delivers the choice.
        click(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startSettings() {
        // setup() takes the activity through create, start and resume. Idling then runs any work
        // it posted.
        mSettings = Robolectric.buildActivity(NotesSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        return mSettings.findPreference(key);
    }

    /** Clicks the screen's item at position as a user; returns the activity it started. */
    private Intent click(int position) {
        // Position counts rows of the preference list, not keys. Idling lets the click's effects
        // run before the started intent is read. getNextStartedActivity returns and removes that
        // intent, or returns null if nothing was started.
        mSettings.getListView().performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mSettings).getNextStartedActivity();
    }
}
