/*
 * Sync without the list screen, against the Evernote stand-in: the scheduled alarm delivered to
 * ScheduleReceiver syncs every Evernote account and schedules the next alarm (and does nothing with
 * auto upload off), and the system's sync through NoteSyncAdapterService syncs one account.
 */
package com.sonyericsson.notes;

import static com.sonyericsson.notes.TestNotes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.sonyericsson.notes.stub.EvernoteStubServer;
import com.sonyericsson.notes.sync.NoteSyncAdapterService;
import com.sonyericsson.notes.sync.NoteSyncManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;


/**
 * Each test starts a stub server that knows two users, points the app's Evernote address at it and
 * starts a fresh app process, before any account exists.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The shadow of the app's alarm manager; tests use it to deliver the alarm the app scheduled
     * and to read the one it schedules next.
     */
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    private EvernoteStubServer mStub;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; the two name and password pairs match the
        // accounts the tests add.
        mStub = new EvernoteStubServer(0, "ann:pa", "bob:pb").start();
        System.setProperty("notes.evernote.url", mStub.url());
        TestNotes.newProcess();
        // The sync manager is created once per test, after the fresh process has been set up.
        NoteSyncManager.getInstance();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port; the next test's setUp starts another on a free port.
        mStub.stop();
    }

    @Test
    public void alarmSyncsEveryEvernoteAccountAndSchedulesTheNext() throws Exception {
        // Two accounts, each with one note waiting on the server, so a sync of only one account
        // would leave the other's titles empty.
        SyncNoteAccount ann = TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        SyncNoteAccount bob = TestNotes.addEvernoteAccount(mContext, "bob", "pb");
        mStub.addNote("ann", serverNote("Ann's list"));
        mStub.addNote("bob", serverNote("Bob's list"));
        // Taken before the alarm fires; with "15" minutes the next alarm should be due at about
        // now + 900000 ms, checked within 1000 ms.
        long now = System.currentTimeMillis();

        fireAlarm(true, "15");

        // getNextScheduledAlarm removes the alarm it returns, unlike the peek used in fireAlarm.
        ShadowAlarmManager.ScheduledAlarm next = mAlarms.getNextScheduledAlarm();
        assertEquals(now + 15 * 60 * 1000, next.getTriggerAtMs(), 1000);
        // The next alarm's pending intent carries the same schedule action, so its delivery takes
        // the same path again.
        assertEquals(NoteSyncManager.NOTE_SCHEDULE_ACTION,
                shadowOf(next.operation).getSavedIntent().getAction());
        // The syncs finish off the main thread; after Bob's note arrives, Ann's is expected to be
        // stored already.
        waitFor(() -> titles(bob).equals("Bob's list"));
        assertEquals("Ann's list", titles(ann));
        assertEquals("Bob's list", titles(bob));
    }

    @Test
    public void alarmWithAutoUploadOffOrNoIntervalRunsNothing() throws Exception {
        SyncNoteAccount ann = TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        mStub.addNote("ann", serverNote("Ann's list"));

        // One alarm with auto upload off, one with a zero interval; neither should sync or leave a
        // new alarm behind.
        fireAlarm(false, "15");
        fireAlarm(true, "0");
        // No sync ends here to wait on, so a fixed pause gives any stray sync time to store notes
        // before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // fireAlarm's own alarms were delivered, so anything still scheduled would have been added
        // by the receiver.
        assertNull(mAlarms.getNextScheduledAlarm());
        // An empty string means no note is stored under Ann's account.
        assertEquals("", titles(ann));
    }

    @Test
    public void systemSyncOfAnAccountSyncsItThroughTheAdapter() throws Exception {
        SyncNoteAccount ann = TestNotes.addEvernoteAccount(mContext, "ann", "pa");
        mStub.addNote("ann", serverNote("Ann's list"));
        // The adapter service is built and bound as the system would bind a sync adapter; its
        // binder is then used through the ISyncAdapter interface.
        NoteSyncAdapterService service =
                Robolectric.buildService(NoteSyncAdapterService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array, so the anonymous callback can hand out the result it receives.
        final SyncResult[] finished = new SyncResult[1];

        // The adapter is called under the system's uid, as the system's own sync call would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, "com.sonyericsson.notes.provider.Note",
                new Account("ann", ann.getAccountType()), new Bundle());
        // onFinished is reported once the adapter's sync of Ann ends; only then are her notes
        // checked.
        waitFor(() -> finished[0] != null);

        assertEquals("Ann's list", titles(ann));
    }

    /** Stores the two settings, has the alarm scheduled as the app does and delivers it. */
    private void fireAlarm(boolean autoUpload, String minutes) {
        // commit writes at once, so the scheduling and the receiver that follow read these two
        // values.
        NotesSettings.getSharedPreferences(mContext).edit()
                .putBoolean(NotesSettings.KEY_AUTO_UPLOAD_SETTING, autoUpload)
                .putString(NotesSettings.KEY_AUTO_SYNC_SETTING, minutes).commit();
        // Schedules the alarm from the current time as the app does; the earliest scheduled alarm
        // is then delivered at once instead of at its time.
        NoteSyncManager.getInstance().scheduleNextSync(mContext, 2, System.currentTimeMillis());
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        // Runs the work that delivering the alarm posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A server note with this title and a fixed ENML body.
     */
    private static com.evernote.edam.type.Note serverNote(String title) {
        com.evernote.edam.type.Note note = new com.evernote.edam.type.Note();
        note.setTitle(title);
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM "
                + "\"http://xml.evernote.com/pub/enml2.dtd\"><en-note>buy milk</en-note>");
        return note;
    }

    /** The titles of the account's stored notes, comma-separated. */
    private String titles(SyncNoteAccount account) {
        // Filtered by the account's id and sorted by title, so the joined string does not depend
        // on store order; with no rows it is "".
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI,
                new String[] {"title"}, "account_id=?",
                new String[] {String.valueOf(account.getAccountID())}, "title");
        StringBuilder titles = new StringBuilder();
        while (c.moveToNext()) {
            // The comma goes only between titles, e.g. "a" then "b" gives "a,b".
            titles.append(titles.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        return titles.toString();
    }
}
